/*
 * Bundles one speed check: road type, the limitation, mesure and retenue values, an apprentis flag
 * and the device, all fixed at construction.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

public class Vitesse implements Serializable {

	private Item typeRoute;
	private float limitation;
	private float mesure;
	private float retenue;
	private boolean apprentis;
	private Controle appareil;
	
	/**
	 * The three floats are stored as given; no relation between limitation, mesure and retenue is
	 * checked or computed here.
	 */
	public Vitesse(Item typeRoute, float limitation, float mesure, float retenue,
			boolean apprentis, Controle appareil) {
		this.typeRoute = typeRoute;
		this.limitation = limitation;
		this.mesure = mesure;
		this.retenue = retenue;
		this.apprentis = apprentis;
		this.appareil = appareil;
	}

	public Item getTypeRoute() {
		return typeRoute;
	}

	public float getLimitation() {
		return limitation;
	}

	public float getMesure() {
		return mesure;
	}

	public float getRetenue() {
		return retenue;
	}

	public boolean isApprentis() {
		return apprentis;
	}

	public Controle getAppareil() {
		return appareil;
	}
}

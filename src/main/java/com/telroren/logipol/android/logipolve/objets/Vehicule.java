/*
 * Holds one vehicle's type, country, plate, make and model together with five boolean flags, all
 * fixed by the constructor and read through getters.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

public class Vehicule implements Serializable {

	private Item type;
	private Item pays;
	private String immatriculation;
	private String marque;
	private String modele;
	private boolean intercepte;
	private boolean autoriseCirc;
	private boolean enlevement;
	private boolean immobilisation;
	private boolean retentionPermis;
	
	/**
	 * The five booleans are positional and all of the same type, so callers must pass them in
	 * exactly this order: intercepte, autoriseCirc, enlevement, immobilisation, retentionPermis.
	 * No combination of them is checked here.
	 */
	public Vehicule(Item type, Item pays, String immatriculation,
			String marque, String modele, boolean intercepte,
			boolean autoriseCirc, boolean enlevement, boolean immobilisation,
			boolean retentionPermis) {
		this.type = type;
		this.pays = pays;
		this.immatriculation = immatriculation;
		this.marque = marque;
		this.modele = modele;
		this.intercepte = intercepte;
		this.autoriseCirc = autoriseCirc;
		this.enlevement = enlevement;
		this.immobilisation = immobilisation;
		this.retentionPermis = retentionPermis;
	}

	
	public Item getType() {
		return type;
	}

	public Item getPays() {
		return pays;
	}

	public String getImmatriculation() {
		return immatriculation;
	}

	public String getMarque() {
		return marque;
	}

	public String getModele() {
		return modele;
	}

	public boolean isIntercepte() {
		return intercepte;
	}

	public boolean isAutoriseCirc() {
		return autoriseCirc;
	}

	public boolean isEnlevement() {
		return enlevement;
	}

	public boolean isImmobilisation() {
		return immobilisation;
	}

	public boolean isRetentionPermis() {
		return retentionPermis;
	}
	
}

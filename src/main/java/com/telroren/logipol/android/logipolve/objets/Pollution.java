/*
 * Groups four measurements with the control device, all given at once to the constructor. Each
 * measured value has a matching reference value in a paired field, and no comparison between the
 * pairs happens here.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

public class Pollution implements Serializable {

	/**
	 * The two Reference fields pair with regimeMoteurStabilise and emissionPolluant; the
	 * constructor takes all four Mesure arguments in this same order, so swapping two of them
	 * would still compile.
	 */
	private Mesure regimeMoteurStabiliseReference;
	private Mesure emissionPolluantReference;
	private Mesure regimeMoteurStabilise;
	private Mesure emissionPolluant; 
	private Controle appareilControle;
	
	public Pollution(Mesure regimeMoteurStabiliseReference, Mesure emissionPolluantReference, 
			Mesure regimeMoteurStabilise, Mesure emissionPolluant, Controle appareilControle) {
		this.regimeMoteurStabiliseReference = regimeMoteurStabiliseReference;
		this.emissionPolluantReference = emissionPolluantReference;
		this.regimeMoteurStabilise = regimeMoteurStabilise;
		this.emissionPolluant = emissionPolluant;
		this.appareilControle = appareilControle;
	}

	public Mesure getRegimeMoteurStabiliseReference() {
		return regimeMoteurStabiliseReference;
	}

	public Mesure getEmissionPolluantReference() {
		return emissionPolluantReference;
	}

	public Mesure getRegimeMoteurStabilise() {
		return regimeMoteurStabilise;
	}

	public Mesure getEmissionPolluant() {
		return emissionPolluant;
	}

	public Controle getAppareilControle() {
		return appareilControle;
	}

	
}

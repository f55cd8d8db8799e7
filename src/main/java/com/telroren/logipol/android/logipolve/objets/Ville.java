/*
 * Holds one town record as four strings set in the constructor; toString gives the text shown when
 * the object is used as a string.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

public class Ville implements Serializable {
	
	private String id;
	private String libelle;
	private String codePostal;
	private String codeInsee;
	
	public Ville(String id, String libelle, String codePostal, String codeInsee) {
		this.id = id;
		this.libelle = libelle;
		this.codePostal = codePostal;
		this.codeInsee = codeInsee;
	}
	
	
	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	public String getCodePostal() {
		return codePostal;
	}

	public String getCodeInsee() {
		return codeInsee;
	}

	/**
	 * Joins libelle and codePostal with " - ", so for example "Arles" and "13200" give "Arles -
	 * 13200"; a null part appears as the text null.
	 */
	@Override
	public String toString(){
		return getLibelle() + " - " + getCodePostal();
	}
}

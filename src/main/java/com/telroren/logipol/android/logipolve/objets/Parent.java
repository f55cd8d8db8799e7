/*
 * Holds one person's civil details, all passed through the constructor; with no setters, the
 * values stay as given for the object's life and are read back through getters.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;
import java.util.Date;

public class Parent implements Serializable {

	private String civilite;
	private String intitule;
	private String prenom;
	private String nom;
	private Date dateNaissance;
	private String lieuNaissance;
	private String paysNaissance;
	
	/**
	 * No argument is checked, so nulls are stored as they are; the Date reference is kept rather
	 * than copied, so any change the caller makes to it shows through getDateNaissance.
	 */
	public Parent(String civilite, String intitule, String prenom, String nom,
			Date dateNaissance, String lieuNaissance, String paysNaissance) {
		this.civilite = civilite;
		this.intitule = intitule;
		this.prenom = prenom;
		this.nom = nom;
		this.dateNaissance = dateNaissance;
		this.lieuNaissance = lieuNaissance;
		this.paysNaissance = paysNaissance;
	}

	public String getCivilite() {
		return civilite;
	}

	public String getIntitule() {
		return intitule;
	}

	public String getPrenom() {
		return prenom;
	}

	public String getNom() {
		return nom;
	}

	public Date getDateNaissance() {
		return dateNaissance;
	}

	public String getLieuNaissance() {
		return lieuNaissance;
	}

	public String getPaysNaissance() {
		return paysNaissance;
	}
	
}

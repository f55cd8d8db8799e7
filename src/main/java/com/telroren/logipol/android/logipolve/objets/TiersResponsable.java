/*
 * Holds the identity, postal and contact details of a third party, all given at once to the
 * constructor and read back through getters; there are no setters.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

public class TiersResponsable implements Serializable {

	private Item civilite;
	private String nom;
	private String siret;
	private String natureVoie;
	private String voie;
	private String commune;
	/**
	 * An int cannot be null, so a caller with no street number must still pass some int;
	 * codePostal is a String, so leading zeros are kept exactly as given.
	 */
	private int nVoie;
	private String bisTer;
	private String codePostal;
	private Item pays;
	private String tel;
	private String mail;
	
	/**
	 * Twelve positional arguments, several of them Strings next to each other, so a swap such as
	 * voie with commune would compile without any check.
	 */
	public TiersResponsable(Item civilite, String nom, String siret,
			String natureVoie, String voie, String commune, int nVoie,
			String bisTer, String codePostal, Item pays, String tel,
			String mail) {
		this.civilite = civilite;
		this.nom = nom;
		this.siret = siret;
		this.natureVoie = natureVoie;
		this.voie = voie;
		this.commune = commune;
		this.nVoie = nVoie;
		this.bisTer = bisTer;
		this.codePostal = codePostal;
		this.pays = pays;
		this.tel = tel;
		this.mail = mail;
	}

	public Item getCivilite() {
		return civilite;
	}

	public String getNom() {
		return nom;
	}

	public String getSiret() {
		return siret;
	}

	public String getNatureVoie() {
		return natureVoie;
	}

	public String getVoie() {
		return voie;
	}

	public String getCommune() {
		return commune;
	}

	public int getnVoie() {
		return nVoie;
	}

	public String getBisTer() {
		return bisTer;
	}

	public String getCodePostal() {
		return codePostal;
	}

	public Item getPays() {
		return pays;
	}

	public String getTel() {
		return tel;
	}

	public String getMail() {
		return mail;
	}
	
	
}

/*
 * Carries the result of an operation: an error flag plus an optional title, message, activity name
 * and error count. The four constructors set different subsets of these, and setters can fill in
 * the text fields and the count later. enErreur and stoppable have no setter, so they are fixed at
 * construction.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

public class RapportErreur implements Serializable {
	private boolean enErreur;
	private boolean stoppable;
	private String titre;
	private String message;
	private String activiteName;
	/**
	 * No constructor sets this, so it is 0 until setNbErreur is called.
	 */
	private int nbErreur;
	
	/**
	 * With this form, stoppable stays false and every string stays null.
	 */
	public RapportErreur(boolean enErreur) {
		this.enErreur = enErreur;
	}
	
	
	/**
	 * titre and message stay null here and must be set through their setters if needed.
	 */
	public RapportErreur(boolean enErreur, boolean stoppable, String nomActiviteSolicitee) {
		this.enErreur = enErreur;
		this.stoppable = stoppable;
		this.activiteName = nomActiviteSolicitee;
	}
	
	public RapportErreur(boolean enErreur, boolean stoppable, String titre,
			String message) {
		this.enErreur = enErreur;
		this.stoppable = stoppable;
		this.titre = titre;
		this.message = message;
	}
	
	public RapportErreur(boolean enErreur, boolean stoppable, String titre,
			String message, String activiteName) {
		this.enErreur = enErreur;
		this.stoppable = stoppable;
		this.titre = titre;
		this.message = message;
		this.activiteName = activiteName;
	}

	public int getNbErreur() {
		return nbErreur;
	}

	public void setNbErreur(int nbErreur) {
		this.nbErreur = nbErreur;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getActiviteName() {
		return activiteName;
	}

	public void setActiviteName(String activiteName) {
		this.activiteName = activiteName;
	}

	public boolean isEnErreur() {
		return enErreur;
	}

	public boolean isStoppable() {
		return stoppable;
	}

}

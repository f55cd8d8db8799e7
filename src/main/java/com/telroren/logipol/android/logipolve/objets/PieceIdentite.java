/*
 * Describes one identity document, or the fact that none was shown, through three constructors
 * that each fill a different set of fields. absencePieceIdentite records which case was built, and
 * any field a constructor does not set stays null. Callers should test isAbsencePieceIdentite
 * before relying on numero or the issuance fields.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;
import java.util.Date;

public class PieceIdentite implements Serializable {

	private Item nature;
	private boolean absencePieceIdentite;
	
	/*
	 * Pour un permis de conduire
	 */
	private String categoriePermis;
	
	/*
	 * Pour tout documennt
	 */
	private String numero;
	private Date dateDelivrance;
	private String lieuDelivrance;
	private String paysDelivrance;
	
	/*
	 * Permis de conduire
	 */
	public PieceIdentite(Item nature, String categoriePermis, String numero,
			Date dateDelivrance, String lieuDelivrance, String paysDelivrance) {
		// Only this constructor sets categoriePermis; the other two leave it null.
		this.nature = nature;
		this.categoriePermis = categoriePermis;
		this.numero = numero;
		this.dateDelivrance = dateDelivrance;
		this.lieuDelivrance = lieuDelivrance;
		this.paysDelivrance = paysDelivrance;
		
		this.absencePieceIdentite = false;
	}

	/*
	 * Pour tout document sans catégorie de permis
	 */
	public PieceIdentite(Item nature, String numero,
			Date dateDelivrance, String lieuDelivrance, String paysDelivrance) {
		// Same as the constructor above without categoriePermis, which stays null.
		this.nature = nature;
		this.numero = numero;
		this.dateDelivrance = dateDelivrance;
		this.lieuDelivrance = lieuDelivrance;
		this.paysDelivrance = paysDelivrance;
		
		this.absencePieceIdentite = false;
	}
	
	/*
	 * Absence de piecce d'identité
	 */
	public PieceIdentite(Item nature) {
		// Only nature is kept; numero, categoriePermis and all issuance fields stay null, and
		// absencePieceIdentite becomes true.
		this.nature = nature;
		this.absencePieceIdentite = true;
	}

	public Item getNature() {
		return nature;
	}
	
	public String getCategoriePermis() {
		return categoriePermis;
	}

	public String getNumero() {
		return numero;
	}

	public Date getDateDelivrance() {
		return dateDelivrance;
	}

	public String getLieuDelivrance() {
		return lieuDelivrance;
	}

	public String getPaysDelivrance() {
		return paysDelivrance;
	}

	public boolean isAbsencePieceIdentite() {
		return absencePieceIdentite;
	}
}

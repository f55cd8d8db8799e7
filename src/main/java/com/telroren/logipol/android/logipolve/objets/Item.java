package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

/**
 * Element d'une liste deroulante : un identifiant et le libelle affiche.
 */
public class Item implements Serializable {

	private String id;
	private String libelle;

	public Item(String id, String libelle) {
		this.id = id;
		this.libelle = libelle;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	/**
	 * Adapters and AutoCompleteTextViews show and insert this text, so it is the libelle alone.
	 */
	@Override
	public String toString() {
		return libelle;
	}

	/**
	 * Two items are equal when their ids are, so indexOf finds a stored item in a list rebuilt
	 * from the files (VehiculeActivity).
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Item)) return false;
		Item item = (Item) o;
		return id != null ? id.equals(item.id) : item.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}

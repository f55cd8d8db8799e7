/*
 * Serializable record of an order covering a zone. It holds an id, an optional label, a start and
 * end Date, a reference, a type Item and the list of streets it covers. Values are set only by the
 * constructors.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Arrete gérant le zonage
 */
public class Arrete implements Serializable {
    private String id;
    private String libelle;
    private Date dateDebut;
    private Date dateFin;
    private String ref;
    private Item type;
    /**
     * The list is kept and returned by reference, so changes made through getListeRues or by the
     * caller's original list appear in this object.
     */
    private List<String> listeRues;

    public Arrete(String id, String libelle, Date dateDebut, Date dateFin, String ref, Item type, List<String> listeRues) {
        this.id = id;
        this.libelle = libelle;
        this.dateDebut = dateDebut;
        this.dateFin = dateFin;
        this.ref = ref;
        this.type = type;
        this.listeRues = listeRues;
    }

    /**
     * Same as the first constructor without libelle, which stays null.
     */
    public Arrete(String id, Date dateDebut, Date dateFin, String ref, Item type, List<String> listeRues) {
        this.id = id;
        this.dateDebut = dateDebut;
        this.dateFin = dateFin;
        this.ref = ref;
        this.type = type;
        this.listeRues = listeRues;
    }

    public String getId() {
        return id;
    }

    public String getLibelle() {
        return libelle;
    }

    public Date getDateDebut() {
        return dateDebut;
    }

    public Date getDateFin() {
        return dateFin;
    }

    public String getRef() {
        return ref;
    }

    public Item getType() {
        return type;
    }

    public List<String> getListeRues() {
        return listeRues;
    }
}

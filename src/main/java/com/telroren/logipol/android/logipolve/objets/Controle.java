/*
 * Serializable description of a measuring device. Three constructors fill different subsets of
 * fields, and the unset ones stay null. getFin computes an end date from the last check date
 * through DateUtil. toString joins libelle and type for display.
 */
package com.telroren.logipol.android.logipolve.objets;

import com.telroren.logipol.android.logipolve.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * Objet contenant les informations d'un controle.
 */
public class Controle implements Serializable {
    private String id;
    private String libelle;
    private String type;
    private String ref;
    private String marque;
    private String utilisation;
    private Date dateDernierControle;
    private Date dateMiseEnService;
    private Date fin;

    public Controle(Date dateMiseEnService, String ref, String libelle, String marque, Date dateDernierControle, String id, String utilisation, String type) {
        this.dateMiseEnService = dateMiseEnService;
        this.ref = ref;
        this.libelle = libelle;
        this.marque = marque;
        this.dateDernierControle = dateDernierControle;
        this.id = id;
        this.utilisation = utilisation;
        this.type = type;
    }

    /**
     * Sets libelle to "-" and leaves id, utilisation and dateMiseEnService null; toString then
     * gives "- - " followed by the type.
     */
    public Controle(String ref, String marque, Date dateDernierControle, String type) {
        this.ref = ref;
        this.libelle = "-";
        this.marque = marque;
        this.dateDernierControle = dateDernierControle;
        this.type = type;
    }

    /**
     * Sets type to "", so toString gives the label followed by " - " and nothing after it.
     */
    public Controle(String id, String libelle, Date dateDernierControle) {
        this.id = id;
        this.libelle = libelle;
        this.type = "";
        this.dateDernierControle = dateDernierControle;
    }

    public Date getDateMiseEnService() {
        return dateMiseEnService;
    }

    public String getRef() {
        return ref;
    }

    public String getLibelle() {
        return libelle;
    }

    public String getMarque() {
        return marque;
    }

    public Date getDateDernierControle() {
        return dateDernierControle;
    }

    /**
     * Computed on each call from dateDernierControle through DateUtil.ajouteAnnees with 1 and
     * true, so it always follows the current last-check date.
     */
    public Date getFin(){
        return DateUtil.ajouteAnnees(dateDernierControle, 1, true);
    }

    public String getId() {
        return id;
    }

    public String getUtilisation() {
        return utilisation;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString(){
        return libelle+" - "+type;
    }
}

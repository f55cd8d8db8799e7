/*
 * Serializable address complement of three strings, set once by the constructor.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

/**
 * Complément d'adresse.
 */
public class ComplementsAdr implements Serializable {

    private String designation;
    private String natureVoie;
    private String libelleVoie;

    public ComplementsAdr(String designation, String natureVoie, String libelleVoie) {
        this.designation = designation;
        this.natureVoie = natureVoie;
        this.libelleVoie = libelleVoie;
    }

    public String getDesignation() {
        return designation;
    }

    public String getNatureVoie() {
        return natureVoie;
    }

    public String getLibelleVoie() {
        return libelleVoie;
    }

    /**
     * Joins the three parts with single spaces; a null part prints as "null".
     */
    @Override
    public String toString(){
        return designation+" "+natureVoie+" "+libelleVoie;
    }
}

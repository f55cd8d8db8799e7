/*
 * Serializable holder for the place where an offence was recorded. The flags isPkPr, isPostal and
 * isGps record which form of address applies, and the other fields hold the parts of that address.
 * Values are set only through the constructors and are read through getters.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

/**
 * Adresse de constatation de l'infraction.
 */
public class AdresseInf implements Serializable {

    private boolean isPkPr;
    private boolean isPostal;
    private boolean isGps;

    private String nVoie;
    private Item voie;
    private Ville commune;
    private String bisTer;
    private String pkPr;
    private String circVers;
    private ComplementsAdr complement;
    
    /**
     * Stores every argument by reference; no field can change after this call because the class
     * has no setters.
     */
    public AdresseInf(boolean isPkPr, boolean isPostal, boolean isGps, String nVoie, Item voie, Ville commune, String bisTer, String pkPr, String circVers, ComplementsAdr complement) {
        this.isPkPr = isPkPr;
        this.isPostal = isPostal;
        this.isGps = isGps;
        this.nVoie = nVoie;
        this.voie = voie;
        this.commune = commune;
        this.bisTer = bisTer;
        this.pkPr = pkPr;
        this.circVers = circVers;
        this.complement = complement;
    }


    /**
     * GPS-only form: only isGps and commune are set, so the other flags stay false and every other
     * field stays null.
     */
    public AdresseInf(boolean isGps, Ville commune) {
        this.isGps = isGps;
        this.commune = commune;
    }

    public boolean isGPS() {
        return isGps;
    }

    public boolean isPkPr() {
        return isPkPr;
    }

    public boolean isPostal() {
        return isPostal;
    }

    public String getnVoie() {
        return nVoie;
    }

    public Item getVoie() {
        return voie;
    }

    public Ville getCommune() {
        return commune;
    }

    public String getBisTer() {
        return bisTer;
    }

    public String getPkPr() {
        return pkPr;
    }

    public String getCircVers() {
        return circVers;
    }

    public ComplementsAdr getComplement() {
        return complement;
    }
}

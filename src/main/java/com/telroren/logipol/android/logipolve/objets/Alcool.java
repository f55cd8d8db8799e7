/*
 * Serializable record of an alcohol check. It holds the reason, a prior offence type, the declared
 * consumption, a first measurement and an optional second one with its requester, the test address
 * and the device used. Every value comes through the single constructor, and the class has no
 * setters, so the fields cannot be reassigned after construction. Each measurement is kept as a
 * float value with a separate unit string, unlike Bruit, which uses Mesure.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;
import java.util.Date;

/**
 * Objet permettant de stocker les informations necessaire
 * Pour une constatation alcoolémie.
 */
public class Alcool implements Serializable {
    private Item motif;
    private Item natInfPrealable;
    private boolean declareAvoirConsomme;
    /**
     * java.util.Date objects are stored by reference, so a caller that later mutates the Date it
     * passed in also changes what this object reports.
     */
    private Date dateConsommation;
    private Date datePremiereMesure;
    private float valeurPremiereMesure;
    private String unitePremiereMesure;
    /**
     * Flag that accompanies the second measurement's requester, date, value and unit fields.
     */
    private boolean secondeMesure;
    private Item demandeur;
    private Date dateSecondeMesure;
    private float valeurSecondeMesure;
    private String uniteSecondeMesure;
    private AdresseInf adresseDepistage;
    private Controle appareil;

    /**
     * Fourteen positional parameters, several sharing a type (Items, Dates, floats, Strings).
     * Swapping two arguments of the same type compiles without error and silently stores values in
     * the wrong fields.
     */
    public Alcool(Item motif, Item natInfPrealable, boolean declareAvoirConsomme, Date dateConsommation, Date datePremiereMesure, float valeurPremiereMesure, String unitePremiereMesure, boolean secondeMesure, Item demandeur, Date dateSecondeMesure, float valeurSecondeMesure, String uniteSecondeMesure, AdresseInf adresseDepistage, Controle appareil) {
        this.motif = motif;
        this.natInfPrealable = natInfPrealable;
        this.declareAvoirConsomme = declareAvoirConsomme;
        this.dateConsommation = dateConsommation;
        this.datePremiereMesure = datePremiereMesure;
        this.valeurPremiereMesure = valeurPremiereMesure;
        this.unitePremiereMesure = unitePremiereMesure;
        this.secondeMesure = secondeMesure;
        this.demandeur = demandeur;
        this.dateSecondeMesure = dateSecondeMesure;
        this.valeurSecondeMesure = valeurSecondeMesure;
        this.uniteSecondeMesure = uniteSecondeMesure;
        this.adresseDepistage = adresseDepistage;
        this.appareil = appareil;
    }

    public Item getMotif() {
        return motif;
    }

    public Item getNatInfPrealable() {
        return natInfPrealable;
    }

    public boolean isDeclareAvoirConsomme() {
        return declareAvoirConsomme;
    }

    public Date getDateConsommation() {
        return dateConsommation;
    }

    public Date getDatePremiereMesure() {
        return datePremiereMesure;
    }

    public float getValeurPremiereMesure() {
        return valeurPremiereMesure;
    }

    public String getUnitePremiereMesure() {
        return unitePremiereMesure;
    }

    public boolean isSecondeMesure() {
        return secondeMesure;
    }

    public Item getDemandeur() {
        return demandeur;
    }

    public Date getDateSecondeMesure() {
        return dateSecondeMesure;
    }

    public float getValeurSecondeMesure() {
        return valeurSecondeMesure;
    }

    public String getUniteSecondeMesure() {
        return uniteSecondeMesure;
    }

    public AdresseInf getAdresseDepistage() {
        return adresseDepistage;
    }

    public Controle getAppareil() {
        return appareil;
    }
}

/*
 * Serializable record of an agent built by one of three constructors, each filling a different
 * subset of fields. Any field a constructor does not set stays null. grade and service are filled
 * only through their setters. matricule is upper-cased on every write, both in the constructors
 * and in setMatricule.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

/**
 * Agent ayant servi au référencement.
 */
public class Agent implements Serializable{

    private String uid;
    private String nc;
    private String nom;
    private String prenom;
    private String matricule;
    private String grade;
    private String service;
    private String qualification;
    private Item corpsAppartenance;

    /**
     * Only this constructor sets uid, and it leaves corpsAppartenance null; a null matricule
     * throws here because toUpperCase is called on it.
     */
    public Agent(String uid, String qualification, String matricule, String nc, String nom, String prenom) {
        this.uid = uid;
        this.qualification = qualification;
        this.matricule = matricule.toUpperCase();
        this.nc = nc;
        this.nom = nom;
        this.prenom = prenom;
    }

    /**
     * Same as the first constructor, but it sets corpsAppartenance instead of uid, and it likewise
     * requires a non-null matricule.
     */
    public Agent(String qualification, String matricule, String nc, String nom, String prenom, Item corpsAppartenance) {
        this.qualification = qualification;
        this.matricule = matricule.toUpperCase();
        this.nc = nc;
        this.nom = nom;
        this.prenom = prenom;
        this.corpsAppartenance = corpsAppartenance;
    }

    /**
     * Leaves matricule, nc, prenom and uid null, so getMatricule returns null until setMatricule
     * is called.
     */
    public Agent(String nom, String qualification, Item corpsAppartenance) {
        this.qualification = qualification;
        this.nom = nom;
        this.corpsAppartenance = corpsAppartenance;
    }

    public String getUid() {
        return uid;
    }

    public String getNc() {
        return nc;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) { this.prenom = prenom; }

    public String getMatricule() {
        return matricule;
    }

    /**
     * Upper-cases the value so "ab12" is stored as "AB12", which matches what the constructors
     * store; a null argument throws.
     */
    public void setMatricule(String matricule) { this.matricule = matricule.toUpperCase(); }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getQualification() {
        return qualification;
    }

    public Item getCorpsAppartenance() {
        return corpsAppartenance;
    }
}

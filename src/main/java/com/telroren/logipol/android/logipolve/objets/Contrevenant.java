/*
 * Serializable record of the person an offence is charged to. It holds identity, birth details,
 * postal address, contact details and whether the signature was refused. The constructor fills
 * everything except nomUsage, which is set only through its setter. refusSignature is the other
 * field that can change after creation.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;
import java.util.Date;

public class Contrevenant implements Serializable{

    private String civilite;
    private String prenom;
    private String nom;
    private String nomUsage;
    /**
     * The Date is kept by reference, so mutating the caller's Date later changes the birth date
     * reported here.
     */
    private Date dateNaissance;
    private String lieuNaissance;
    private String paysNaissance;
    private boolean filiation;
    private String natureVoie;
    private String voie;
    private String codePostal;
    private String commune;
    /**
     * The street number is an int here, while AdresseInf keeps it as a String, so a value like
     * "12B" cannot be stored in this field.
     */
    private int nVoie;
    private String bisTer;
    private String pays;
    private String tel;
    private String mail;
    private boolean refusSignature;

    /**
     * Seventeen positional parameters, many of them adjacent Strings such as natureVoie, voie,
     * codePostal and commune; swapping two of them compiles and silently stores values in the
     * wrong fields.
     */
    public Contrevenant(String civilite, String prenom, String nom, Date dateNaissance, String lieuNaissance, String paysNaissance, boolean filiation, String natureVoie, String voie, String codePostal, String commune, int nVoie, String bisTer, String pays, String tel, String mail, boolean refusSignature) {
        this.civilite = civilite;
        this.prenom = prenom;
        this.nom = nom;
        this.dateNaissance = dateNaissance;
        this.lieuNaissance = lieuNaissance;
        this.paysNaissance = paysNaissance;
        this.filiation = filiation;
        this.natureVoie = natureVoie;
        this.voie = voie;
        this.codePostal = codePostal;
        this.commune = commune;
        this.nVoie = nVoie;
        this.bisTer = bisTer;
        this.pays = pays;
        this.tel = tel;
        this.mail = mail;
        this.refusSignature = refusSignature;
    }

    public String getCivilite() {
        return civilite;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getNom() {
        return nom;
    }

    public String getNomUsage() {
        return nomUsage;
    }

    public void setNomUsage(String nomUsage) { this.nomUsage = nomUsage; }

    public Date getDateNaissance() {
        return dateNaissance;
    }

    public String getLieuNaissance() {
        return lieuNaissance;
    }

    public String getPaysNaissance() {
        return paysNaissance;
    }

    public boolean isFiliation() {
        return filiation;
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

    public String getPays() {
        return pays;
    }

    public boolean isRefusSignature() {
        return refusSignature;
    }
    /**
     * Lets the refusal be recorded after the object is built, for example once the signing step is
     * known.
     */
    public void setRefusSignature(boolean b){
        refusSignature = b;
    }

    public String getCodePostal() {
        return codePostal;
    }

    public String getTel() {
        return tel;
    }

    public String getMail() {
        return mail;
    }
}

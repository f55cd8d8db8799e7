/*
 * Holds one service-call parameter as a name and a text value. The long, int and boolean
 * constructors turn the value into text with the matching toString, so 42 becomes "42" and true
 * becomes "true".
 */
package com.telroren.logipol.android.util;

import java.io.Serializable;

/**
 * Un paramètre d'appel de service : un nom et sa valeur en texte.
 */
public class NameValuePair implements Serializable {

    private final String nom;
    private final String valeur;

    public NameValuePair(String nom, String valeur) {
        this.nom = nom;
        this.valeur = valeur;
    }

    public NameValuePair(String nom, long valeur) {
        this(nom, Long.toString(valeur));
    }

    public NameValuePair(String nom, int valeur) {
        this(nom, Integer.toString(valeur));
    }

    public NameValuePair(String nom, boolean valeur) {
        this(nom, Boolean.toString(valeur));
    }

    public String getNom() {
        return nom;
    }

    public String getValeur() {
        return valeur;
    }
}

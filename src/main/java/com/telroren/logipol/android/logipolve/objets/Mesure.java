package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

/**
 * Objet permettant de stocker une mesure et son unité.
 */
public class Mesure implements Serializable {

    /**
     * The value and its unit are stored as given. No unit conversion is done.
     */
    private float valeur;
    private String unite;

    public Mesure(float valeur, String unite) {
        this.valeur = valeur;
        this.unite = unite;
    }

    public float getValeur() {
        return valeur;
    }

    public String getUnite() {
        return unite;
    }
}

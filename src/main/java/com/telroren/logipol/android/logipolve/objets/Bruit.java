/*
 * Serializable record of a noise check. It pairs a reference engine speed and sound emission with
 * the measured ones, each as a Mesure with value and unit, and keeps the device used. Values are
 * set only by the constructor.
 */
package com.telroren.logipol.android.logipolve.objets;

import java.io.Serializable;

/**
 * Objet contenant les informations d'une constation Bruit.
 */
public class Bruit implements Serializable {

    /**
     * The two reference fields come first and the two measured fields follow, in the same order as
     * the constructor parameters.
     */
    private Mesure regimeMoteurStabiliseReference;
    private Mesure emissionSonoreReference;
    private Mesure regimeMoteurStabilise;
    private Mesure emissionSonore;
    private Controle appareilControle;


    public Bruit(Mesure regimeMoteurStabiliseReference, Mesure emissionSonoreReference, Mesure regimeMoteurStabilise, Mesure emissionSonore, Controle appareilControle) {
        this.regimeMoteurStabiliseReference = regimeMoteurStabiliseReference;
        this.emissionSonoreReference = emissionSonoreReference;
        this.regimeMoteurStabilise = regimeMoteurStabilise;
        this.emissionSonore = emissionSonore;
        this.appareilControle = appareilControle;
    }

    public Mesure getRegimeMoteurStabiliseReference() {
        return regimeMoteurStabiliseReference;
    }

    public Mesure getEmissionSonoreReference() {
        return emissionSonoreReference;
    }

    public Mesure getRegimeMoteurStabilise() {
        return regimeMoteurStabilise;
    }

    public Mesure getEmissionSonore() {
        return emissionSonore;
    }

    public Controle getAppareilControle() {
        return appareilControle;
    }
}

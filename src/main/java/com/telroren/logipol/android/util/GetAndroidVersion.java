package com.telroren.logipol.android.util;

import android.os.Build;

/**
 * Version d'Android du téléphone, lue dans Build.
 */
public class GetAndroidVersion {

    /**
     * Niveau d'API, par exemple 34.
     */
    public int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Numéro de build affiché dans les paramètres du téléphone.
     */
    public String getBuild() {
        return Build.DISPLAY;
    }

    /**
     * Version visible par l'utilisateur, par exemple "14".
     */
    public String getRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Build de base du système (vide sur la plupart des téléphones).
     */
    public String getBaseOs() {
        return Build.VERSION.BASE_OS;
    }
}

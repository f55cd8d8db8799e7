package com.telroren.logipol.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Informations sur le téléphone : IMEI et modèle.
 */
public class MobileToolkit {

    private static final String TAG = "MobileToolkit";

    /**
     * Lit l'IMEI du téléphone. Renvoie null quand il ne peut pas être lu (permission refusée,
     * Android 10 et plus, pas de téléphonie) : l'appelant se rabat alors sur l'IMEI enregistré.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
            } else {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            Log.e(TAG, "getImei: IMEI illisible", e);
        }
        return imei;
    }

    /**
     * Modèle du téléphone, par exemple "SM-G390F".
     */
    public static String getTelephoneModele() {
        return Build.MODEL;
    }

    /**
     * Un IMEI valide compte 15 chiffres et sa clé de Luhn est juste.
     */
    public static boolean verifieIMEI(String imei) {
        if (!imei.matches("[0-9]{15}")) {
            return false;
        }
        // Luhn : en partant de la droite, un chiffre sur deux est doublé (moins 9 s'il dépasse 9).
        int somme = 0;
        for (int i = 0; i < 15; i++) {
            int chiffre = imei.charAt(14 - i) - '0';
            if (i % 2 == 1) {
                chiffre = chiffre * 2;
                if (chiffre > 9) {
                    chiffre = chiffre - 9;
                }
            }
            somme += chiffre;
        }
        return somme % 10 == 0;
    }
}

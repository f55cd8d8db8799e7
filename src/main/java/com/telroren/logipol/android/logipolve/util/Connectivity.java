/*
 * Decides whether the phone has a connected network that is fast enough, by reading the
 * ConnectivityManager's active network info and sorting it by type and mobile subtype. Wifi and
 * ethernet always count as fast, other non-mobile types never do.
 */
package com.telroren.logipol.android.logipolve.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * État de la connexion réseau.
 */
public class Connectivity {

    /**
     * Le téléphone est connecté et le réseau est rapide : wifi, ethernet, ou réseau mobile 3G
     * et plus. Le GPRS, l'EDGE et le CDMA sont trop lents.
     */
    public static boolean isConnectedFast(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network, as in airplane mode, info is null, and the && chain returns
        // false before reading the type.
        return info != null && info.isConnected() && isConnexionRapide(info.getType(), info.getSubtype());
    }

    private static boolean isConnexionRapide(int type, int sousType) {
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        }
        if (type != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only the listed 3G-or-later mobile technologies return true; any other subtype, unknown
        // included, returns false.
        switch (sousType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
        }
    }
}

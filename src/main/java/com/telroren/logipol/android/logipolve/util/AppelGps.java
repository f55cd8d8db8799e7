package com.telroren.logipol.android.logipolve.util;

import android.util.Log;

import com.telroren.logipol.android.logipolve.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordonnées GPS courantes au format attendu par le serveur.
 */
public class AppelGps {

    private static final String TAG = "AppelGps";

    /**
     * Renvoie {"latitude": "...", "longitude": "..."} lu dans Constants.gps, en chaînes. Sans
     * position connue les deux valeurs sont vides, ce que le mif traite comme une absence de
     * géolocalisation. Ne renvoie jamais null.
     */
    public static JSONObject callGPS() {
        JSONObject json = new JSONObject();
        String latitude = "";
        String longitude = "";
        if (Constants.gps.estDisponible()) {
            latitude = String.valueOf(Constants.gps.getLatitude());
            longitude = String.valueOf(Constants.gps.getLongitude());
        }
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        } catch (JSONException e) {
            Log.e(TAG, "callGPS: ", e);
        }
        return json;
    }
}

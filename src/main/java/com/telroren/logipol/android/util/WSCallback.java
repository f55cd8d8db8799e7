package com.telroren.logipol.android.util;

import org.json.JSONObject;

/**
 * Reçoit la réponse JSON d'un appel serveur ; step est la clé donnée à l'appel.
 */
public interface WSCallback {
    void onResultWS(int step, JSONObject result);
}

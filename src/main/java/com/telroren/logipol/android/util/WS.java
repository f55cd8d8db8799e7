/*
 * Builds and runs one server call. The constructors or setCommande set the command, mode and
 * parameters, and setUrl sets the address. execute sends all of these through AppelServeur and
 * turns the reply into a Resultat. The context is not serialized, so a call read back from the
 * queue needs setContext before execute.
 */
package com.telroren.logipol.android.util;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appel synchrone d'un service : POST de url?action=commande&amp;parametres, avec l'objet JSON en
 * corps pour le mode 2. Sérialisable pour attendre dans la WSQueue ; le contexte ne l'est pas.
 */
public class WS implements Serializable {

    private transient Context context;
    private final String codeAppelWS;
    private String url;
    private String commande;
    private List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
    private long mode;
    /**
     * The JSON body is kept as its text and rebuilt into a JSONObject in execute; a null object
     * stays null, and then no body is sent.
     */
    private String objet;

    public WS(Context context, String codeAppelWS) {
        this.context = context;
        this.codeAppelWS = codeAppelWS;
    }

    public WS(Context context, String codeAppelWS, String servicePath, List<NameValuePair> nvpList, long mode, JSONObject objet) {
        this(context, codeAppelWS);
        this.commande = servicePath;
        this.nvpList = nvpList;
        this.mode = mode;
        setObjet(objet);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setObjet(JSONObject objet) {
        this.objet = objet == null ? null : objet.toString();
    }

    public void setCommande(String commande, int mode, List<NameValuePair> nvpList) {
        this.commande = commande;
        this.mode = mode;
        this.nvpList = nvpList;
    }

    public String getCommande() {
        return commande;
    }

    public long getMode() {
        return mode;
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Exécute l'appel ; le code est 0 quand le serveur a répondu sans erreur.
     */
    public Resultat execute() {
        AppelServeur appel = new AppelServeur(context);
        appel.setUrl(url);
        // The action parameter is added first, then the list parameters in list order.
        appel.addParametre("action", commande);
        for (NameValuePair nvp : nvpList) {
            appel.addParametre(nvp.getNom(), nvp.getValeur());
        }
        try {
            if (mode == 2 && objet != null) {
                appel.setObjet(new JSONObject(objet));
            }
            JSONObject json = appel.execute();
            // A null reply, or one carrying "error", gives no object. For example, {"error":3}
            // yields code 3, while a null reply or an error value that is not an int yields 10.
            if (json == null || json.has("error")) {
                return new Resultat(json == null ? 10 : json.optInt("error", 10), null);
            }
            return new Resultat(0, json);
        } catch (Exception e) {
            return new Resultat(10, null);
        }
    }

    /**
     * Réponse d'un appel : le code d'erreur et l'objet JSON reçu (null en cas d'erreur).
     */
    public static class Resultat {
        private final int code;
        private final JSONObject objet;

        Resultat(int code, JSONObject objet) {
            this.code = code;
            this.objet = objet;
        }

        public int getCode() {
            return code;
        }

        public JSONObject getObjet() {
            return objet;
        }
    }
}

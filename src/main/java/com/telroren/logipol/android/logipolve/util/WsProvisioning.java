/*
 * Calls a provisioning service through AppelServeur for terminal configuration, town
 * configuration, resources, lists and location updates. Every request posts to the same /terminal
 * path and is told apart by an "action" parameter. That parameter is cleared and set again before
 * each call. init picks the base address from Constants.EN_DEV and logs in with the user id and a
 * password hashed from it. process then runs the request in a WSBackground task on this instance.
 */
package com.telroren.logipol.android.logipolve.util;

import android.content.Context;
import android.util.Base64;

import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.util.AppelServeur;
import com.telroren.logipol.android.util.WSBackground;
import com.telroren.logipol.android.util.WSCallback;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WsProvisioning extends AppelServeur{
    private final String URLProd = "http://provisioning.example";
    private final String URLDev = "http://provisioning.example";

    private final String TAG = "WS_PROVISIONING";
    private String URL = "http://provisioning.example";
    public WsProvisioning(Context context, WSCallback callback, int id, String idUser) {
        super(context);
        init(callback, id, idUser);
    }

    /**
     * With no callback, init receives null and -1 as the request id.
     */
    public WsProvisioning(Context context, String idUser) {
        super(context);
        init(null, -1, idUser);
    }

    private void init(WSCallback callback, int id, String idUser) {
        if(Constants.EN_DEV)
            URL = URLDev;
        else URL = URLProd;
        setUrl(URL);
        // Mot de passe dérivé de l'identifiant par hachage SHA-1
        setUser(idUser, encodePassword(idUser+"SEL_A_DEFINIR"+idUser, "SHA-1", "ISO-8859-1"));
        setCallback(callback, id);
    }

    /**
     * Identifies the terminal by IMEI and client code, with its model nested under "terminal" next
     * to the application name.
     */
    public void getConfigurationTerminal() {
        setUrl(URL + "/terminal");
        JSONObject params = new JSONObject();
        JSONObject terminal = new JSONObject();
        try {
            params.put("termId", Constants.IMEI);
            params.put("codeClient", Constants.CODE_CLIENT);
            params.put("terminal", terminal);
            terminal.put("modele", Constants.TERMINAL_MODEL);
            params.put("application", "PVE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        clearParametres();
        addParametre("action", "configTerminal");
        process();
    }

    /**
     * Only the IMEI is sent, and the town configuration is selected through the "configVille"
     * action.
     */
    public void getConfigurationCommune() {
        setUrl(URL + "/terminal");
        JSONObject params = new JSONObject();
        try {
            params.put("termId", Constants.IMEI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        clearParametres();
        addParametre("action", "configVille");
        process();
    }
    /**
     * The resource list is sent as given, without a terminal id or client code.
     */
    public void getRessource(JSONArray listeRessources) {
        setUrl(URL + "/terminal");
        JSONObject params = new JSONObject();
        try {
            params.put("listeRessources", listeRessources);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        clearParametres();
        addParametre("action", "getRessource");
        process();
    }

    /**
     * The requested list name travels in the body under "liste", while the action stays the same
     * for every list.
     */
    public void getListe(String listeDemandee) {
        setUrl(URL + "/terminal");
        JSONObject params = new JSONObject();
        try {
            params.put("termId", Constants.IMEI);
            params.put("codeClient", Constants.CODE_CLIENT);
            params.put("application", "PVE");
            params.put("liste", listeDemandee);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        clearParametres();
        addParametre("action", "getListe");
        process();
    }

    /**
     * The caller's object is sent unchanged as the body, and only the "location" action is added.
     */
    public void getGps(JSONObject params) {
        setUrl(URL + "/terminal");
        setObjet(params);
        clearParametres();
        addParametre("action", "location");
        process();
    }

    private void process() {
        WSBackground process = new WSBackground(this);
        process.execute();
    }


    // Hache le texte clair avec l'algorithme donné et renvoie l'empreinte en Base64
    private static String encodePassword(String clair, String methode, String charset) {

        String encodedPassword = null;

        // Leading and trailing spaces of the whole concatenated text are removed before hashing,
        // so spaces around an id at its start or end do not change the password.
        clair = clair == null ? "" : clair;
        clair = clair.trim();

        try {
            MessageDigest md = MessageDigest.getInstance(methode);
            md.update(clair.getBytes(charset));
            byte[] mdbytes = md.digest();
            encodedPassword =  new String(Base64.encode(mdbytes, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("UserUtil.encodePassword()");
            System.out.println("  Methode "+methode+" doesn't exist");
            System.out.println("  "+e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedPassword.trim();
    }

}

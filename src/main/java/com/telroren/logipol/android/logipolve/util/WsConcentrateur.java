/*
 * Sends terminal requests to a remote service through the AppelServeur base class. Each public
 * request method points the shared URL at one endpoint path, builds a JSON body, stores it with
 * setObjet and starts a WSBackground task on this same instance. The base address, credentials and
 * callback are set by init, which only the four-argument constructor runs. The one-argument
 * constructor leaves the URL field at its initial value and sets neither user nor callback.
 * Because every request rewrites the URL and body on the shared instance, both are set before
 * process is called.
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

public class WsConcentrateur extends AppelServeur {

    private final String URLProd = "https://pve-prod.example";

	private final String URLDev = "https://pve-dev.example";

    /**
     * Base address with no path. Each request appends its own path to this value rather than to
     * the current URL, so repeated calls never stack paths.
     */
    private String URL = "https://pve-dev.example";

    public WsConcentrateur(Context context, WSCallback callback, int id, String idUser) {
        super(context);
        init(callback, id, idUser);
    }

    public WsConcentrateur(Context context) {
        super(context);
    }

    /**
     * The base address follows Constants.EN_DEV, and the login is the user id prefixed with an
     * underscore.
     */
    private void init(WSCallback callback, int id, String idUser) {
        if(Constants.EN_DEV)
            URL = URLDev;
        else URL = URLProd;
        setUrl(URL);
        setUser("_" + idUser, "MOT_DE_PASSE_A_DEFINIR");
        setCallback(callback, id);
    }

    public void authTerminal(String termId, String codeClient) {
        setUrl(URL + "/pve/initTerminal");
        JSONObject params = new JSONObject();
        try {
            params.put("termId", termId);
            params.put("codeClient", codeClient);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        process();
    }

    /**
     * Same as the two-argument form, with the caller's config object nested under "config" in the
     * body.
     */
    public void authTerminal(String termId, String codeClient, JSONObject config) {
        setUrl(URL + "/pve/initTerminal");
        JSONObject params = new JSONObject();
        try {
            params.put("termId", termId);
            params.put("codeClient", codeClient);
            params.put("config", config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        process();
    }
    public void getFichier(String cle, String connexionId, String termId, String codeClient) {
        setUrl(URL + "/pve/getFile");
        JSONObject params = new JSONObject();
        try {
            params.put("cle", cle);
            params.put("connexionId", connexionId);
            params.put("termId", termId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        process();
    }

    /**
     * The MIF content and its name go at the top level of the body. The detail object and the
     * photo array are grouped under a nested "pve" object.
     */
    public void putMif(String termId, String codeClient, String cleControle, String connexionId, String mif, String nomMif, JSONObject pveMif, JSONArray photos) {
        setUrl(URL + "/pve/putMIF");
        JSONObject params = new JSONObject();
        try {
            params.put("termId", termId);
            params.put("codeClient", codeClient);
            params.put("cleControle", cleControle);
            params.put("connexionId", connexionId);
            params.put("mif", mif);
            params.put("nomMif", nomMif);
            JSONObject pve = new JSONObject();
            pve.put("detail", pveMif);
            pve.put("photos", photos);
            params.put("pve", pve);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        process();
    }
    public void putPhoto(String termId, String codeClient, String cleControle, String connexionId, JSONObject photo) {
        setUrl(URL + "/pve/putPhoto");
        JSONObject params = new JSONObject();
        try {
            params.put("termId", termId);
            params.put("codeClient", codeClient);
            params.put("cleControle", cleControle);
            params.put("connexionId", connexionId);
            params.put("photo", photo);
            // An empty "pve" object is still sent, so the key is present just as in putMif's body.
            params.put("pve", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        process();
    }
    public void finTransmition(String termId, String codeClient, String cleControle, String connexionId) {
        setUrl(URL + "/pve/finTransmition");
        JSONObject params = new JSONObject();
        try {
            params.put("termId", termId);
            params.put("codeClient", codeClient);
            params.put("cleControle", cleControle);
            params.put("connexionId", connexionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        process();
    }

    /**
     * Each call creates a new WSBackground bound to this instance and starts it with execute. The
     * URL and body must already be set when it is called, as every request method here does.
     */
    private void process() {
        WSBackground process = new WSBackground(this);
        process.execute();
    }


    // Hache le texte clair avec l'algorithme donné et renvoie l'empreinte en Base64
    private static String encodePassword(String clair, String methode, String charset) {

        String encodedPassword = null;

        // A null input is hashed as the empty string, and surrounding whitespace is trimmed first,
        // so " abc " and "abc" give the same digest.
        clair = clair == null ? "" : clair;
        clair = clair.trim();

        try {
            MessageDigest md = MessageDigest.getInstance(methode);
            md.update(clair.getBytes(charset));
            byte[] mdbytes = md.digest();
            // NO_WRAP keeps the Base64 text on one line. A 20-byte SHA-1 digest, for example,
            // becomes 28 characters.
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

    /**
     * The id passed in as idTerminal is sent under the key termId, together with the client code.
     */
    public void ping(String idTerminal, String codeClient) {
        setUrl(URL + "/pve/ping");
        JSONObject params = new JSONObject();
        try {
            params.put("termId", idTerminal);
            params.put("codeClient", codeClient);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(params);
        process();

    }
}

/*
 * Sends one HTTP request, built from a URL, query parameters and an optional JSON body, and turns
 * the reply into a JSONObject. Callers set the URL, credentials, parameters and body through the
 * setters, then call execute. execute joins the parameters into a query string, opens the
 * connection and adds Basic auth when both user and password are set. It writes the body, then
 * reads the reply through getReponse into a Response. JSON object text is returned as parsed, JSON
 * array text is wrapped, octet-stream bytes are Base64 encoded, and a missing reply becomes an
 * error object.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appel des services WEB rest
 */
public class AppelServeur {
    /**
     * Path to a PKCS12 keystore file and its password. They are static, so every instance shares
     * the values last given to setCertificat, and they are read only for URLs starting with
     * "https".
     */
    private static String CERTIFICAT ;
    private static String CLES  ;
    static final String POST = "POST";
    static final String GET = "GET";
    static final String PUT = "PUT";
    static final String PATCH = "PATCH";
    static final String DELETE = "DELETE";
    private final String TAG = "";

    /**
     * Query parameters in insertion order; null until initParametres or setParametres runs, then
     * joined into the query string by execute.
     */
    private List<Parametre> parametres ;
    private List<String> parametresUrl ;

    private WSCallback callback ;
    private int cle ;

    /**
     * Response read by getReponse; execute tests it to choose between converting the reply and
     * returning an error object.
     */
    private Response resultat       = null;
    /**
     * HTTP method handed to setRequestMethod; starts as POST.
     */
    private String type             = POST ;

    private String user             = null;
    private String password         = null;
    private String url              = null;
    /**
     * Request body; when non-null its toString() is sent as JSON and the connection is opened for
     * output. setObjet, addParametre(JSONObject) and addParametreCommeObjet all write this same
     * field, so the last call wins.
     */
    private Object objet ;

    /**
     * Constructeur
     *
     * @param ctx
     *            context
     */
    public AppelServeur(Context ctx) {
    }

    public void setUrl(String url){
        this.url = url;
    }
    public void setObjet(Object objet){
        this.objet = objet;
    }

    public void setUser(String user,String password){
        this.user = user ;
        this.password = password ;
    }

    /**
     * Writes the static fields, so the change reaches every instance, including ones already
     * built.
     */
    public void setCertificat(String certificat,String cles){
        CERTIFICAT = certificat ;
        CLES = cles ;
    }

    /**
     * Stores a callback and an integer key that the two getters return; nothing in this class
     * invokes the callback.
     */
    public void setCallback(WSCallback callback, int cle){
        this.callback = callback ;
        this.cle = cle ;
    }

    public WSCallback getCallback(){
        return callback ;
    }
    public int getCleCallback(){
        return cle ;
    }

    /**
     * Execution
     *
     * @return le retour de l'appel
     * @throws Exception
     */
    public JSONObject execute() throws Exception {
        JSONObject json = null;
        initParametres();
        String message = null;
        try {
            String params = "";
            String sUrl = "";
            HttpURLConnection connexion = null;
            // Each pair is prefixed with "&" and its value URL-encoded, e.g. a=1 and b="x y" give
            // "&a=1&b=x+y", trimmed below to "a=1&b=x+y".
            for (int i = 0; i < parametres.size(); i++) {
                params += "&" + parametres.get(i).cle + "="
                        + URLEncoder.encode(parametres.get(i).valeur, "UTF-8");
            }
            if (params.length() > 0) {
                params = params.substring(1);
            }
            Log.d(TAG,"  url..... = " + url);
            Log.d(TAG,"  params.. = " + params);
            long heureDebut = System.currentTimeMillis();
            // With a null URL no request is made and resultat keeps its previous value.
            if (url != null) {
                sUrl = url;
                if (params.length() > 0) {
                    sUrl += "?" + params;
                }
                Log.d(TAG,"sUrl.......... = " + sUrl);
                if (objet != null){
                    Log.d(TAG,"question.......... = " + objet);
                }
                Log.d(TAG,"CERTIFICAT.... = " + CERTIFICAT);
                try {
                    URL demande = new URL(sUrl);
                    connexion = (HttpURLConnection) demande.openConnection();
                    // The keystore is loaded only for https URLs with a certificate path set; CLES
                    // must then be non-null, since toCharArray is called on it.
                    if (sUrl.startsWith("https")) {
                        if (CERTIFICAT != null) {
                            Log.d(TAG,ConstantsUtil.DIR_DATA);
                            KeyStore keyStore = null;

                            KeyStore.Builder builder =
                                    KeyStore.Builder.newInstance(
                                            "PKCS12",
                                            null,
                                            new File(CERTIFICAT),
                                            new KeyStore.PasswordProtection(CLES .toCharArray()));
                            keyStore = builder.getKeyStore();

                            KeyManagerFactory kmf = KeyManagerFactory.getInstance("");
                            kmf.init( keyStore , CLES .toCharArray());
                            kmf.getKeyManagers();
                        }
                    }

                    // The header is added only when both are set; e.g. "u" and "p" give "u:p",
                    // Base64 encoded without line breaks as "dTpw", so the header is "Basic dTpw".
                    if (user != null && password != null){
                        String identifiants = user + ":" + password;
                        byte[] encodedIdentifier = Base64.encode(identifiants.getBytes(),Base64.NO_WRAP);
                        connexion.setRequestProperty ("Authorization", "Basic " + new String(encodedIdentifier));
                    }

                    connexion.setRequestMethod(type);
                    // Both timeouts are 20000 ms: 20 seconds to connect and 20 seconds for each
                    // read.
                    connexion.setConnectTimeout(20000);
                    connexion.setReadTimeout(20000);
                    connexion.setRequestProperty("Accept", "application/json");
                    // The body is written as ISO-8859-1 bytes of objet.toString(), and the writer
                    // is closed before getReponse so the whole body is sent before the response
                    // code is read.
                    if (objet != null){
                        connexion.setRequestProperty("Content-Type","application/json");
                        connexion.setDoOutput(true);
                        OutputStream os = connexion.getOutputStream();
                        OutputStreamWriter osw = new OutputStreamWriter(os, "ISO-8859-1");
                        osw.write(objet.toString());
                        osw.flush();
                        osw.close();
                    }

                    // getReponse always returns a Response, so after a completed exchange resultat
                    // is non-null even if reading its body failed.
                    resultat = getReponse(connexion) ;
                    long heureFin = System.currentTimeMillis();
                    Log.d(TAG,"" + (heureFin - heureDebut) + "");
                }catch (Exception ex){
                    Log.d(TAG,"On a une erreur");
                    Log.d(TAG,ex.getMessage());
                    message = ex.toString() ;
                }finally {
                    if (connexion != null){
                        connexion.disconnect();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            message = e.toString();
            Log.d(TAG,e.getMessage());
        }

        // Text starting with "{" is parsed as an object. Text starting with "[" is wrapped under
        // "liste" next to "date" and "currentOffset", which getReponse leaves at 0. Any other
        // text, or a Response with neither text nor bytes, yields null.
        if (resultat != null) {
            if (resultat.resultat != null){
                if (resultat.resultat.startsWith("{")){
                    json = new JSONObject(resultat.resultat);
                }else{
                    if (resultat.resultat.startsWith("[")){
                        JSONArray array = new JSONArray(resultat.resultat);
                        json = new JSONObject() ;
                        json.put("liste",array);
                        json.put("date",resultat.date);
                        json.put("currentOffset",resultat.currentOffset);
                    }
                }
            }else{
                // Binary bodies are returned Base64 encoded under the key "fichier".
                if (resultat.binaryBody != null){
                    json = new JSONObject();
                    json.put("fichier", Base64.encode(resultat.binaryBody, Base64.DEFAULT));
                }
            }
        }else{
            // With no Response the result is {"error": 100, "message": ...}, where message is the
            // caught exception's text, or null when the URL was null.
            json = new JSONObject();
            json.put("error", 100);
            json.put("message", message);
        }
        return json;
    }

    /**
     * Lecture de la reponse du serveur
     *
     * @param connexion
     */
    private Response getReponse(HttpURLConnection connexion)
            throws AppelServeurException {
        // Reads the whole body into memory in 2048-byte chunks. Only code 200 reads the input
        // stream; any other code, 201 and 204 included, reads the error stream. An IOException is
        // logged and swallowed, leaving both body fields null.
        Response reponse = new Response();
        if (connexion != null) {
            try {
                int resultat = connexion.getResponseCode();
                Log.d(TAG,"Code au retour de l'appel " + resultat);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream entree ;
                if (resultat == HttpURLConnection.HTTP_OK) {
                    entree = connexion.getInputStream();
                } else {
                    entree = connexion.getErrorStream();
                }
                byte[] b = new byte[2048];
                int n;
                Log.d(TAG,"connexion.getContentType().........." + connexion.getContentType());
                Log.d(TAG,"connexion.getResponseCode()........." + connexion.getResponseCode());
                while ((n = entree.read(b)) != -1) {
                    baos.write(b, 0, n);
                }
                // The content type must equal "application/octet-stream" exactly; a value carrying
                // parameters, such as a charset, is decoded as UTF-8 text instead.
                if ("application/octet-stream".equals(connexion
                        .getContentType())) {
                    reponse.binaryBody = baos.toByteArray();
                } else {
                    reponse.resultat = baos.toString("UTF-8");
                    // An empty body becomes null, so execute treats it as having no text.
                    if ("".equals(reponse.resultat)) {
                        reponse.resultat = null;
                    }
                }
                baos.close();
            } catch (IOException ex) {
                Log.d(TAG,"IOException dans getReponse");
                Log.d(TAG,ex.getMessage());
                ex.printStackTrace();
            }
        }
        return reponse ;
    }

    /**
     * initialisation de la liste des parametres
     */
    private void initParametres() {
        // Creates the list lazily; execute and every add call it, so a null left by
        // clearParametres or setParametres(null) becomes an empty list.
        if (parametres == null) {
            parametres = new ArrayList<Parametre>();
        }
    }

    /**
     * Vider la liste des parametres
     */
    public void clearParametres() {
        // Drops the reference rather than emptying the list, so a list earlier passed to
        // setParametres keeps its contents.
        parametres = null;
    }
    /**
     * Affecter une liste de parametres
     *
     * @param pParametres
     *            liste
     */
    public void setParametres(List<Parametre> pParametres) {
        // Keeps the caller's list itself, so later addParametre calls append to that same list.
        parametres = pParametres;
    }

    /**
     * Ajouter un parametre
     *
     * @param pCle
     */
    public void addParametre(String pCle, String pValeur) {
        // Pairs with a null key are dropped; the value is not checked and reaches
        // URLEncoder.encode in execute.
        if (pCle != null)
            addParametre(new Parametre(pCle, pValeur));
    }

    /**
     * Ajouter un parametre
     *
     * @param pParametre
     */
    public void addParametre(Parametre pParametre) {
        initParametres();
        parametres.add(pParametre);
    }

    /**
     * Ajouter une liste de parametre
     *
     * @param pParams
     */
    public void addParametre(Parametre[] pParams) {
        // pParams must be non-null; its elements are added in array order.
        for (int i = 0; i < pParams.length; i++) {
            addParametre(pParams[i]);
        }
    }

    /**
     * Ajouter un parametre de type date
     *
     * @param pCle
     * @param pValeur
     */
    public void addParametre(String pCle, Date pValeur) {
        // Sent as milliseconds since the epoch, e.g. a Date 1000 ms after it becomes "1000";
        // pValeur must be non-null.
        addParametre(pCle,pValeur.getTime());
    }

    /**
     * Ajouter un parametre de type entier
     *
     * @param pCle
     * @param pValeur
     */
    public void addParametre(String pCle, int pValeur) {
        addParametre(pCle, Integer.toString(pValeur));
    }

    /**
     * Ajouter un parametre de type long
     *
     * @param pCle
     * @param pValeur
     */
    public void addParametre(String pCle, long pValeur) {
        addParametre(pCle, Long.toString(pValeur));
    }

    /**
     * Pour retourner dans le corps de la demande, un objet
     * @param objet l'objet a retourner
     */
    public void addParametre(JSONObject objet){
        // Sets the request body rather than adding a query parameter.
        this.objet = objet;
    }

    /**
     * Encapsulation de l'objet java pour les webservices
     * @param ob
     */
    public void addParametreCommeObjet(Object ob){
        objet = ob ;
    }

    /**
     * une classe pour les parametres
     */
    private class Parametre {

        /**
         * Key and raw value; the value is URL-encoded only when execute builds the query string.
         */
        String cle;
        String valeur;

        /**
         * constructeur
         *
         * @param pCle
         * @param pValeur
         */
        public Parametre(String pCle, String pValeur) {
            super();
            cle = pCle;
            valeur = pValeur;
        }
    }


    /**
     * Une classe pour les resultats
     */
    private class Response {

        /**
         * Text body decoded as UTF-8, or null when empty; binaryBody is filled instead for
         * octet-stream replies. execute copies date and currentOffset into array results.
         */
        String resultat;
        byte[] binaryBody;
        public long date ;
        public int currentOffset = 0 ;

    }

}

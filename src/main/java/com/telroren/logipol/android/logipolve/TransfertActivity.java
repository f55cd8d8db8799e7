/*
 * Uploads pending infraction files and then photos to a remote concentrator service, showing
 * progress and error counts. After the terminal authenticates, each JSON file in the JSON
 * directory is paired with the P7M file of the same base name in the MIF directory and sent. The
 * inner callback handles each reply, deletes files the server accepted or already holds, and
 * starts the next send, so each request follows the previous reply. Once every infraction is
 * counted, queued photos are sent the same way and the session is closed with an
 * end-of-transmission call.
 */
package com.telroren.logipol.android.logipolve;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.logipolve.util.WsConcentrateur;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.WSCallback;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransfertActivity extends BaseActivityLVe
{
    private static final String TAG = "LOGIPOL_PVE_TRANSFERT";

    /**
     * Files deleted after the server accepts them are no longer listed when the activity is
     * created again or retried.
     */
    final File mifsDir = new File(Constants.DIR_MIFS);
    final File jsonDir = new File(Constants.DIR_JSON);
    final File photosDir = new File(Constants.DIR_PHOTOS);
    private ProgressBar progressBarTransfert;
    private ProgressBar progressBarIndetermine;
    private Button btnRetourAccueil;
    private Button btnReessayer;
    private TextView txtTransfert;

    /***** POUR LES MIFS *****/
    private String nomFichierEnCours;
    /**
     * Count of JSON files found in onCreate; the infraction phase ends when progressStatus reaches
     * it.
     */
    private int nbMifsTransfert;
    /**
     * Number of infractions already handled, whether sent or failed; it drives the progress bar.
     */
    private int progressStatus = 0;
    /**
     * Index into listOfJsonFiles of the file being sent.
     */
    private int progression = 0;
    /**
     * Can be decremented by the callback for code 150 to cancel the increment that follows it.
     */
    private int nbMifsErreur = 0;
    /**
     * Set before parsing so both the catch block and the callback can delete this file.
     */
    private File fichierJsonEnCours = null;

    /***** POUR LES PHOTOS *****/
    private File fichierPhotoEnCours = null;
    private String nomPhotoEnCours;
    /**
     * Photo counterparts of the infraction counters: total, handled count, current index and
     * failures.
     */
    private int nbPhotosTransfert;
    private int progressStatusPhoto = 0;
    private int progressionPhoto = 0;
    private int nbPhotosErreur = 0;
    /**
     * Read from the "forPhotos" intent extra, false by default; when true the infraction phase is
     * skipped.
     */
    private boolean transfertPhotosUniquement;

    /***** POUR LES DEUX *****/
    private File[] listOfMifsFiles = mifsDir.listFiles();
    private File[] listOfJsonFiles = jsonDir.listFiles();
    private File[] listOfPhotosFiles = photosDir.listFiles();

    /**
     * Must be declared before ws, because field initializers run in textual order and ws would
     * otherwise receive null.
     */
    TransfertActivityCallbackInterne callback = new TransfertActivityCallbackInterne();
    /**
     * Starts on the authentication step; setCallback switches the step before each later request
     * so replies reach the right branch of onResultWS.
     */
    WsConcentrateur ws = new WsConcentrateur(this,callback,TransfertActivityCallbackInterne.STEP_AUTH_TERMINAL,Constants.CODE_CLIENT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfert);

        progressBarTransfert = findViewById(R.id.progressbar_transfert);
        txtTransfert = findViewById(R.id.txt_progression_transfert);
        progressBarIndetermine = findViewById(R.id.progressbar_transfert_indertemine);
        btnRetourAccueil = findViewById(R.id.btn_retour_accueil);
        btnReessayer = findViewById(R.id.btn_reessayer);

        transfertPhotosUniquement = getIntent().getBooleanExtra("forPhotos",false);

        listOfJsonFiles = jsonDir.listFiles();
        listOfMifsFiles = mifsDir.listFiles();
        listOfPhotosFiles = photosDir.listFiles();
        nbMifsTransfert = listOfJsonFiles.length;
        nbPhotosTransfert = listOfPhotosFiles.length;

        // Example: 3 JSON files with forPhotos false gives a bar with max 3 and the text
        // "Transfert des infractions : 0/3".
        progressBarTransfert.setMax(nbMifsTransfert);
        txtTransfert.setText("Transfert des infractions : " + progressStatus +"/"+ progressBarTransfert.getMax() );

        if (transfertPhotosUniquement){
            progressBarTransfert.setMax(nbPhotosTransfert);
            txtTransfert.setText("Transfert des photos : " + progressStatusPhoto +"/"+ progressBarTransfert.getMax() );
        }

        ws.authTerminal(Constants.IMEI,Constants.CODE_CLIENT);

        btnReessayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recreate runs onCreate again, so a retry only sees files still on disk; accepted
                // ones were already deleted.
                TransfertActivity.super.recreate();
            }
        });
        btnRetourAccueil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns to the caller how many files remain in the MIF directory.
                intent.putExtra("nbMifs",mifsDir.listFiles().length);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if(progressStatus==nbMifsTransfert){
            super.onBackPressed();
        }else
            PveToolkit.afficheTopSnackbar(this,"Veuillez patienter jusqu'à la fin du transfert",Snackbar.LENGTH_LONG,R.color.colorPrimaryDark);
    }

    /**
     * Sends the JSON file at index progression with its P7M file; the next call comes from the
     * callback after the reply, or from the catch block when the file cannot be read. With no JSON
     * files it moves on to photos when any exist, otherwise it closes the activity.
     */
    private void sendMif()
    {
        if (listOfJsonFiles == null || listOfJsonFiles.length==0){
            if(nbPhotosTransfert>0 && listOfPhotosFiles!=null && listOfPhotosFiles.length>0){
                progressBarTransfert.setMax(nbPhotosTransfert);
                txtTransfert.setText("Transfert des photos : " + progressStatusPhoto +"/"+ progressBarTransfert.getMax() );
                sendPhoto();
            }else
                finish();
        }else {

            String patternJson = ".json";
            String patternP7M = ".P7M";

            // Example: "abc.json" gives the base name "abc", so the signed file read is
            // mifsDir/abc.P7M.
            nomFichierEnCours = listOfJsonFiles[progression].getName().replace(patternJson,"");
            try {
                fichierJsonEnCours = listOfJsonFiles[progression];

                JSONObject json = FileUtil.deserializeJSON(listOfJsonFiles[progression]);
                JSONObject mifJson = json.getJSONObject("mifJson");

                // Encode fichier P7M en base 64
                byte[] buffer = FileUtil.getBytes(new File(mifsDir + "/" + nomFichierEnCours + patternP7M));
                // NO_WRAP keeps the Base64 text on a single line with no line breaks inside the
                // request.
                String mifEnBase64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
                String nomFichier = nomFichierEnCours + patternP7M;

                // optJSONArray returns null when the key is absent, so photos may be null.
                JSONArray photos = json.optJSONArray("photos");

                // Set before the request so the reply is handled as a MIF transfer.
                ws.setCallback(callback, TransfertActivityCallbackInterne.STEP_TRANSFERT_MIF);
                ws.putMif(Constants.IMEI, Constants.CODE_CLIENT, "toto", Constants.ID_CONNEXION_CONCENTRATEUR,mifEnBase64,nomFichier,mifJson,photos);

            } catch (JSONException | IOException e) {
                e.printStackTrace();
                // The JSON file is deleted and counted as an error only when its P7M partner is
                // missing; a read failure with the P7M present keeps both files and counts no
                // error.
                if(!new File(mifsDir + "/" + nomFichierEnCours + patternP7M).exists()){
                    if(fichierJsonEnCours!=null) {
                        Log.d(TAG, "sendMif: " + fichierJsonEnCours.getName() + " deleted");
                        fichierJsonEnCours.delete();
                    }
                    nbMifsErreur++;
                }
                // The file counts as handled either way so the phase can still reach its end; on
                // the last index no further send is made here.
                afficheNbTransfert();
                if (progression < listOfJsonFiles.length-1) {
                    progression++;
                    sendMif();
                }
            }
        }

    }

    private void sendPhoto()
    {
        nomPhotoEnCours = listOfPhotosFiles[progressionPhoto].getName();

        try {
            // Each photo file is itself read as a JSON object and sent whole.
            JSONObject json = FileUtil.deserializeJSON(listOfPhotosFiles[progressionPhoto]);

            ws.setCallback(callback, TransfertActivityCallbackInterne.STEP_TRANSFERT_PHOTO);
            ws.putPhoto(Constants.IMEI, Constants.CODE_CLIENT, "toto", Constants.ID_CONNEXION_CONCENTRATEUR,json);

            fichierPhotoEnCours = listOfPhotosFiles[progressionPhoto];

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // A photo that cannot be read is skipped without being counted as an error. It still
            // counts as processed, so the end of the transfer is reached.
            progressionPhoto++;
            afficheNbPhotosTransfert();
            if (progressionPhoto < nbPhotosTransfert) {
                sendPhoto();
            }
        }
    }

    /**
     * Counts one more handled infraction, refreshes the bar and text, and once all are counted
     * either ends the transmission when there are no photos or starts the photo phase. Example
     * with 3 files and no photos: the third call makes progressStatus 3, equal to nbMifsTransfert,
     * and finTransmition is requested.
     */
    private void afficheNbTransfert() {
        progressStatus = progressStatus+1;

        String erreurStr ="";
        // Plural suffix for the error text: 1 error gives "erreur", 2 give "erreurs".
        if(nbMifsErreur>1)erreurStr = "s";

        progressBarTransfert.setProgress(progressStatus);
        txtTransfert.setText( progressStatus+"/"+ progressBarTransfert.getMax());
        if(nbMifsErreur>0){
            txtTransfert.setText( progressStatus+"/"+ progressBarTransfert.getMax() + "\n" + nbMifsErreur +" erreur"+erreurStr);
        }
        if(progressStatus==nbMifsTransfert && nbPhotosTransfert==0){
            ws.setCallback(callback,TransfertActivityCallbackInterne.STEP_FIN_TRANSMITION);
            ws.finTransmition(Constants.IMEI,Constants.CODE_CLIENT, "toto",Constants.ID_CONNEXION_CONCENTRATEUR);
            progressBarIndetermine.setVisibility(View.GONE);
            btnRetourAccueil.setVisibility(View.VISIBLE);
            txtTransfert.setText(txtTransfert.getText() + "\nTransfert réussi");
            // With errors, the success line is replaced by a summary and the retry button is
            // shown.
            if(nbMifsErreur>0){
                btnReessayer.setVisibility(View.VISIBLE);
                txtTransfert.setText("Transfert terminé, " + nbMifsErreur +" erreur"+erreurStr);
            }
        }else if(progressStatus==nbMifsTransfert && nbPhotosTransfert>0){
            // The same bar is reused for photos by switching its maximum to the photo count.
            progressBarTransfert.setMax(nbPhotosTransfert);
            txtTransfert.setText("Transfert des photos : " + progressStatusPhoto +"/"+ progressBarTransfert.getMax() );
            sendPhoto();
        }
    }

    /**
     * Photo counterpart of afficheNbTransfert; when all photos are counted it closes the
     * transmission and, if any failed, rewires the retry button.
     */
    private void afficheNbPhotosTransfert() {
        progressStatusPhoto = progressStatusPhoto+1;

        String erreurStr ="";
        if(nbPhotosErreur>1)erreurStr = "s";

        progressBarTransfert.setProgress(progressStatusPhoto);
        txtTransfert.setText("Transfert des photos : " +progressStatusPhoto+"/"+ progressBarTransfert.getMax());
        if(nbPhotosErreur>0){
            txtTransfert.setText(progressStatusPhoto +"/" + progressBarTransfert.getMax() + "\n" + nbPhotosErreur +" erreur" + erreurStr);
            btnRetourAccueil.setVisibility(View.VISIBLE);
        }

        if(progressStatusPhoto==nbPhotosTransfert){
            ws.setCallback(callback,TransfertActivityCallbackInterne.STEP_FIN_TRANSMITION);
            ws.finTransmition(Constants.IMEI,Constants.CODE_CLIENT, "toto",Constants.ID_CONNEXION_CONCENTRATEUR);
            progressBarIndetermine.setVisibility(View.GONE);
            btnRetourAccueil.setVisibility(View.VISIBLE);
            txtTransfert.setText(txtTransfert.getText() + "\nTransfert des photos réussi");
            if(nbPhotosErreur>0){
                btnReessayer.setVisibility(View.VISIBLE);
                // Replaces the retry listener set in onCreate: closes the current transmission,
                // starts a fresh photo-only instance and finishes this one, so infractions are not
                // sent again.
                btnReessayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ws.setCallback(callback,TransfertActivityCallbackInterne.STEP_FIN_TRANSMITION);
                        ws.finTransmition(Constants.IMEI,Constants.CODE_CLIENT, "toto",Constants.ID_CONNEXION_CONCENTRATEUR);

                        Intent intent = new Intent(TransfertActivity.this,TransfertActivity.class);
                        intent.putExtra("forPhotos",true);
                        startActivityForResult(intent,100);
                        finish();
                    }
                });
                txtTransfert.setText("Transfert des photos terminé, " + nbPhotosErreur +" erreur" + erreurStr);
            }
        }
    }

    //-------------------- CLASSE INTERNE GERANT LES CALLBACK --------------------//
    private class TransfertActivityCallbackInterne implements WSCallback
    {
        /**
         * Step identifiers given to setCallback; the value passed back to onResultWS selects the
         * branch.
         */
        private static final int STEP_AUTH_TERMINAL = 1;
        private static final int STEP_TRANSFERT_MIF = 2;
        private static final int STEP_FIN_TRANSMITION = 3;
        private static final int STEP_TRANSFERT_PHOTO = 4;

        @Override
        public void onResultWS(int step, JSONObject result) {
            try {
                // toString(3) pretty-prints with a three-space indent for the log only; its
                // exception is just printed.
                Log.d(TAG, "onResultWS: "+result.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if ( step == STEP_AUTH_TERMINAL ) // Authentification téléphone
            {
                // optInt returns 0 for a missing codeRetour, so a reply with no error key and no
                // code counts as success.
                if(result.has("error") || result.has("errors") || result.optInt("codeRetour")!=0){
                    // Code 100 in the first error opens a detailed message with the terminal
                    // identifiers; any other failure shows a toast and closes the activity.
                    if (result.has("errors") && result.optJSONArray("errors").optJSONObject(0).optInt("codeRetour")==100){
                        PveToolkit.erreurCodeClient("Erreur d'authentification",
                                "Le terminal n'est pas initialisé au CNT ou le code client est incorrect.\nCode client : " + Constants.CODE_CLIENT
                                        +"\nIMEI : " + Constants.IMEI
                                        +"\nNuméro de série : " + Constants.CODE_CLIENT + Constants.ID_TERM_CNT
                                        +"\nID Page : " + Constants.ID_PAGE_CNT
                                        +"\nNom du terminal : " + Constants.TERMINAL_NOM_LOGIPOL,
                                TransfertActivity.this);
                    }else {
                        Toast.makeText(TransfertActivity.this, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Log.d(TAG, "onResultWS: "+result.optString("dateDerniereConnexion"));
                    Log.d(TAG, "onResultWS: "+Constants.DERNIERE_CONNEXION);

                    // Stores the session values from the reply; connexionId is passed to every
                    // later putMif, putPhoto and finTransmition call, and savePreferences persists
                    // them.
                    Constants.DERNIERE_TRANSMISSION = DateUtil.toDate(result.optString("dateDerniereTransmitionMIF"));
                    Constants.ID_CONNEXION_CONCENTRATEUR = result.optString("connexionId");
                    Constants.ID_PAGE_CNT = result.optString("page");
                    Constants.ID_TERM_CNT = result.optString("numeroSerie");
                    Constants.savePreferences();

                    if (!transfertPhotosUniquement)
                        sendMif();
                    else sendPhoto();
                }
            }else if (step == STEP_TRANSFERT_MIF) // Transfert de MIF
            {
                // A "MIF already exists" error means the server holds it, so both local files are
                // deleted and no error is counted.
                if (   result.has("errors")
                        && result.optJSONArray("errors").optJSONObject(0).optString("message").equals("Le MIF existe déja.") ){
                    fichierJsonEnCours.delete();
                    new File(mifsDir + "/" + nomFichierEnCours + ".P7M").delete();
                } else if (result.has("errors") || result.has("error")) {
                    if(result.has("errors")){
                        JSONObject error = null;
                        try {
                            error = (JSONObject) result.getJSONArray("errors").get(0);
                        } catch (JSONException e) { e.printStackTrace(); }

                        // Code 150 in the first error: the decrement cancels the increment below,
                        // so the files are deleted without a net error. Example: with 1 error
                        // counted, 1 - 1 + 1 leaves 1.
                        if(error!=null && error.has("codeRetour") && error.optInt("codeRetour")==150){
                            nbMifsErreur--;
                            fichierJsonEnCours.delete();
                            new File(mifsDir + "/" + nomFichierEnCours + ".P7M").delete();
                        }
                    }
                    nbMifsErreur++;
                } else if (result.has("codeRetour"))
                {
                    // Code 0 deletes the pair; 100 counts an error and keeps both files for a
                    // retry; 150 deletes without an error; 101 deletes, counts an error and warns;
                    // any other code counts an error and keeps the files.
                    if (result.optInt("codeRetour") == 0){
                        fichierJsonEnCours.delete();
                        new File(mifsDir + "/" + nomFichierEnCours + ".P7M").delete();
                    }

                    else if (result.optInt("codeRetour") == 100){
                        nbMifsErreur++;
                    }
                    else if (result.optInt("codeRetour") == 150){
                        fichierJsonEnCours.delete();
                        new File(mifsDir + "/" + nomFichierEnCours + ".P7M").delete();
                    }
                    else if (result.optInt("codeRetour") == 101){ // Le fichier transféré est virusé
                        nbMifsErreur++;
                        listOfJsonFiles[progression].delete();
                        new File(mifsDir + "/" + nomFichierEnCours + ".P7M").delete();
                        PveToolkit.afficheTopSnackbar(TransfertActivity.this,"Le fichier transféré contient un virus",
                                Snackbar.LENGTH_LONG,R.color.rouge);
                    }
                    else nbMifsErreur++;
                }
                // Runs after every reply so each file is counted once; the next send happens only
                // while progression is below the last index.
                afficheNbTransfert();
                if (progression < listOfJsonFiles.length-1) {
                    progression++;
                    sendMif();
                }
            }else if (step == STEP_TRANSFERT_PHOTO) // Transfert de photo
            {
                // Any error key counts a failure and keeps the photo; code 0 deletes it; code 100
                // counts a failure; other codes neither delete nor count.
                if (result.has("errors") || result.has("error")) {
                    nbPhotosErreur++;
                }else if(result.has("codeRetour"))
                {
                    if (result.optInt("codeRetour") == 0)
                        fichierPhotoEnCours.delete();
                    if (result.optInt("codeRetour") == 100){
                        nbPhotosErreur++;
                    }
                }
                afficheNbPhotosTransfert();
                // Moves to the next photo only while the current index is below the last one, so
                // the final reply ends the loop.
                if (progressionPhoto < listOfPhotosFiles.length-1) {
                    progressionPhoto++;
                    sendPhoto();
                }
            }
        }

    }

}

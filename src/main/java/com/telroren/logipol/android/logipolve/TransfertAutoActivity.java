/*
 * Uploads the MIF files stored on the device, then the pending photos, through WsConcentrateur,
 * and shows the progress on screen. The chain starts in onCreate with a terminal authentication.
 * Its answer, like every later answer, arrives in onResultWS, which branches on the step constant
 * set with setCallback just before each request. Files are sent one at a time: each MIF or photo
 * result updates shared counters and the display, then requests the next file, so sendMif and
 * sendPhoto move through the index fields. Files the server accepts are deleted, and the end of
 * the run calls finTransmition and opens NouvelleSaisieActivity.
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
import com.telroren.logipol.android.logipolve.util.Connectivity;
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

/**
 * One transfer run per instance: the counters below are never reset, so a retry restarts the
 * activity instead of reusing it.
 */
public class TransfertAutoActivity extends BaseActivityLVe {
    private static final String TAG = "LOGIPOLVE_TRANSF_AUTO";

    private ProgressBar progressBarTransfert;
    private ProgressBar progressBarIndetermine;

    private TextView txtTransfert;

    private Button btnAnnuleTransfert, btnReessayer;

    /**
     * Source directories: signed MIF files (.P7M), their JSON descriptions sharing the same base
     * name, and photo files read as JSON.
     */
    final File mifsDir = new File(Constants.DIR_MIFS);
    final File jsonDir = new File(Constants.DIR_JSON);
    final File photosDir = new File(Constants.DIR_PHOTOS);

    /**
     * progression and progressionPhoto are indexes of the file being sent. progressStatus and
     * progressStatusPhoto count the results shown, and they drive the end-of-stage tests.
     */
    private int progressStatus = 0, progressStatusPhoto = 0, progression = 0, progressionPhoto = 0;
    /**
     * nbMifsTransfert is the number of files in the MIF directory, while sendMif walks the JSON
     * directory. The MIF stage ends when progressStatus reaches that number or an error has been
     * counted.
     */
    private int nbMifsTransfert, nbPhotosTransfert, nbMifsErreur = 0, nbPhotosErreur = 0;
    String nomMifTransfert;

    private String nomFichierEnCours, nomPhotoEnCours;
    /**
     * Set after each send so the callback knows which file to delete once the server accepts it.
     */
    private File fichierJsonEnCours = null, fichierPhotoEnCours = null;

    /**
     * Listed once when the instance is built and again in onCreate, so the arrays match the
     * directories when the screen is created.
     */
    private File[] listOfMifsFiles = mifsDir.listFiles();
    private File[] listOfJsonFiles = jsonDir.listFiles();
    private File[] listOfPhotosFiles = photosDir.listFiles();

    TransfertAutoActivityCallbackInterne callback = new TransfertAutoActivityCallbackInterne();
    /**
     * Created with STEP_AUTH_TERMINAL, the step under which onResultWS handles the authTerminal
     * answer. Later requests switch the step with setCallback.
     */
    WsConcentrateur ws = new WsConcentrateur(this, callback, TransfertAutoActivityCallbackInterne.STEP_AUTH_TERMINAL, Constants.CODE_CLIENT);

    /**
     * Cycle de vie de l'activité
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfert_auto);

        progressBarTransfert = findViewById(R.id.progressbar_transfert);
        txtTransfert = findViewById(R.id.txt_progression_transfert);
        progressBarIndetermine = findViewById(R.id.progressbar_transfert_indertemine);
        btnAnnuleTransfert = findViewById(R.id.btn_annule_transfert);
        btnReessayer = findViewById(R.id.btn_reessayer);

        //On récupère le nom du fichier MIF qui a été transféré si le transfert décidé par l'utilisateur (bouton "Transférer") en vue d'un éventuel
        //redémarrage de l'activité lorsque l'utilisateur appuie sur le bouton "Réessayer" suite à une erreur lors du transfert
        nomMifTransfert = getIntent().getStringExtra("nomMif");
        BlockData.bSaisieEnCours = false;
        listOfJsonFiles = jsonDir.listFiles();
        listOfMifsFiles = mifsDir.listFiles();
        listOfPhotosFiles = photosDir.listFiles();

        // The progress bar counts MIF files first. It is switched to the photo count only when the
        // photo stage starts.
        nbMifsTransfert = listOfMifsFiles.length;
        nbPhotosTransfert = listOfPhotosFiles.length;

        progressBarTransfert.setMax(nbMifsTransfert);
        txtTransfert.setText("Transfert des infractions : " + progressStatus + "/" + progressBarTransfert.getMax());

        // Only request made here. sendMif is started from onResultWS once authentication succeeds,
        // because the MIF requests pass the connection id that the answer returns.
        ws.authTerminal(Constants.IMEI, Constants.CODE_CLIENT);

        btnReessayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting with the same intent reruns authentication and lists the directories
                // again. Accepted files were deleted, so only the remaining ones are sent again.
                Intent i = getIntent();
                i.putExtra("nomMif", nomMifTransfert);
                finish();
                startActivity(i);
            }
        });

        btnAnnuleTransfert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the transfer with mifTransfere set to false.
                Intent i = new Intent(TransfertAutoActivity.this, NouvelleSaisieActivity.class);
                i.putExtra("mifEnregistre", true);
                i.putExtra("mifTransfere", false);
                startActivity(i);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // There is no call to super, so back never leaves this screen. The message only depends on
        // whether the MIF count has been reached.
        if (progressStatus == nbMifsTransfert) {
            PveToolkit.afficheTopSnackbar(TransfertAutoActivity.this, "Veuillez utiliser l'un des boutons", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
        } else {
            PveToolkit.afficheTopSnackbar(TransfertAutoActivity.this, "Veuillez patienter jusqu'à la fin du transfert", Snackbar.LENGTH_LONG, R.color.colorPrimaryDark);
        }
    }

    /**
     * Boucle sur l'ensemble des fichiers JSON. Le premier fichier récupéré est envoyé, l'utilisateur doit attendre que les fichiers soient tous envoyés (ou qu'une erreur soit retournée)
     */
    private void sendMif() {
        // progression indexes listOfJsonFiles. The else branch handles an index past the end.
        if ((listOfJsonFiles.length > progression) && (listOfJsonFiles[progression] != null)) {
            nomFichierEnCours = listOfJsonFiles[progression].getName().replace(".json", "");
            try {
                JSONObject json = FileUtil.deserializeJSON(listOfJsonFiles[progression]);
                JSONObject mifJson = json.getJSONObject("mifJson");
                // The signed MIF is read from the P7M file with the JSON's base name and sent as
                // one Base64 line (NO_WRAP), along with the mifJson object and the optional photos
                // array.
                String mifBase64 = Base64.encodeToString(FileUtil.getBytes(new File(mifsDir + "/" + nomFichierEnCours + ".P7M")), Base64.NO_WRAP);
                String mifName = nomFichierEnCours + ".P7M";
                JSONArray arrayPhotos = json.optJSONArray("photos");
                ws.setCallback(callback, TransfertAutoActivityCallbackInterne.STEP_TRANSFERT_MIF);
                ws.putMif(Constants.IMEI, Constants.CODE_CLIENT, "toto", Constants.ID_CONNEXION_CONCENTRATEUR, mifBase64, mifName, mifJson, arrayPhotos);
                fichierJsonEnCours = listOfJsonFiles[progression];
            } catch (JSONException | IOException e) {
                // A file that cannot be read or sent is skipped without counting an error. If its
                // signed P7M is gone, the orphan JSON is removed too. Otherwise its P7M is one of
                // the MIFs counted, so it counts as processed; when it is the last file, the
                // recursive call falls into the else branch, which counts it.
                e.printStackTrace();
                //Si le fichier MIF signé n'existe pas, le fichier JSON correspondant est supprimé, puis on passe au fichier suivant
                if (!new File(mifsDir + "/" + nomFichierEnCours + ".P7M").exists()) {
                    File fichierJSON = new File(jsonDir + "/" + nomFichierEnCours + ".json");
                    Log.d(TAG, "sendMif: " + fichierJSON);
                    if (fichierJSON.exists()) {
                        fichierJSON.delete();
                    }
                } else if (progression < listOfJsonFiles.length - 1) {
                    afficheNbTransfert();
                }
                progression++;
                sendMif();
            }
        } else {
            // An index past the end still counts one result. With an empty JSON list, this is the
            // only MIF-stage update made.
            afficheNbTransfert();
            if (progression < listOfJsonFiles.length - 1) {
                progression++;
                sendMif();
            }
        }
    }

    /**
     * Sends the photo at progressionPhoto; its result comes back in onResultWS under
     * STEP_TRANSFERT_PHOTO, which sends the next one. It expects a valid index: every caller
     * checks progressionPhoto against the photo count first.
     */
    private void sendPhoto() {
        nomPhotoEnCours = listOfPhotosFiles[progressionPhoto].getName();
        Log.d(TAG, "sendPhotos: " + nomPhotoEnCours);
        try {
            JSONObject json = FileUtil.deserializeJSON(listOfPhotosFiles[progressionPhoto]);
            ws.setCallback(callback, TransfertAutoActivityCallbackInterne.STEP_TRANSFERT_PHOTO);
            ws.putPhoto(Constants.IMEI, Constants.CODE_CLIENT, "toto", Constants.ID_CONNEXION_CONCENTRATEUR, json);
            fichierPhotoEnCours = listOfPhotosFiles[progressionPhoto];
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            progressionPhoto++;
            // A photo that fails to read still advances the photo counter, so the end of the
            // transfer can be detected.
            afficheNbPhotosTransfert();
            if (progressionPhoto < nbPhotosTransfert) {
                sendPhoto();
            }
        }
    }

    /**
     * Counts one MIF result and refreshes the text. Example with 3 MIFs: a first success shows
     * "1/3". If the second then fails, progressStatus is 2 and nbMifsErreur is 1, so the text
     * becomes "2/3" plus "1 erreur". The error branch below then replaces it and shows both
     * buttons.
     */
    private void afficheNbTransfert() {
        progressStatus++;
        String plural = "";
        if (nbMifsErreur > 1) {
            plural = "s";
        }
        progressBarTransfert.setProgress(progressStatus);
        txtTransfert.setText(progressStatus + "/" + progressBarTransfert.getMax());
        if (nbMifsErreur > 0) {
            txtTransfert.setText(progressStatus + "/" + progressBarTransfert.getMax() + "\n" + nbMifsErreur + " erreur" + plural);
        }

        // Reached when every MIF has been counted, or as soon as any error has been counted.
        if ((progressStatus == nbMifsTransfert) || (nbMifsErreur > 0)) {
            progressBarIndetermine.setVisibility(View.GONE);
            // The success line is appended first. In the error branch, the whole text is then
            // overwritten.
            txtTransfert.setText(txtTransfert.getText() + "\nTransfert réussi");
            if (nbMifsErreur > 0) {
                btnReessayer.setVisibility(View.VISIBLE);
                btnAnnuleTransfert.setVisibility(View.VISIBLE);
                txtTransfert.setText("Une erreur s'est produite lors du transfert");
            } else if ((nbPhotosTransfert > 0) && Connectivity.isConnectedFast(TransfertAutoActivity.this)) {
                // The same bar is reused for photos, with the photo count as its new maximum.
                progressBarTransfert.setMax(listOfPhotosFiles.length);
                txtTransfert.setText("Transfert des photos : " + progressStatusPhoto + "/" + progressBarTransfert.getMax());
                sendPhoto();
            } else {
                // finTransmition is requested and NouvelleSaisieActivity is started at once,
                // without waiting for the answer.
                ws.setCallback(callback, TransfertAutoActivityCallbackInterne.STEP_FIN_TRANSMITION);
                ws.finTransmition(Constants.IMEI, Constants.CODE_CLIENT, "toto", Constants.ID_CONNEXION_CONCENTRATEUR);
                Intent i = new Intent(TransfertAutoActivity.this, NouvelleSaisieActivity.class);
                i.putExtra("mifEnregistre", true);
                i.putExtra("mifTransfere", true);
                startActivity(i);
            }
        }
    }

    /**
     * Counts one photo result. Once any photo error exists, the retry button is hidden and the
     * cancel button is rebound to close the transmission and leave with mifTransfere true. The
     * photo stage is only reached when no MIF error was counted.
     */
    private void afficheNbPhotosTransfert() {
        progressStatusPhoto++;
        String plural = "";
        if (nbPhotosErreur > 1) {
            plural = "s";
        }

        progressBarTransfert.setProgress(progressStatusPhoto);
        txtTransfert.setText("Transfert des photos : " + progressStatusPhoto + "/" + progressBarTransfert.getMax());
        if (nbPhotosErreur > 0) {
            txtTransfert.setText("Transfert des photos : " + progressStatusPhoto + "/" + progressBarTransfert.getMax() + "\n" + nbPhotosErreur + " erreur" + plural);
            btnReessayer.setVisibility(View.GONE);
            btnAnnuleTransfert.setVisibility(View.VISIBLE);
            btnAnnuleTransfert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ws.setCallback(callback, TransfertAutoActivityCallbackInterne.STEP_FIN_TRANSMITION);
                    ws.finTransmition(Constants.IMEI, Constants.CODE_CLIENT, "toto", Constants.ID_CONNEXION_CONCENTRATEUR);
                    Intent i = new Intent(TransfertAutoActivity.this, NouvelleSaisieActivity.class);
                    i.putExtra("mifEnregistre", true);
                    i.putExtra("mifTransfere", true);
                    startActivity(i);
                }
            });
        }

        // End of the photo stage. For example, with 2 photos the second result brings
        // progressStatusPhoto to 2, which triggers finTransmition and the next screen. Photo
        // errors only change the final text and the cancel button.
        if (progressStatusPhoto == listOfPhotosFiles.length) {
            ws.setCallback(callback, TransfertAutoActivityCallbackInterne.STEP_FIN_TRANSMITION);
            ws.finTransmition(Constants.IMEI, Constants.CODE_CLIENT, "toto", Constants.ID_CONNEXION_CONCENTRATEUR);
            progressBarIndetermine.setVisibility(View.GONE);
            txtTransfert.setText(txtTransfert.getText() + "\nTransfert des photos réussi");
            Intent i = new Intent(TransfertAutoActivity.this, NouvelleSaisieActivity.class);
            i.putExtra("mifEnregistre", true);
            i.putExtra("mifTransfere", true);
            startActivity(i);

            if (nbPhotosErreur > 0) {
                btnReessayer.setVisibility(View.GONE);
                btnAnnuleTransfert.setVisibility(View.VISIBLE);
                btnAnnuleTransfert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(TransfertAutoActivity.this, NouvelleSaisieActivity.class);
                        i.putExtra("mifEnregistre", true);
                        i.putExtra("mifTransfere", true);
                        startActivity(i);
                    }
                });
                txtTransfert.setText("Transfert des photos terminé, " + nbPhotosErreur + " erreur" + plural);
            }
        }
    }

    /**
     * Gère le callback du WS
     */
    private class TransfertAutoActivityCallbackInterne implements WSCallback {
        /**
         * Step values given with each request and tested in onResultWS.
         */
        private static final int STEP_AUTH_TERMINAL = 1,
                STEP_TRANSFERT_MIF = 2,
                STEP_FIN_TRANSMITION = 3,
                STEP_TRANSFERT_PHOTO = 4;

        /**
         * Si un MIF a bien été envoyé, le fichier est supprimé et l'envoi du fichier suivant est demandé
         * Si un champ "errors" ou "error" est trouvé, l'erreur est comptabilisée
         */
        @Override
        public void onResultWS(int step, JSONObject response) {
            try {
                // toString(3) indents the JSON by three spaces for the log.
                Log.d(TAG, "onResultWS: " + response.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (step == STEP_AUTH_TERMINAL) {
                // optInt returns 0 when codeRetour is missing, so an answer with neither that
                // field nor an error field counts as success.
                if ((response.has("error")) || (response.has("errors")) || (response.optInt("codeRetour") != 0)) {
                    // codeRetour 100 in the first entry of errors is reported as an authentication
                    // or client code problem, with the terminal details. Any other failure leaves
                    // with a toast and no mifTransfere extra.
                    if ((response.has("errors")) && (response.optJSONArray("errors").optJSONObject(0).optInt("codeRetour") == 100)) {
                        PveToolkit.erreurCodeClient("Erreur d'authentification", "Le terminal n'est pas initialisé au CNT ou le code client est incorrect.\n" + "Code client : " + Constants.CODE_CLIENT + "\nIMEI : " + Constants.IMEI + "\nNuméro de série : " + Constants.CODE_CLIENT + Constants.ID_TERM_CNT + "\nID Page : " + Constants.ID_PAGE_CNT + "\nNom du terminal : " + Constants.TERMINAL_NOM_LOGIPOL, TransfertAutoActivity.this);
                    } else {
                        Toast.makeText(TransfertAutoActivity.this, "Une erreur est survenue, transfert automatique impossible", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(TransfertAutoActivity.this, NouvelleSaisieActivity.class);
                        intent.putExtra("mifEnregistre", true);
                        startActivity(intent);
                    }
                } else {
                    Log.d(TAG, "onResultWS: " + response.optString("dateDerniereConnexion"));
                    Log.d(TAG, "onResultWS: " + Constants.DERNIERE_CONNEXION);
                    // The returned date, connection id, page and serial number are stored and
                    // saved before sendMif, because putMif passes
                    // Constants.ID_CONNEXION_CONCENTRATEUR.
                    Constants.DERNIERE_TRANSMISSION = DateUtil.toDate(response.optString("dateDerniereTransmitionMIF"));
                    Constants.ID_CONNEXION_CONCENTRATEUR = response.optString("connexionId");
                    Constants.ID_PAGE_CNT = response.optString("page");
                    Constants.ID_TERM_CNT = response.optString("numeroSerie");
                    Constants.savePreferences();
                    sendMif();
                }
            } else if (step == STEP_TRANSFERT_MIF) {
                // A MIF the server reports as already existing is deleted locally without counting
                // an error.
                if ((response.has("errors")) && (response.optJSONArray("errors").optJSONObject(0).optString("message").equals("Le MIF existe déja."))) {
                    fichierJsonEnCours.delete();
                    File fichierMif = new File(mifsDir + "/" + nomFichierEnCours + ".P7M");
                    fichierMif.delete();
                } else if ((response.has("errors")) || (response.has("error"))) {
                    nbMifsErreur++;
                } else {
                    // An answer with neither an error field nor codeRetour deletes nothing and
                    // counts no error, yet it still counts as one result below.
                    if (response.has("codeRetour")) {
                        if (response.optInt("codeRetour") == 0) {
                            fichierJsonEnCours.delete();
                            File fichierMif = new File(mifsDir + "/" + nomFichierEnCours + ".P7M");
                            fichierMif.delete();
                        } else if (response.optInt("codeRetour") == 100) {
                            nbMifsErreur++;
                        } else if (response.optInt("codeRetour") == 101) {
                            nbMifsErreur++;
                            // progression has not moved since the send, so this is the same file
                            // as fichierJsonEnCours.
                            listOfJsonFiles[progression].delete();
                            File fichierMif = new File(mifsDir + "/" + nomFichierEnCours + ".P7M");
                            fichierMif.delete();
                            PveToolkit.afficheTopSnackbar(TransfertAutoActivity.this, "Le fichier transféré contient un virus", Snackbar.LENGTH_LONG, R.color.rouge);
                        } else {
                            nbMifsErreur++;
                        }
                    }
                }
                // Every answer counts as one result, whatever its outcome, and then the next file
                // is requested.
                afficheNbTransfert();

                // The last index is length - 1, so progression never moves past the end here.
                if (progression < listOfJsonFiles.length - 1) {
                    progression++;
                    sendMif();
                }
            } else if (step == STEP_TRANSFERT_PHOTO) {
                // Photo errors are counted. On codeRetour 0 the photo file is deleted; other codes
                // keep it.
                if ((response.has("errors")) || (response.has("error"))) {
                    nbPhotosErreur++;
                } else {
                    if (response.has("codeRetour")) {
                        if (response.optInt("codeRetour") == 0) {
                            fichierPhotoEnCours.delete();
                        }
                        if (response.optInt("codeRetour") == 100) {
                            nbPhotosErreur++;
                        }
                    }
                }

                afficheNbPhotosTransfert();

                // progressionPhoto advances only after the result is counted, whereas the
                // read-failure path in sendPhoto advances it first.
                if (progressionPhoto < listOfPhotosFiles.length - 1) {
                    progressionPhoto++;
                    sendPhoto();
                }
            }
        }
    }
}

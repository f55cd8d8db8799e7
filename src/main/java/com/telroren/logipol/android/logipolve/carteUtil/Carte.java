/*
 * Connects the app to a smart card through the SCM reader library, takes the agent through PIN
 * entry, loads the card's certificates and key, and reports card arrival or removal to registered
 * CarteListener objects. A lazily built singleton creates the library environment, and a
 * background task then connects to any card already present and registers a reader listener for
 * later events. Each connection ends in waitForPin or, when a PIN was validated earlier, goes
 * straight to processToken. processToken logs in, fills the static certificate and key fields,
 * matches the card's serial attribute against Constants.listeAgents and checks certificate and
 * licence dates before notifying listeners. Card state lives in token and pinCode, UI work is
 * posted to the main looper, and one shared alertDialog field holds whichever modal dialog was
 * created last.
 */
package com.telroren.logipol.android.logipolve.carteUtil;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.logipolve.BlockData;
import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.traitement.LVeManager;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.google.android.material.snackbar.Snackbar;
import com.fenlelia.scmapi.Certificate;
import com.fenlelia.scmapi.Pin;
import com.fenlelia.scmapi.PrivateKey;
import com.fenlelia.scmapi.Reader;
import com.fenlelia.scmapi.ReaderEvents;
import com.fenlelia.scmapi.SCMEnvironment;
import com.fenlelia.scmapi.SCMException;
import com.fenlelia.scmapi.Token;
import com.fenlelia.scmapi.TokenObject;
import com.fenlelia.scmapiembed.SCMEnvironmentEmbed;
import com.fenlelia.scmapiembed.SCMHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds one card session for the whole app; every dialog is built on the activity that LVeManager
 * reports as current, not necessarily the one passed to getInstance.
 */
public class Carte {

    private static final String TAG = "LOGIPOL_PVE_CARTE";

    /**
     * Stays null when the constructor could not create the environment; demandeCarte checks for
     * that and shows the environment error dialog instead of a card request.
     */
    private SCMEnvironment env;
    /**
     * Listeners are kept in registration order and told in that order; ajoutListener refuses
     * duplicates by equals.
     */
    private ArrayList<CarteListener> lListeners = new ArrayList<>();
    /**
     * Shared by the PIN, change-PIN, PUK, licence, expiry and agent dialogs; each new dialog
     * replaces the reference, so a later dismiss only reaches the most recent one.
     */
    private AlertDialog alertDialog;
    /**
     * Kept apart from alertDialog so the card request can be closed by fermeDemandeCarte and
     * tested by dialogueDemandeCarte without touching other dialogs.
     */
    private AlertDialog alertDialogDemandeCarte;
    /**
     * Static and overwritten by every getInstance call; it is used for the application context,
     * the main looper and the toast on card loss.
     */
    public static AppCompatActivity activity;
    /**
     * "" means no pin has been validated yet. It is set after a successful login in dialoguePin
     * and takes the new code after a successful PIN change.
     */
    private String pinCode = "";
    /**
     * Null whenever no card is connected; the reader callbacks set it, forceRetireCarte and card
     * loss in onReaderAdded clear it, and the change-PIN, PUK and PIN dialogs test it to tell a
     * disconnected card apart.
     */
    private Token token;
    /**
     * Bound to the main looper of the first activity, so runOnUiThread can post from reader
     * callbacks and from the background task.
     */
    private Handler handler;

    /**
     * Set by processToken, which first clears them, and read by the keep-alive; forceRetireCarte
     * does not clear these.
     */
    public static Certificate certificatSignature;          // Certificat de signature
    public static Certificate certificatAuthentification;   // Certificat d'authentification
    /**
     * Private key whose CkId matches the signature certificate chosen by processToken; null when
     * no key matches.
     */
    public static PrivateKey privateKey;

    /**
     * Created by launchKeepAlive and cleared of callbacks by stopKeepAlive.
     */
    private Handler handlerKeepAlive;

    /**
     * Runs once, inside CarteHolder's initializer, after getInstance has already stored the
     * activity that the handler needs.
     */
    private Carte() {

        // Decides in the finally block whether the token lookup may start; it is false only after
        // the environment constructor threw.
        boolean bEnvironnementCree = true;

        try {
            // The fields getTokenTask and waitTokenListener are initialized before this body runs,
            // so both exist when the finally block starts the task.
            handler = new Handler(activity.getMainLooper());

            // Turns off StrictMode detection on the thread that builds the singleton, so card I/O
            // later done on it is not flagged as disk or network work.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // On crée l'environnement de la librairie Fenlelia
            env = new SCMEnvironmentEmbed();

        } catch (SCMException e) {
            bEnvironnementCree = false;
            e.printStackTrace();
            // Shown instead of starting the token task; env stays null, so demandeCarte will show
            // this dialog again.
            dialogueErreurEnvironnement();
        } finally {
            // An AsyncTask can be executed only once, which matches this constructor running a
            // single time per process.
            if (bEnvironnementCree) {
                // Récupération du token s'il existe déjà
                getTokenTask.execute();
            }
        }
    }

    // Singleton
    public static Carte getInstance(AppCompatActivity act) {
        // Must be assigned before CarteHolder is first touched, because the constructor reads this
        // field to build the handler.
        activity = act;
        return CarteHolder.instance;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance and its card
     * environment are created lazily and only once by the JVM's class initialization.
     */
    private static class CarteHolder {
        private final static Carte instance = new Carte();
    }

    /**
     * Calling it twice with the same listener leaves one entry, so the listener is told once per
     * event.
     */
    public void ajoutListener(CarteListener listener) {
        if (!lListeners.contains(listener)) {
            lListeners.add(listener);
        }
    }

    public void supprimeListener(CarteListener listener) {
        lListeners.remove(listener);
    }

    /**
     * With the environment available, a prompt is shown only while Constants.AGENT_CONNECTE is
     * false; a connected agent gets nothing.
     */
    public void demandeCarte() {
        if (env == null) {
            dialogueErreurEnvironnement();
        } else {
            if (!Constants.AGENT_CONNECTE) {
                // On attend la carte en ouvrant la popup qui va bien, non annulable
                dialogueDemandeCarte();
            }
        }
    }

    /**
     * Called from reader callbacks once a card is detected, so the "present your card" prompt
     * closes before the PIN dialog appears.
     */
    private void fermeDemandeCarte() {
        if (alertDialogDemandeCarte != null) {
            if (alertDialogDemandeCarte.isShowing()) {
                alertDialogDemandeCarte.dismiss();
            }
        }
    }

    private void notificationCarteRetiree() {
        // Reader callbacks and the signing task call this from their own threads, and listeners
        // touch their views: they are told on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CarteListener l : lListeners) {
                    l.carteRetiree(Carte.this);
                }
            }
        });
    }

    /**
     * Sets the connected flag before telling listeners so any of them reading
     * Constants.AGENT_CONNECTE sees true; unlike the removal path, listeners are called on the
     * current thread, which is the UI thread when processToken runs from a posted task or a dialog
     * click.
     */
    private void notificationCarteRevenue() {
        Constants.AGENT_CONNECTE = true;

        for (CarteListener l : lListeners) {
            l.carteRevenue(this);
        }
    }

    /**
     * Re-establishes the NFC link and replays the remembered pinCode on the current token; any
     * case that cannot confirm the PIN ends with forceRetireCarte, and nothing happens without a
     * token.
     */
    public void reconnecteNFC() {
        SCMHelper.reconnectNfc();

        if (token != null) {
            // getPin returns null when getCertificat found no usable certificate, which also sends
            // the card back to the removed state.
            Pin pin = getPin(token, getCertificat(token));

            if (pin != null) {
                // An empty pinCode means no PIN was ever validated for this session, so there is
                // nothing to replay and the card is dropped instead.
                if (!pinCode.equals("")) {
                    Log.d(TAG, "reconnecteNFC: on valide le pin");

                    // forceValidePin logs in again even if the card reports the PIN as validated,
                    // so a wrong remembered code is caught here.
                    boolean ok = forceValidePin(pin, pinCode);

                    Log.d(TAG, "reconnecteNFC: Pin ok ? " + ok);

                    if (!ok) {
                        // Le pin est invalide, on force la déconnection
                        forceRetireCarte();
                        Log.d(TAG, "reconnecteNFC: pin invalide");
                    }
                } else {
                    // No remembered PIN: the agent must present the card again and type the code.
                    forceRetireCarte();
                }
            } else {
                forceRetireCarte();
            }
        }
    }

    /**
     * Puts the session back in the "no card" state: flag cleared, listeners told on the UI thread,
     * card request shown and the token dropped.
     */
    public void forceRetireCarte() {
        Constants.AGENT_CONNECTE = false;

        // Posted to the UI thread, so listeners run after this method returns and see token
        // already null.
        notificationCarteRetiree();

        // Does nothing when the request dialog is already on screen, so repeated removals do not
        // stack prompts.
        dialogueDemandeCarte();

        token = null;
    }

    /**
     * La carte est insérée dans le lecteur, il reste à vérifier le code PIN de la carte ici
     */
    private void waitForPin() {
        // The dismiss is skipped when the activity is finishing or destroyed, since its window can
        // no longer host the dialog.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        // The PIN dialog goes to LVeManager's current activity rather than the stored static
        // activity, which may be stale.
        AppCompatActivity appCompatActivity = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();

        dialoguePin(appCompatActivity);
    }

    /**
     * Builds a three-field dialog (old code, new code, confirmation) and changes the PIN on the
     * card when all checks pass; it works only with a connected token and leaves the dialog open
     * on any error.
     */
    public void dialogueChangePin(final AppCompatActivity activity) {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        // The parameter shadows the static activity field, so the dialog and its snackbars use the
        // caller's activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Changement du code d'accès à la carte");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText etAncienCode=new EditText(activity);
        etAncienCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etAncienCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etAncienCode.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The four-character cap, with the length test in the click handler, makes every accepted
        // code exactly four digits.
        etAncienCode.setFilters( new InputFilter[] {new InputFilter.LengthFilter(4)} );
        etAncienCode.setHint("Ancien code");
        layout.addView(etAncienCode);

        final EditText etNouveauCode=new EditText(activity);
        etNouveauCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etNouveauCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etNouveauCode.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        etNouveauCode.setFilters( new InputFilter[] {new InputFilter.LengthFilter(4)} );
        etNouveauCode.setHint("Nouveau code");
        layout.addView(etNouveauCode);

        final EditText etConfirmation=new EditText(activity);
        etConfirmation.setInputType(InputType.TYPE_CLASS_NUMBER);
        etConfirmation.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etConfirmation.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        etConfirmation.setFilters( new InputFilter[] {new InputFilter.LengthFilter(4)} );
        etConfirmation.setHint("Confirmation du nouveau code");
        layout.addView(etConfirmation);

        builder.setView(layout);
        builder.setCancelable(false);

        // The empty listener only makes the builder create the button; the real handler is
        // attached after show(), because a builder-level listener would close the dialog even when
        // validation fails.
        builder.setPositiveButton("Valider",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Stored in the shared field so the editor-action listeners below can reach the positive
        // button through it.
        alertDialog = builder.create();

        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        etAncienCode.requestFocus();

        alertDialog.show();

        // getButton and findViewById return views only after show() has laid the dialog out, which
        // is why the rest of the setup follows show().
        final TextView message = alertDialog.findViewById(android.R.id.message);
        message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        message.setGravity(Gravity.CENTER_HORIZONTAL);

        // Passage au champ suivant à la validation du clavier
        etAncienCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                etNouveauCode.requestFocus();

                return false;
            }
        });

        etNouveauCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                etConfirmation.requestFocus();
                return false;
            }
        });

        etConfirmation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's action on the last field triggers the same handler as the Valider
                // button.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

                return false;
            }
        });

        // Read once when the dialog opens; a null token gives a null certificate, so getPin
        // returns null and no blocked message is shown.
        Token token = this.token;

        Pin pin = getPin(token, getCertificat(token));

        if (pin != null) {
            Log.d(TAG, "dialoguePin: Avant entrer code pin : " + pin.getRemainingTries());
        }

        // Zero remaining tries means the card is blocked: all three fields are disabled and the
        // message tells the agent to contact support.
        if (pin != null && pin.getRemainingTries() == 0) {
            // Carte bloquée, on ne peut pas valider le code pin
            message.setText("Carte bloquée, veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce");
            etAncienCode.setError("Carte bloquée, veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce");
            etAncienCode.setEnabled(false);
            etNouveauCode.setEnabled(false);
            etConfirmation.setEnabled(false);
        } else {
            message.setText("Veuillez renseigner le code d'accès à la carte");

            etAncienCode.setError(null);
            etAncienCode.setEnabled(true);
            etNouveauCode.setEnabled(true);
            etConfirmation.setEnabled(true);
        }

        // Replaces the builder's listener on the shown button, so the dialog stays open unless
        // this handler dismisses it.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valide = true;

                // Checks run in order and stop at the first failure: old code, new code and
                // confirmation must each be four characters after trimming, then new must differ
                // from old and equal the confirmation. Example: old "1234", new "1234",
                // confirmation "1234" fails the fourth check.
                if (etAncienCode.getText().toString().trim().equals("") || etAncienCode.getText().toString().trim().length() < 4) {
                    // input is empty
                    etAncienCode.setError("Le code pin doit être composé de 4 chiffres");
                    etAncienCode.requestFocus();
                    valide = false;

                } else if (etNouveauCode.getText().toString().trim().equals("") || etNouveauCode.getText().toString().trim().length() < 4) {
                    // input is empty
                    etNouveauCode.setError("Le code pin doit être composé de 4 chiffres");
                    etNouveauCode.requestFocus();
                    valide = false;

                } else if (etConfirmation.getText().toString().trim().equals("") || etConfirmation.getText().toString().trim().length() < 4) {
                    // input is empty
                    etConfirmation.setError("Le code pin doit être composé de 4 chiffres");
                    etConfirmation.requestFocus();
                    valide = false;

                } else if (etNouveauCode.getText().toString().trim().equals(etAncienCode.getText().toString().trim())) {
                    // Nouveau code identique à l'ancien
                    etNouveauCode.setError("Le nouveau code est le même que l'ancien");
                    etNouveauCode.requestFocus();
                    valide = false;

                } else if (!etNouveauCode.getText().toString().trim().equals(etConfirmation.getText().toString().trim())) {
                    // Confirmation du nouveau code invalide
                    etConfirmation.setError("La confirmation ne correspond pas au code entré");
                    etConfirmation.requestFocus();
                    valide = false;
                }

                // Only the events are logged, never the codes typed.
                if (valide) {
                    Log.d(TAG, "Ancien code pin entré");
                    Log.d(TAG, "Nouveau code pin entré");

                    // The token is read again at click time because the card may have been removed
                    // while the dialog was open.
                    if (Carte.this.token != null) {
                        Pin pin = getPin(Carte.this.token, getCertificat(Carte.this.token));

                        // A positive remaining-try count is required before any login attempt, so
                        // a blocked card is never sent another attempt from here.
                        if (pin != null && pin.getRemainingTries() > 0) {
                            // The old code is checked with a fresh login before the change is
                            // attempted; an error from the login is reported as a wrong code.
                            boolean ok = forceValidePin(pin, etAncienCode.getText().toString());
                            // Read after the failed login, so the count shown is what the card
                            // reports after that attempt, for example 2 after a miss that began
                            // with 3.
                            int essaisPossibles = pin.getRemainingTries();

                            if (ok) {
                                // Code pin modifié avec succès
                                boolean pinModifie = changePin(pin, etAncienCode.getText().toString().trim(), etNouveauCode.getText().toString().trim());

                                // changePin returns false when the card raises an SCMException;
                                // the dialog stays open with a generic error.
                                if (pinModifie) {
                                    // The remembered code is updated only when a session PIN
                                    // already exists, so reconnecteNFC and later reconnections
                                    // replay the new code rather than the old one.
                                    if (!pinCode.equals("")) {
                                        pinCode = etNouveauCode.getText().toString().trim();
                                    }
                                    alertDialog.dismiss();
                                    // Affichage d'une notification "Code d'accès à la carte modifié avec succès"
                                    PveToolkit.afficheTopSnackbar(activity, "Code d'accès à la carte modifié avec succès", Snackbar.LENGTH_LONG, R.color.colorPrimaryDark);
                                } else {
                                    // Impossible de modifier le code pin
                                    etNouveauCode.setError("Une erreur s'est produite");
                                    etNouveauCode.requestFocus();
                                }

                            } else {
                                // Le pin est invalide
                                if (essaisPossibles > 0) {
                                    // Example: with 2 tries left the field shows "Code pin
                                    // incorrect, 2 essais restants"; at 0 the blocked branch below
                                    // disables the old-code field instead.
                                    etAncienCode.setError("Code pin incorrect, " + essaisPossibles + " essais restants");
                                    etAncienCode.requestFocus();
                                } else {
                                    // carte bloquée, on ne peut pas valider le code pin
                                    message.setText("Carte bloquée, veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce");
                                    etAncienCode.setError("Carte bloquée, veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce");
                                    etAncienCode.setEnabled(false);
                                }
                            }
                        } else if (pin != null && pin.getRemainingTries() == 0) {
                            // carte bloquée, on ne peut pas valider le code pin
                            message.setText("Carte bloquée, veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce");
                            etAncienCode.setError("Carte bloquée, veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce");
                            etAncienCode.setEnabled(false);
                        } else {
                            // Reached when the card exposes no usable certificate, so no PIN could
                            // be found.
                            etAncienCode.setError("Carte invalide");
                        }
                    } else {
                        // No token at click time: the dialog closes, a snackbar says the card is
                        // disconnected and the card request flow starts again.
                        alertDialog.dismiss();
                        // Affichage d'une notification "Carte déconnectée"
                        PveToolkit.afficheTopSnackbar(activity, "Carte déconnectée", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);

                        demandeCarte();
                    }
                }
            }
        });
    }

    /**
     * Resets the PIN with the PUK: the PUK unlocks the card as security officer and initPin then
     * writes the new code; like the change dialog it needs a connected token and stays open on
     * errors.
     */
    public void dialoguePuk(final AppCompatActivity activity) {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Réinitialisation du code d'accès");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText etPuk=new EditText(activity);
        etPuk.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPuk.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etPuk.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The PUK field takes at most eight characters and the click check requires at least
        // eight, so only eight-digit codes pass.
        etPuk.setFilters( new InputFilter[] {new InputFilter.LengthFilter(8)} );
        etPuk.setHint("Code PUK");
        layout.addView(etPuk);

        final EditText etNouveauCodePin=new EditText(activity);
        etNouveauCodePin.setInputType(InputType.TYPE_CLASS_NUMBER);
        etNouveauCodePin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etNouveauCodePin.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The new PIN field allows up to eight characters, while validation only requires at least
        // four.
        etNouveauCodePin.setFilters( new InputFilter[] {new InputFilter.LengthFilter(8)} );
        etNouveauCodePin.setHint("Nouveau code d'accès à la carte");
        layout.addView(etNouveauCodePin);

        builder.setView(layout);
        builder.setCancelable(false);

        // Empty on purpose, as in dialogueChangePin; the handler that can keep the dialog open is
        // set on the button after show().
        builder.setPositiveButton("Valider",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog = builder.create();

        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        etPuk.requestFocus();

        alertDialog.show();

        final TextView message = alertDialog.findViewById(android.R.id.message);
        message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        message.setGravity(Gravity.CENTER_HORIZONTAL);

        // Passage au champ suivant à la validation du clavier
        etPuk.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                etNouveauCodePin.requestFocus();

                return false;
            }
        });

        etNouveauCodePin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

                return false;
            }
        });

        // Validation stops at the first failing field: the PUK must be eight characters after
        // trimming, then the new PIN at least four.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valide = true;

                if (etPuk.getText().toString().trim().equals("") || etPuk.getText().toString().trim().length() < 8) {
                    // input is empty
                    etPuk.setError("Le code PUK est composé de 8 chiffres");
                    etPuk.requestFocus();
                    valide = false;

                } else if (etNouveauCodePin.getText().toString().trim().equals("") || etNouveauCodePin.getText().toString().trim().length() < 4) {
                    // input is empty
                    etNouveauCodePin.setError("Le code PIN doit être composé de 4 chiffres");
                    etNouveauCodePin.requestFocus();
                    valide = false;
                }

                if (valide) {
                    Log.d(TAG, "Code PUK entré");
                    Log.d(TAG, "Code PIN entré");

                    // The token is read at click time; a card removed meanwhile leads to the
                    // disconnected branch below.
                    if (Carte.this.token != null) {
                        getPinPourPuk(Carte.this.token, getCertificat(Carte.this.token));

                        // Unlike the change dialog, no remaining-try count is checked here, since
                        // the PUK path is meant for a blocked PIN.
                        Pin pin = getPin(Carte.this.token, getCertificat(Carte.this.token));

                        if (pin != null) {
                            // The untrimmed PUK text is sent; any SCMException counts as a wrong
                            // PUK.
                            boolean ok = verifiePuk(pin, etPuk.getText().toString());

                            if (ok) {
                                // Code pin initialisé avec succès
                                boolean pinModifie = initPin(pin, etNouveauCodePin.getText().toString().trim());

                                // initPin runs only after loginSO succeeded, and a failure is
                                // shown on the PUK field with a generic message.
                                if (pinModifie) {
                                    alertDialog.dismiss();
                                    // Affichage d'une notification "Code d'accès à la carte modifié avec succès"
                                    PveToolkit.afficheTopSnackbar(activity, "Code d'accès à la carte modifié avec succès", Snackbar.LENGTH_LONG, R.color.colorPrimaryDark);
                                } else {
                                    // Impossible de modifier le code pin
                                    etPuk.setError("Une erreur s'est produite");
                                    etPuk.requestFocus();
                                }

                            } else {
                                // Le PUK est invalide
                                etPuk.setError("Code PUK incorrect");
                                etPuk.requestFocus();
                            }
                        } else {
                            // No certificate, and so no PIN, could be found on the card.
                            etPuk.setError("Carte invalide");
                        }
                    } else {
                        // Same disconnected flow as in the change dialog: close, inform and ask
                        // for the card.
                        alertDialog.dismiss();
                        // Affichage d'une notification "Carte déconnectée"
                        PveToolkit.afficheTopSnackbar(activity, "Carte déconnectée", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);

                        demandeCarte();
                    }
                }
            }
        });
    }

    /**
     * Initialisation du code pin = changement du code pin avec le pin de sécurité
     */
    private boolean initPin(Pin pin, String nouveaupin) {
        // Any SCMException from the card turns into false after its stack trace is printed;
        // success is the absence of an exception.
        boolean ok = true;

        try {
            pin.initPin(nouveaupin);

        } catch (SCMException e) {
            ok = false;
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Vérification du code pin de sécurité
     */
    private boolean verifiePuk(Pin pin, String pinSecurite) {
        // Same convention as initPin: true unless loginSO throws.
        boolean ok = true;

        Log.d(TAG, "verifiePinSecurite: Pin sécurité");

        try {
            // On déverrouille le pin de sécurité
            pin.loginSO(pinSecurite);

        } catch (SCMException e) {
            ok = false;
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Modification du code pin de la carte
     * @param pin Pin à modifier
     * @return True si le changement de code pin s'est bien effectué
     */
    private boolean changePin(Pin pin, String ancienCode, String nouveauCode) {
        // Returns false and prints the trace when the card refuses the change; the caller keeps
        // its dialog open.
        boolean ok = true;
        try {
            pin.change(ancienCode, nouveauCode);

        } catch (SCMException e) {
            ok = false;
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Asks for the four-digit PIN; a correct code is remembered in pinCode and handed to
     * processToken, which loads the card's certificates and identifies the agent.
     */
    private void dialoguePin(final AppCompatActivity activity) {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Veuillez renseigner le code d'accès à la carte");

        final EditText input = new EditText(activity);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        input.setFilters( new InputFilter[] {new InputFilter.LengthFilter(4)} );

        builder.setView(input);
        builder.setCancelable(false);

        // Placeholder listener so the button exists; for a usable card it is replaced after show()
        // by a handler that can keep the dialog open, while for a blocked card no replacement is
        // set and pressing Valider just closes the dialog.
        builder.setPositiveButton("Valider",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // The label is chosen when the dialog is built: "Fermer" when no entry is in progress,
        // otherwise a choice to abandon the entry.
        builder.setNegativeButton(!BlockData.bSaisieEnCours?"Fermer":"Annuler la saisie", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // During an entry, the dialog has already been closed by the button; confirming
                // "Oui" deletes the entry file, resets BlockData and restarts the app, while "Non"
                // only closes the confirmation.
                if (BlockData.bSaisieEnCours) {
                    // on redemande si l'agent veut vraiment abandonner la saisie
                    final AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                    builder1.setMessage("Souhaitez vous vraiment annuler la saisie ?")
                            .setCancelable(true)
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    PveToolkit.supprimeFichierSaisie();

                                    // on reinitialise tout
                                    BlockData.reset();

                                    PveToolkit.redemarreAppli(activity);
                                }
                            })
                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog confirm = builder1.create();
                    confirm.show();
                }
                else
                // on ferme la boite de dialogue
                dialog.dismiss();
            }
        });

        // Shown on the activity passed in, which waitForPin takes from LVeManager.
        alertDialog = builder.create();

        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        input.requestFocus();

        alertDialog.show();

        final TextView message = alertDialog.findViewById(android.R.id.message);
        message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        message.setGravity(Gravity.CENTER_HORIZONTAL);

        // On contrôle 4 caractères numériques avant de les valider
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's action key triggers the same validation as Valider.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return false;
            }
        });

        // Built once with the serial number current when the dialog opens and reused by each
        // blocked branch below.
        String txt = "Carte bloquée, veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce (" + getSerialNumber() + ")";

        // Pin modifiable
        Pin pin = getPin(token, getCertificat(token));

        if (pin != null) {
            Log.d(TAG, "dialoguePin: Avant entrer code pin : " + pin.getRemainingTries());
        }

        // Zero remaining tries at opening: the field is disabled and no validation handler is
        // installed.
        if (pin != null && pin.getRemainingTries() == 0) {
            // Carte bloquée, on ne peut pas valider le code pin
            message.setText(txt);
            input.setError(txt);
            input.setEnabled(false);
        } else {
            message.setText("Veuillez renseigner le code d'accès à la carte");
            input.setError(null);
            input.setEnabled(true);

            // Installed only for a card that still has tries left when the dialog opens.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean valide = true;

                    // The length filter caps input at four characters, so this test requires
                    // exactly four after trimming.
                    if (input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 4) {
                        // input is empty
                        input.setError("Le code pin est composé de 4 chiffres");
                        valide = false;
                    }

                    if (valide) {
                        Log.d(TAG, "Code pin entré");

                        // Re-read at click time; the card may have been swapped or removed while
                        // the dialog was open.
                        if (Carte.this.token != null) {
                            Pin pin = getPin(Carte.this.token, getCertificat(Carte.this.token));

                            // The try count is checked again on each click, since earlier failed
                            // attempts may have used the last try.
                            if (pin != null && pin.getRemainingTries() > 0) {
                                // validePin checks the code typed even when the pin is
                                // already validated on the card.
                                boolean ok = validePin(pin, input.getText().toString());
                                // Taken after the attempt, so a miss shows the count the card
                                // reports afterwards, for example 1 after a miss that began with
                                // 2.
                                int essaisPossibles = pin.getRemainingTries();

                                // On success the dialog closes before processToken, whose own
                                // dialogs (agent, expiry, licence) then take the shared
                                // alertDialog field.
                                if (ok) {
                                    // Le pin est valide
                                    alertDialog.dismiss();
                                    // Stored untrimmed; this exact text is replayed by
                                    // reconnecteNFC and by the reader callbacks on the next
                                    // connection.
                                    pinCode = input.getText().toString();
                                    processToken(Carte.this.token, pinCode);
                                } else {
                                    // Le pin est invalide
                                    if (essaisPossibles > 0) {
                                        // The error stays on the field and the dialog stays open
                                        // for another attempt.
                                        input.setError("Code pin incorrect, " + essaisPossibles + " essais restants");
                                    } else {
                                        // carte bloquée, on ne peut pas valider le code pin
                                        message.setText(txt);
                                        input.setError(txt);
                                        input.setEnabled(false);
                                    }
                                }
                            } else if (pin != null && pin.getRemainingTries() == 0) {
                                // carte bloquée, on ne peut pas valider le code pin
                                message.setText(txt);
                                input.setError(txt);
                                input.setEnabled(false);
                            } else {
                                // No certificate and hence no PIN could be found; the dialog stays
                                // open.
                                input.setError("Carte invalide");
                            }
                        } else {
                            // The token vanished after the dialog opened: close, inform and go
                            // back to the card request.
                            alertDialog.dismiss();
                            // Affichage d'une notification "Carte déconnectée"
                            PveToolkit.afficheTopSnackbar(activity, "Carte déconnectée", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);

                            demandeCarte();
                        }
                    }
                }
            });
        }
    }

    /**
     * Connexion NFC, traitement du token
     *
     * @param token Le token de la carte
     * @param pin   Le code pin de la carte
     */
    private void processToken(Token token, String pin) {
        // Les certificats d'une carte précédente ne valent pas pour celle-ci
        certificatSignature = null;
        // Cleared together with certificatSignature so that a failed login leaves no certificate
        // or key from an earlier card in the static fields.
        certificatAuthentification = null;
        privateKey = null;

        // il faut presenter un verrou pour utiliser les clés des cartes
        try {
            // Logs in on the pin of the first object on the card; an SCMException here skips all
            // certificate loading and is caught below, leaving certificatSignature null.
            token.getPins()[token.getObjects().get(0).getPinNumber()].login(pin);

            String id;
            // The object list is read again after the login.
            List<TokenObject> lTokenObjects = token.getObjects();

            ArrayList<Certificate> lCertificats = new ArrayList<>();
            ArrayList<PrivateKey> lPrivateKeys = new ArrayList<>();

            // Objects are sorted by their type string; types other than "certificate" and
            // "privateKey" are ignored.
            for (TokenObject to : lTokenObjects) {
                if (to.getType().equals("certificate")) {
                    lCertificats.add((Certificate) to);
                } else if (to.getType().equals("privateKey")) {
                    lPrivateKeys.add((PrivateKey) to);
                }
            }

            // On recupere le certificat de signature
            for (Certificate certif : lCertificats) {
                // Every certificate without the CA label is taken as the signature certificate, so
                // with several such certificates the last one in card order wins, along with its
                // expiry date and key.
                if (!certif.getCkLabel().equals("Certificat Signature IGC-CA")) {
                    certificatSignature = certif;
                    // On récupère la date d'expiration du certificat de signature de l'agent
                    Constants.DATE_EXP_CLE_AGENT = certificatSignature.getJCACertificate().getNotAfter();

                    // The private key is paired with the chosen certificate by equal CkId; with no
                    // match privateKey stays null.
                    id = certif.getCkId();
                    for (PrivateKey pk : lPrivateKeys) {
                        if (pk.getCkId().equals(id)) {
                            privateKey = pk;
                        }
                    }
                } else {
                    // The certificate carrying the CA label is kept as certificatAuthentification;
                    // getMatriculeAgent reads the agent's serial attribute from its subject.
                    certificatAuthentification = certif;
                }
            }

        } catch (SCMException e) {
            e.printStackTrace();
        }

        // Code refusé (un code rejoué sur une autre carte) ou carte sans certificat de signature :
        // le code est redemandé à l'agent
        if (certificatSignature == null) {
            // pinCode is cleared so a code that failed here is not replayed automatically on the
            // next card event.
            pinCode = "";
            // The PIN dialog is shown again and the return skips the agent and licence checks for
            // this token.
            waitForPin();
            return;
        }

        // On recupere l'agent avec son matricule dans les certificats (serialNumber)
        if (recupereAgent() && Constants.DATE_EXP_CLE_AGENT.after(new Date()) && Constants.CARTE.isLicenceValid()) {
            // si l'agent a été récupéré et que la date de validité de son certificat de signature n'est pas dépassée
            notificationCarteRevenue();

        } else if (Constants.DATE_EXP_CLE_AGENT.before(new Date())) {
            // la date de validité de son certificat de signature est dépassée
            dialogueCarteExpiree();
        }

        // Runs whatever happened in the agent branch above. recupereAgent is called first in that
        // condition, so its own dialogs may already be open; here an invalid licence opens the
        // expired-licence dialog, otherwise the end date is checked for a near expiry.
        if (!Constants.CARTE.isLicenceValid()) {
            // La licence de la carte du pve n'est pas valide
            dialogueLicenceExpiree();
        } else {
            checkLicenceEndDate();
        }

        // Logs the raw licence end date string after the checks.
        Log.d(TAG, "activeCarte: Date expiration licence : " + Constants.CARTE.getLicenceEndDate());
    }

    /**
     * Returns false without a token and when the card raises an SCMException.
     */
    private boolean isLicenceValid() {
        boolean valide = false;
        try {
            // && evaluates left to right, so isLicenseValid is never called on a null token.
            if (token != null && token.isLicenseValid()) {
                valide = true;
            }
        } catch (SCMException e) {
            e.printStackTrace();
        }
        return valide;
    }

    /**
     * Returns "" when there is no token or when reading the date fails.
     */
    private String getLicenceEndDate() {
        String date = "";
        try {
            if (token != null) {
                // The string is later parsed with Constants.DATE_FORMAT_LICENCE.
                date = token.getLicenseEndDate();
            }
        } catch (SCMException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Gives null for an empty string, for "000000" and for text that does not parse; callers must
     * check for null.
     */
    public Date getLicenceEndDateEnDate() {
        String sD = getLicenceEndDate();

        // These two values are treated as having no usable date and are never parsed.
        if (!sD.equals("") && !sD.equals("000000")) {
            try {
                return Constants.DATE_FORMAT_LICENCE.parse(sD);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Warns when the licence ends soon and shows an orange snackbar when the date cannot be read;
     * a licence date already in the past produces nothing here, as processToken handles an invalid
     * licence separately.
     */
    private void checkLicenceEndDate () {
        final String dtExpLicence = getLicenceEndDate();

        Log.d(TAG, "checkLicenceEndDate: " + dtExpLicence);

        // An empty string or "000000" goes straight to the warning snackbar in the else branch.
        if (!dtExpLicence.equals("") && !dtExpLicence.equals("000000")) {
            try {
                Date d = Constants.DATE_FORMAT_LICENCE.parse(dtExpLicence);
                // The dialog appears only for a date still in the future that
                // DateUtil.getNbMoisDifferent puts at most 2 months away; a date further ahead or
                // already past shows nothing.
                if (d != null && d.after(new Date()) && DateUtil.getNbMoisDifferent(new Date(), d) <= 2) {
                    dialogueLicenceProcheExpiration(d);
                } else if (d == null) {
                    afficheMessage("Impossible de vérifier la date d'expiration de la licence", Snackbar.LENGTH_LONG, R.color.orangeFonce);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            afficheMessage("Impossible de vérifier la date d'expiration de la licence", Snackbar.LENGTH_LONG, R.color.orangeFonce);
        }
    }

    /**
     * Not cancellable; the agent can only close it, or during an entry close it and present
     * another card.
     */
    private void dialogueLicenceProcheExpiration (Date d) {
        // The current activity from LVeManager hosts the dialog, since the card flow can finish on
        // any screen.
        final AppCompatActivity activiteActuelle = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activiteActuelle);
        builder.setTitle("Licence de carte bientôt expirée");
        builder.setIcon(R.drawable.smartcard_warning);
        builder.setMessage("La licence de la carte arrivera à expiration le " + Constants.DATE_FORMAT.format(d) + ", veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce");
        builder.setCancelable(false);

        builder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // "Présenter une autre carte" exists only during an entry and reopens the card request.
        if (BlockData.bSaisieEnCours) {
            builder.setPositiveButton("Présenter une autre carte", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogueDemandeCarte();
                }
            });
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same two-button layout as the other card-problem dialogs; the message adds the card serial
     * number read through Constants.CARTE.
     */
    private void dialogueLicenceExpiree() {
        final AppCompatActivity activiteActuelle = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activiteActuelle);
        builder.setTitle("Licence expirée");
        builder.setIcon(R.drawable.smartcard_error);
        builder.setMessage("La licence de la carte est expirée, veuillez contacter le support technique à l'adresse\nsupport.technique@editeur.example\nen transmettant le numéro de votre carte à puce (" + Constants.CARTE.getSerialNumber() + ")");
        builder.setCancelable(false);

        // During an entry, "Annuler la saisie" asks for confirmation before deleting the entry
        // file and restarting the app.
        builder.setNegativeButton(!BlockData.bSaisieEnCours?"Fermer":"Annuler la saisie", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (BlockData.bSaisieEnCours) {
                    // on redemande si l'agent veut vraiment abandonner la saisie
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activiteActuelle);
                    builder.setMessage("Souhaitez vous vraiment annuler la saisie ?")
                            .setCancelable(true)
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    PveToolkit.supprimeFichierSaisie();

                                    // on reinitialise tout
                                    BlockData.reset();

                                    PveToolkit.redemarreAppli(activiteActuelle);
                                }
                            })
                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog confirm = builder.create();
                    confirm.show();
                }
                else
                // on ferme la boite de dialogue
                dialog.dismiss();
            }
        });

        // Offered only during an entry, so the agent can finish it with another valid card.
        if (BlockData.bSaisieEnCours) {
            builder.setPositiveButton("Présenter une autre carte", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogueDemandeCarte();
                }
            });
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shown when the signature certificate's expiry date is before now; it never notifies
     * listeners, so the agent stays disconnected.
     */
    private void dialogueCarteExpiree() {
        final AppCompatActivity activiteActuelle = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activiteActuelle);
        builder.setTitle("Certificat expiré");
        builder.setIcon(R.drawable.smartcard_error);
        builder.setMessage("Le certificat de la carte est expiré, veuillez l'enroler à nouveau");
        builder.setCancelable(false);

        builder.setNegativeButton(!BlockData.bSaisieEnCours?"Fermer":"Annuler la saisie", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (BlockData.bSaisieEnCours) {
                    // on redemande si l'agent veut vraiment abandonner la saisie
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activiteActuelle);
                    builder.setMessage("Souhaitez vous vraiment annuler la saisie ?")
                            .setCancelable(true)
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    PveToolkit.supprimeFichierSaisie();

                                    // on reinitialise tout
                                    BlockData.reset();

                                    PveToolkit.redemarreAppli(activiteActuelle);
                                }
                            })
                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog confirm = builder.create();
                    confirm.show();
                }
                else
                // on ferme la boite de dialogue
                dialog.dismiss();
            }
        });

        if (BlockData.bSaisieEnCours) {
            builder.setPositiveButton("Présenter une autre carte", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogueDemandeCarte();
                }
            });
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Snackbars go to LVeManager's current activity, as the stored activity may no longer be on
     * screen.
     */
    private void afficheMessage(String message, int duree, int couleur) {
        PveToolkit.afficheTopSnackbar(((LVeManager) activity.getApplicationContext()).getCurrentActivity(), message, duree, couleur);
    }

    /**
     * Shows the non-cancellable "present your card" prompt; a card detected by the reader
     * callbacks closes it through fermeDemandeCarte.
     */
    private void dialogueDemandeCarte() {
        // A prompt already on screen makes this a no-op, which stops repeated removals from
        // stacking prompts.
        if (alertDialogDemandeCarte != null) {
            if (alertDialogDemandeCarte.isShowing()) {
                return;
            }
        }

        // on ferme la boite de dialogue s'il y en avait une d'affichée
        if (alertDialog != null) {
            // Any other card dialog (PIN, licence, agent) is closed first so the prompt is the
            // only one showing.
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        // on recupere l'activité actuelle
        final AppCompatActivity activite = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();

        // Built on the UI thread because this method is also reached from reader callbacks through
        // forceRetireCarte.
        activite.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activite);
                builder.setTitle("Information");
                builder.setMessage("Veuillez présenter votre carte");
                builder.setIcon(ContextCompat.getDrawable(activite, R.drawable.smartcard));
                builder.setCancelable(false);

                // The button closes the prompt by itself; the label and behaviour depend on
                // whether an entry is in progress at build time.
                builder.setNegativeButton(!BlockData.bSaisieEnCours ? "Fermer" : "Annuler la saisie", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Leaving the prompt during an entry needs confirmation; outside an entry
                        // the prompt just closes and the app runs without a card until
                        // demandeCarte is called again.
                        if (BlockData.bSaisieEnCours) {
                            // on redemande si l'agent veut vraiment abandonner la saisie
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activite);
                            builder.setMessage("Souhaitez vous vraiment annuler la saisie ?")
                                    .setCancelable(true)
                                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {
                                            PveToolkit.supprimeFichierSaisie();

                                            // on reinitialise tout
                                            BlockData.reset();

                                            PveToolkit.redemarreAppli(activite);
                                        }
                                    })
                                    .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                            // Refusing to cancel brings the prompt back, as the
                                            // button already dismissed it.
                                            dialogueDemandeCarte();
                                        }
                                    });
                            final AlertDialog confirm = builder.create();

                            // Not shown on a finishing activity, whose window could no longer host
                            // it.
                            if (!activite.isFinishing()) confirm.show();
                        } else
                            // on ferme la boite de dialogue
                            dialog.dismiss();
                    }
                });

                // Kept in its own field so the isShowing test at the top and fermeDemandeCarte can
                // find it later.
                alertDialogDemandeCarte = builder.create();
                alertDialogDemandeCarte.show();

                // The single negative button is stretched to the full width; this can only run
                // after show(), once the button exists.
                final Button bNegatif = alertDialogDemandeCarte.getButton(DialogInterface.BUTTON_NEGATIVE);
                // The cast relies on the button sitting in a LinearLayout-based button bar.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bNegatif.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                bNegatif.setLayoutParams(layoutParams);

                // On change l'alignement du texte
                TextView message = alertDialogDemandeCarte.findViewById(android.R.id.message);
                message.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        });
    }

    /**
     * Shown by recupereAgent when no agent in Constants.listeAgents has the card's serial value.
     */
    private void dialogueAgentNonTrouve() {
        final AppCompatActivity activiteActuelle = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activiteActuelle);
        builder.setTitle("Agent non trouvé");
        builder.setIcon(R.drawable.smartcard_error);
        // Displays the same upper-cased value used for the comparison in recupereAgent.
        builder.setMessage("L'agent ayant pour matricule " + getMatriculeAgent().toUpperCase() + " n'a pas été trouvé\nVeuillez l'insérer sur Logipol");
        builder.setCancelable(false);

        builder.setNegativeButton(!BlockData.bSaisieEnCours?"Fermer":"Annuler la saisie", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (BlockData.bSaisieEnCours) {
                    // on redemande si l'agent veut vraiment abandonner la saisie
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activiteActuelle);
                    builder.setMessage("Souhaitez vous vraiment annuler la saisie ?")
                            .setCancelable(true)
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    PveToolkit.supprimeFichierSaisie();

                                    // on reinitialise tout
                                    BlockData.reset();

                                    PveToolkit.redemarreAppli(activiteActuelle);
                                }
                            })
                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog confirm = builder.create();
                    confirm.show();
                }
                else
                // on ferme la boite de dialogue
                dialog.dismiss();
            }
        });

        if (BlockData.bSaisieEnCours) {
            builder.setPositiveButton("Présenter une autre carte", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogueDemandeCarte();
                }
            });
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shown when the environment could not be created; the only button resets BlockData and
     * restarts the app.
     */
    private void dialogueErreurEnvironnement() {
        final AppCompatActivity activiteActuelle = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activiteActuelle);
        builder.setTitle("Erreur applicative");
        builder.setIcon(R.drawable.smartcard_error);
        builder.setMessage("Une erreur est survenue lors de l'initialisation de l'application, veuillez réessayer.");
        builder.setCancelable(false);

        // The stored static activity is used for the restart here, unlike the other dialogs, which
        // use the current activity.
        builder.setNegativeButton("Réessayer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Redémarrer l'application
                BlockData.reset();

                PveToolkit.redemarreAppli(activity);
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Finds the agent whose matricule equals the card's upper-cased serial value, then rejects a
     * card that belongs to someone else during an entry; only a consistent match becomes
     * BlockData.agentVerbalisateur.
     */
    private boolean recupereAgent() {
        final AppCompatActivity activiteActuelle = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();

        boolean trouve = false;

        Agent agent = null;
        // Upper-cased once; list matricules are compared as stored, so a lowercase entry in the
        // list never matches.
        String matriculeCarte = getMatriculeAgent().toUpperCase();
        // The first matching agent wins and the loop stops; a greeting snackbar shows that agent's
        // name.
        for (Agent a : Constants.listeAgents) {
            Log.d(TAG, "recupereAgent: carte : " + matriculeCarte + " / liste : " + a.getMatricule());
            if (a.getMatricule().equals(matriculeCarte)) {
                Log.d(TAG, "recupereAgent: agent verbalisateur : " + a.getMatricule());
                agent = a;
                trouve = true;
                PveToolkit.afficheTopSnackbar(activiteActuelle, "Bonjour, " + agent.getNc(), Snackbar.LENGTH_LONG, R.color.colorPrimaryDark);
                break;
            }
        }
        // No match: the not-found dialog and a red snackbar are both shown and the result is
        // false.
        if (agent == null) {
            dialogueAgentNonTrouve();
            Log.d(TAG, "carteRevenue: pas trouvé l'agent : " + matriculeCarte);
            PveToolkit.afficheTopSnackbar(activiteActuelle, "Agent " + matriculeCarte + " non trouvé", Snackbar.LENGTH_LONG, R.color.rouge);
            trouve = false;
        }

        // During an entry the card is rejected only when its agent differs from the recorded one
        // by reference, by matricule and by name together; if either matricule or name is the
        // same, the card is accepted.
        if (agent != null && BlockData.agentVerbalisateur != null && BlockData.bSaisieEnCours && agent != BlockData.agentVerbalisateur && !agent.getMatricule().equals(BlockData.agentVerbalisateur.getMatricule()) && !agent.getNc().equals(BlockData.agentVerbalisateur.getNc())) {
            // incohérence de l'agent, ce n'est pas la même carte à puce que celle de départ
            Log.d(TAG, "recupereAgent: " + agent + " / " + BlockData.agentVerbalisateur);
            new AlertDialog.Builder(activiteActuelle)
                    .setTitle("Incohérence des données")
                    .setMessage("La carte à puce n'est pas celle de l'agent verbalisateur." +
                            "\nAgent verbalisateur : " + BlockData.agentVerbalisateur.getNc() + " / " + BlockData.agentVerbalisateur.getMatricule() +
                            "\nAgent de la carte : " + agent.getNc() + " / " + agent.getMatricule()
                    )
                    .setPositiveButton("Présenter la carte correspondante", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reopens the card request so the matching card can be presented.
                            dialogueDemandeCarte();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Annuler la saisie", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BlockData.reset();
                            PveToolkit.redemarreAppli(activiteActuelle);
                        }
                    })
                    .setCancelable(false)
                    .setIcon(ContextCompat.getDrawable(activity, R.drawable.smartcard_error))
                    .show();

            // A mismatch keeps the recorded agent unchanged and makes processToken skip
            // notificationCarteRevenue.
            trouve = false;
        }

        // BlockData.agentVerbalisateur changes only here, after a match that passed the
        // consistency check.
        if (trouve) {
            BlockData.agentVerbalisateur = agent;
        }

        return trouve;
    }

    /**
     * Same selection rule as processToken: the last certificate not labelled as the CA signature
     * one. Returns null when there is none, when no card is connected (null token) or when the
     * card's objects cannot be read.
     */
    private Certificate getCertificat(Token token) {
        // Starts as an empty list so a null token or a failed read yields no certificate instead
        // of an exception.
        List<TokenObject> listeObjetsCarte = new ArrayList<>();
        try {
            if (token != null) {
                listeObjetsCarte = token.getObjects();
            }
        } catch (SCMException e) {
            e.printStackTrace();
        }

        ArrayList<Certificate> lCertificats = new ArrayList<>();

        Certificate certificat = null;

        // Same type-string test as processToken.
        for (TokenObject to : listeObjetsCarte) {
            if (to.getType().equals("certificate")) {
                lCertificats.add((Certificate) to);
            }
        }

        // The loop does not stop early, so the last matching certificate is returned.
        for (Certificate certif : lCertificats) {
            if (!certif.getCkLabel().equals("Certificat Signature IGC-CA")) {
                certificat = certif;
            }
        }

        return certificat;
    }

    /**
     * Picks the certificate's PIN by its index into the token's pin array; a null certificate
     * gives null without touching the token, so a null token passed with a null certificate is
     * accepted.
     */
    private Pin getPin(Token token, TokenObject certificat) {
        if (certificat != null) {
            // The certificate's pin number is used as the index as is; no range check is made
            // here.
            return token.getPins()[certificat.getPinNumber()];
        }

        return null;
    }

    /**
     * Logs the label of every pin on the card and then returns the same pin getPin would.
     */
    private Pin getPinPourPuk(Token token, TokenObject certificat) {
        if (certificat != null) {
            for (Pin p : token.getPins()) {
                Log.d(TAG, "getPinPourPuk: " + p.getLabel());
            }
            return token.getPins()[certificat.getPinNumber()];
        }

        return null;
    }

    /**
     * Récupération du token dès le lancement de la classe
     */
    private AsyncTask<Void, Void, Void> getTokenTask = new AsyncTask<Void, Void, Void>() {
        // Runs off the main thread; reader access and connection happen here, and only the UI step
        // is posted back.
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "Carte: getTokenTask");

            try {
                // Works on a copy of the reader list.
                ArrayList<Reader> lReaders = new ArrayList<>(env.getReaders());
                for (final Reader r : lReaders) {
                    // Only the first reader with a card present is connected; the break stops the
                    // scan.
                    if (r.isCardPresent()) {
                        // The token is set from the background thread before the posted task reads
                        // it on the UI thread.
                        token = r.connect();
                        // Posted to the main-looper handler because processToken and waitForPin
                        // open dialogs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!pinCode.equals("")) {
                                    // On réutilise le pincode déjà validé précédemment
                                    processToken(token, pinCode);
                                } else {
                                    // On doit d'abord vérifier le pin
                                    waitForPin();
                                }
                            }
                        });
                        // Further readers are ignored even if they also hold a card.
                        break;
                    }
                }
            } catch (SCMException e) {
                e.printStackTrace();
            }

            // Carte présente ou non, le listener suit son arrivée, son retrait et son remplacement
            env.addReaderEventListener(waitTokenListener);

            return null;
        }
    };

    /**
     * Follows the readers after startup: a newly added reader with a card connects only when no
     * token exists yet, while a state change always reconnects and asks for the PIN again.
     */
    private ReaderEvents waitTokenListener = new ReaderEvents() {
        @Override
        public void onReaderAdded(Reader reader) {
            Log.d(TAG, "onReaderAdded");
            try {
                // A token already in use is kept, so a second reader does not replace the current
                // card.
                if (token == null && reader.isCardPresent()) {
                    // Carte détectée, on l'initialise
                    Log.d(TAG, "onReaderAdded ---> Carte présente !");

                    // Connection happens on the callback thread; only the dialog work is posted to
                    // the UI thread.
                    token = reader.connect();

                    // On ferme la notification de demande de carte s'il y en avait une
                    fermeDemandeCarte();

                    // A remembered PIN is replayed directly, so a returning card skips the PIN
                    // dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!pinCode.equals("")) {
                                // On valide directement le code pin s'il est déjà initialisé
                                processToken(token, pinCode);

                            } else {
                                waitForPin();
                            }
                        }
                    });
                } else if (!reader.isCardPresent()) {
                    // A reader added without a card clears the token and shows a short toast;
                    // listeners are not notified on this path.
                    token = null;
                    // Uses the stored static activity as the toast context.
                    Toast.makeText(activity, "Carte déconnectée", Toast.LENGTH_SHORT).show();
                }
            } catch (SCMException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReaderStateChanged(Reader reader) {
            Log.d(TAG, "onReaderStateChanged: nouvel événement lecteur NFC");
            try {
                // Any state change with a card present reconnects, even to the same card, and asks
                // for the PIN again rather than replaying pinCode.
                if (reader.isCardPresent()) {
                    // Cleared before connecting so a failing connect leaves no token from the
                    // previous card.
                    token = null;
                    token = reader.connect();

                    // On affiche les informations de la carte
                    if (token != null) {
                        Log.d(TAG, "Infos sur la carte : \n" +
                                "- Label : " + token.getLabel() + "\n" +
                                "- Marque : " + token.getManufacturer() + "\n" +
                                "- Modele : " + token.getModel() + "\n" +
                                "- Numéro de série : " + token.getSerialNumber()
                        );
                    }

                    // On ferme la notification de demande de carte s'il y en avait une
                    fermeDemandeCarte();

                    // The PIN dialog is posted because this callback does not run on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitForPin();
                        }
                    });
                } else if (!reader.isCardPresent()) {
                    // Card gone: listeners are told, the card request opens and the token is
                    // dropped.
                    forceRetireCarte();
                }
            } catch (SCMException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReaderRemoved(Reader reader) {

        }

        @Override
        public void onWaitForTokenUserDismissed() {

        }
    };

    /**
     * Récupérer le numéro de série de la carte
     * @return Numéro de série de la carte
     */
    public String getSerialNumber() {
        // Returns the connected card's serial number; used in the blocked-card and licence
        // messages.
        if (token != null) {
            return token.getSerialNumber();
        }

        // This text is shown in place of a serial number when no card is connected.
        return "Carte invalide";
    }

    /**
     * Vérification du code pin
     *
     * @param pin  Le pin à valider
     * @param code Le code pin de la carte
     * @return True si le pin a été validé avec succès
     */
    private boolean validePin(Pin pin, String code) {
        Log.d(TAG, "validePin: Pin entré");

        // For a PIN not yet validated, success is read from the card's validated state after the
        // login, not from the absence of an exception.
        if (!pin.isValidated()) {
            try {
                // On vérifie qu'il est valide pour pouvoir l'utiliser
                pin.login(code);
            } catch (SCMException e) {
                e.printStackTrace();
            }
            // An exception from login is only printed; the validated state then decides the
            // result.
            return pin.isValidated();
        }
        // Pin already validated on the card: the code typed is still checked.
        return forceValidePin(pin, code);
    }

    /**
     * Vérification du code pin
     *
     * @param pin  Le pin à valider
     * @param code Le code pin de la carte
     * @return True si le pin a été validé avec succès
     */
    private boolean forceValidePin(Pin pin, String code) {
        Log.d(TAG, "validePin: Pin forcé");

        // Unlike validePin, the result depends only on whether login throws, whatever the card's
        // validated state.
        boolean ok = true;

        try {
            // Logs in on every call, so each call checks the given code against the card.
            pin.login(code);

        } catch (SCMException e) {
            ok = false;
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Reads the agent's identifier from the subject of certificatAuthentification and returns ""
     * when that certificate is not loaded; the caller upper-cases the result.
     */
    private static String getMatriculeAgent() {
        String matricule = "";
        if (certificatAuthentification != null) {
            try {
                // An SCMException while reading the certificate leaves the result "".
                String infosCertif = certificatAuthentification.getJCACertificate().getSubjectDN().toString();

                Log.d(TAG, "getMatriculeAgent: info certif : " + infosCertif);

                // Splitting on commas gives the subject's components; a value containing a comma
                // would be cut at that comma.
                String[] infos = infosCertif.split(",");
                for (String s : infos) {
                    Log.d(TAG, "getMatriculeAgent: " + s);

                    // The first component containing either marker is used: the OID form keeps the
                    // whole component, the SERIALNUMBER form keeps the text between the first and
                    // second "=".
                    if (s.contains("OID.2.5.4.5")) {
                        matricule = s;
                        break;
                    } else if (s.contains("SERIALNUMBER")) {
                        matricule = s.split("=")[1];
                        break;
                    }
                }

                // Keeps what follows the first "=". Example: " OID.2.5.4.5=AB12" becomes "AB12";
                // an already split value "ab12" has no "=", indexOf gives -1 and the whole string
                // stays; with no marker found the empty string stays empty.
                matricule = matricule.substring(matricule.indexOf("=") + 1, matricule.length());


            } catch (SCMException e) {
                e.printStackTrace();
            }
        } else {
            // No authentication certificate yet: recupereAgent then compares the empty string and
            // finds no agent unless one has an empty matricule.
            return "";
        }


        return matricule;
    }

    /**
     * Every 5 seconds, while a token exists, sends a keep-alive through CryptoUtil using the
     * signature key and both certificates; once the token is null the loop stops rescheduling
     * itself.
     */
    private void launchKeepAlive() {
        // The no-argument Handler uses the looper of the calling thread, so this must be called on
        // a thread that has one.
        handlerKeepAlive = new Handler();

        handlerKeepAlive.postDelayed(new Runnable() {
            public void run() {
                // Token checked at each tick: a removed card ends the loop, since the next post
                // happens only inside this branch.
                if (token != null) {
                    try {
                        // The keep-alive is skipped, but the loop continues, while any of the
                        // three key objects is still missing.
                        if (privateKey != null && certificatSignature != null && certificatAuthentification != null) {
                            CryptoUtil.keepAlive(privateKey, certificatSignature.getJCACertificate(), certificatAuthentification.getJCACertificate());
                        }
                    } catch (SCMException e) {
                        e.printStackTrace();
                    }

                    // Re-posts the same Runnable, giving a fixed 5000 ms gap after each run.
                    handlerKeepAlive.postDelayed(this, 5000);
                }
            }
        }, 5000);
    }

    private void stopKeepAlive() {
        if (handlerKeepAlive != null) {
            // Passing null removes every pending callback and message on this handler, which ends
            // the keep-alive loop.
            handlerKeepAlive.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Posts to the handler bound to the main looper at construction, so it works from reader and
     * background threads where no activity method is at hand.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }
}

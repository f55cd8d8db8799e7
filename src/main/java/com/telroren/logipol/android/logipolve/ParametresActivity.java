/*
 * Implements the settings screen. It shows terminal, security, agent-card and reference-list
 * information taken from the static Constants and BlockData state, and lets the user change the
 * client code, open the administration screen by PIN, check or force an update, install or launch
 * companion apps, reset the configuration and send a support report. onCreate binds every view,
 * fills it from Constants and attaches each click handler. When the network is available and
 * offline mode is off, it starts a chain of concentrator web-service calls (authTerminal, then
 * ping, then finTransmition) that ParametresCallback drives step by step and that sets the
 * connection status dot. Card insertion and removal arrive through carteRevenue and carteRetiree,
 * update checks return through onUpdateVersion, and APK downloads run in an AsyncTask that shares
 * mProgressDialog with the activity.
 */
package com.telroren.logipol.android.logipolve;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.telroren.logipol.android.logipolve.carteUtil.Carte;
import com.telroren.logipol.android.logipolve.carteUtil.CarteListener;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.ListeCodesErreurs;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.logipolve.util.RapportInstallation;
import com.telroren.logipol.android.logipolve.util.WsConcentrateur;
import com.telroren.logipol.android.util.CameraTelrorenCallback;
import com.telroren.logipol.android.util.CheckVersion;
import com.telroren.logipol.android.util.CheckVersionCallback;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.SlideAnimation;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WSServiceLogipol;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that receives update-check results through CheckVersionCallback and smart-card events
 * through CarteListener. Most of its state lives in the static Constants class, so values shown
 * here reflect whatever other screens last wrote there.
 */
public class ParametresActivity extends BaseActivityLVe implements CheckVersionCallback, CarteListener {

    /**
     * Log tag shared by the activity, its static helpers and its inner tasks.
     */
    private static final String TAG = "LOGIPOL_PVE_PARAMETRES";

    private static final String TEAMVIEWER_ADDON_PACKAGE_NAME = "com.teamviewer.quicksupport.addon.samsung";
    private static final String URL_DL_TEAMVIEWER_ADDON = "https://downloads.example/utils/android/TeamViewerQSAddon_samsung.apk";
    /**
     * Package name checked with PveToolkit.isAppInstalled to choose the button label, and used
     * with getLaunchIntentForPackage to build the launch intent.
     */
    private static final String TEAMVIEWER_PACKAGE_NAME = "com.teamviewer.quicksupport.market";
    private static final String URL_DL_TEAMVIEWER = "https://downloads.example/utils/android/TeamViewerQS.apk";

    /**
     * Download addresses passed to ouvreDialogueTelechargementApp, which hands them to
     * DownloadTask as its single URL argument.
     */
    private static final String URL_DL_V5 = "https://downloads.example/utils/android/release/logipolV5-release.apk";
    private static final String URL_DL_FPS = "https://downloads.example/utils/android/release/logipolFps-release.apk";

    /**
     * Created in onCreate only when the network is available and offline mode is off; otherwise it
     * stays null. ParametresCallback reuses this same instance for each step, re-targeting it with
     * setCallback before each next call.
     */
    private WsConcentrateur wsConcentrateur;

    private TextView txtEquipement;
    private TextView txtDev;

    private LinearLayout layoutCodeClient;
    private TextView txtCodeClient;

    private TextView nomAgent;
    private TextView txtParametresSecurite;
    private TableLayout tableParamSecurite;

    private TextView txtNomTerminal;
    private TextView txtImei;
    private TextView txtIdTel;
    private TableRow tbRowCarte;
    private TextView tvCarte;
    private TextView txtExpCleAgent;
    private TextView txtExpLicence;
    private TextView txtExpCleCnt;
    private TextView txtDerniereConnexion;
    private TextView txtDerniereTransmission;
    private TextView txtIdTermCnt;
    private TextView txtIdPage;
    private TextView txtService;
    private ImageView imgCoConcentrateur;

    private TextView txtTelSecure;

    /**
     * True while the security table is collapsed, with the header showing the down arrow. Each
     * header tap flips it and plays the opposite slide animation.
     */
    private boolean isParametresSecuriteDown = true;

    private TextView txtVersionsListes;
    private TableLayout layoutTable;
    private TextView txtTsAgents;
    private TextView txtNbAgents;

    private TextView txtTsRues;
    private TextView txtNbRues;

    private TextView txtTsVilles;
    private TextView txtNbVilles;

    private TextView txtTsPays;
    private TextView txtNbPays;

    private TextView txtTsMarques;
    private TextView txtNbMarques;

    private TextView txtTsControles;
    private TextView txtNbControles;

    private TextView txtTsArretes;
    private TextView txtNbArretes;

    private TextView txtFVV;

    private TextView txtRefNatinf;
    private TextView txtNbNatinf;

    private TextView txtVersionLVe;

    private Button btnInstalleLMobile;
    private Button btnInstalleFPS;
    private Button btnInstalleTeamViewer;
    private Button btnEnvoiSupport;

    private Button btnReinitialiseConfig;

    private Button btnEnregistrer;

    /**
     * Same toggle as isParametresSecuriteDown, but for the list-versions table.
     */
    private boolean isVersionListesDown = true;

    /**
     * Shared between the download dialogs and the AsyncTask subclasses: it must be assigned before
     * a task is executed, because onPreExecute calls show() on it and onPostExecute dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Static so that it survives past the dialog click handler that creates it. It is shown before
     * a CheckVersion run, and onUpdateVersion dismisses it on the first line, so a CheckVersion
     * result must never arrive before this field is set.
     */
    public static ProgressDialog progressSpinner;

    /**
     * Kept as a field so that the editor-action listener of the input can reach the positive
     * button of the same dialog after it has been created.
     */
    private AlertDialog dialogueModifCodeClient;
    /**
     * Same role as dialogueModifCodeClient, for the administration PIN dialog.
     */
    private AlertDialog dialoguePinParametresAdmin;

    /**
     * Counts taps on the "Carte absente" label. The counter starts at 0, taps one to five raise it
     * to 5 without a dialog, and the sixth tap sees 5 and opens the PIN dialog.
     */
    private int clicksCarteAbsente = 0;


    /**
     * Builds the whole screen in one pass: it binds the views, fills them from Constants, then
     * installs one handler per interactive view. Network work is started here only for the
     * concentrator status; everything else waits for a click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, which would otherwise return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parametres);

        txtDev = findViewById(R.id.txt_dev);
        txtEquipement = findViewById(R.id.txt_equipement);
        layoutCodeClient = findViewById(R.id.layout_code_client);
        txtCodeClient = findViewById(R.id.txt_code_client);
        nomAgent = findViewById(R.id.txt_nom_agent);
        txtParametresSecurite = findViewById(R.id.txt_parametres_securite);
        tableParamSecurite = findViewById(R.id.tableau_param_securite);
        txtImei = findViewById(R.id.txt_row_imei);
        txtIdTel = findViewById(R.id.txt_row_id_term);
        txtNomTerminal = findViewById(R.id.txt_row_nom_term);
        tbRowCarte = findViewById(R.id.row_carte_a_puce_securite);
        tvCarte = findViewById(R.id.tv_carte_a_puce);
        txtExpCleAgent = findViewById(R.id.txt_row_date_exp_agent);
        txtExpLicence = findViewById(R.id.txt_row_date_exp_licence);
        txtExpCleCnt = findViewById(R.id.txt_row_date_exp_cnt);
        txtDerniereConnexion = findViewById(R.id.txt_row_derniere_co);
        txtDerniereTransmission = findViewById(R.id.txt_row_derniere_transmission);
        txtIdTermCnt = findViewById(R.id.txt_row_id_term_cnt);
        txtIdPage = findViewById(R.id.txt_row_id_page);
        txtService = findViewById(R.id.txt_row_code_service);
        imgCoConcentrateur = findViewById(R.id.img_co_concentrateur);
        txtTelSecure = findViewById(R.id.txt_row_tel_secure);
        txtVersionsListes = findViewById(R.id.txt_version_listes);
        layoutTable = findViewById(R.id.tableau_version_listes);
        txtTsAgents = findViewById(R.id.txt_version_agents);
        txtNbAgents = findViewById(R.id.txt_nb_agents);
        txtTsRues = findViewById(R.id.txt_version_rues);
        txtNbRues = findViewById(R.id.txt_nb_rues);
        txtTsVilles = findViewById(R.id.txt_version_communes);
        txtNbVilles = findViewById(R.id.txt_nb_communes);
        txtTsPays = findViewById(R.id.txt_version_pays);
        txtNbPays = findViewById(R.id.txt_nb_pays);
        txtTsMarques = findViewById(R.id.txt_version_marques);
        txtNbMarques = findViewById(R.id.txt_nb_marques);
        txtTsControles = findViewById(R.id.txt_version_controles);
        txtNbControles = findViewById(R.id.txt_nb_controles);
        txtTsArretes = findViewById(R.id.txt_version_arretes);
        txtNbArretes = findViewById(R.id.txt_nb_arretes);
        txtFVV = findViewById(R.id.txt_version_fvv);
        txtRefNatinf = findViewById(R.id.txt_version_referentiel);
        txtNbNatinf = findViewById(R.id.txt_nb_referentiel);
        txtVersionLVe = findViewById(R.id.txt_version_lve);
        btnInstalleLMobile = findViewById(R.id.btn_installe_l_mobile);
        btnInstalleFPS = findViewById(R.id.btn_installe_fps);
        btnInstalleTeamViewer = findViewById(R.id.btn_installe_teamviewer);
        btnEnvoiSupport = findViewById(R.id.btn_envoi_support);
        btnReinitialiseConfig = findViewById(R.id.btn_supprime_config);
        btnEnregistrer = findViewById(R.id.btn_enregistrer);

        // The model label keeps its layout default when no model is known.
        if(Constants.TERMINAL_MODEL != null) txtEquipement.setText(Constants.TERMINAL_MODEL);

        // In development builds, a banner is shown whose text colour cycles between two blues
        // every 500 ms, reversing direction without end.
        if(Constants.EN_DEV) {
            txtDev.setVisibility(View.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofInt(txtDev, "textColor",
                    Color.rgb(71, 165, 189), Color.rgb(137, 255, 255));
            anim.setDuration(500);
            // ArgbEvaluator blends each colour channel separately; plain int interpolation of the
            // packed colour values would pass through unrelated hues.
            anim.setEvaluator(new ArgbEvaluator());
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.start();
        }

        // Registers for card events so that carteRevenue and carteRetiree can refresh the agent
        // rows while the screen is open. No registration happens if no card object exists yet.
        if(Constants.CARTE != null) Constants.CARTE.ajoutListener(this);

        // Tapping the client-code row opens a dialog that validates a new code and, on success,
        // clears per-client state and restarts the application.
        txtCodeClient.setText(Constants.CODE_CLIENT);
        layoutCodeClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
                builder.setTitle("Veuillez renseigner votre code client");
                final EditText input = new EditText(ParametresActivity.this);
                // Forces upper-case entry, and the length filter below caps the input at six
                // characters.
                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
                input.setText(Constants.CODE_CLIENT);
                builder.setView(input);
                builder.setCancelable(true);
                // Empty on purpose: the real handler is attached to the button after show(), which
                // replaces the default behaviour of dismissing the dialog on every click, so
                // invalid input can keep the dialog open.
                builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialogueModifCodeClient = builder.create();
                dialogueModifCodeClient.show();
                // The keyboard's action key runs the same validation by clicking the positive
                // button. Returning false leaves the default editor handling in place.
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        dialogueModifCodeClient.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        return false;
                    }
                });
                // getButton only returns the button once the dialog has been shown, which is why
                // this listener is set after show().
                dialogueModifCodeClient.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // fermer stays true in the snackbar branches, so the dialog closes when
                        // MIFs remain or the network is down, and stays open only on the two input
                        // errors.
                        File dossierMifs = new File(Constants.DIR_MIFS);
                        boolean fermer = true;
                        // Because the length filter caps the input at six characters, only a
                        // trimmed value of exactly six characters passes: "AB12" fails here, and
                        // so does " AB12 ", whose trimmed length is four.
                        if(input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 6) {
                            input.setError("Le code client est composé de 6 caractères");
                            fermer = false;
                        }
                        else if(input.getText().toString().trim().equals(Constants.CODE_CLIENT)) {
                            input.setError("Le code client est le même que celui enregistré précédemment");
                            fermer = false;
                        }
                        else if(dossierMifs.listFiles().length > 0) {
                            PveToolkit.afficheTopSnackbar(ParametresActivity.this, "Veuillez d'abord transférer les MIFs de ce terminal", Snackbar.LENGTH_SHORT, R.color.rouge);
                        }
                        else if(!Constants.NETWORK_DISPONIBLE) {
                            PveToolkit.afficheTopSnackbar(ParametresActivity.this, "Réseau indisponible", Snackbar.LENGTH_LONG, R.color.rouge);
                        }
                        else {
                            // Only these four list files are deleted from the common folder; every
                            // other file there is kept across the client change.
                            for(File f : new File(Constants.DIR_COMMUN).listFiles()) {
                                String nom = f.getName();
                                if (nom.equals("listeAgents.dat")) {
                                    f.delete();
                                } else if (nom.equals("listeVilles.dat")) {
                                    f.delete();
                                } else if (nom.equals("listeArretes.dat")) {
                                    f.delete();
                                } else if (nom.equals("listeControles.dat")) {
                                    f.delete();
                                }
                            }

                            // The saved notification file is removed only when it exists.
                            File fcmPmSauv = new File(Constants.DIR_PVE + "/notificationPM.json");
                            if (fcmPmSauv.exists()) {
                                fcmPmSauv.delete();
                            }

                            // The new trimmed code is stored and the page, service, town and
                            // street values are cleared, so nothing tied to the previous client
                            // survives.
                            Constants.CODE_CLIENT = input.getText().toString().trim();
                            Constants.DEJA_UTILISE = true;
                            Constants.ID_PAGE_CNT = "";
                            Constants.SERVICE = "";
                            Constants.VILLE = "";
                            Constants.RUE = "";

                            // Preferences are written before the restart so that the restarted
                            // application reads the new code and the cleared fields.
                            Constants.savePreferences();
                            PveToolkit.redemarreAppli(ParametresActivity.this);

                        }
                        // Reached after every branch, so the dialog closes unless one of the two
                        // input checks cleared fermer.
                        if(fermer) dialogueModifCodeClient.dismiss();
                    }
                });
            }
        });

        // With a connected agent, the label shows the agent's name and ID number, and a tap opens
        // a read-only summary of the agent.
        if(Constants.AGENT_CONNECTE && BlockData.agentVerbalisateur != null) {
            nomAgent.setText(BlockData.agentVerbalisateur.getNc() + " - " + BlockData.agentVerbalisateur.getMatricule());
            nomAgent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
                    builder.setTitle("Informations de l'agent");
                    builder.setMessage("Nom : " + BlockData.agentVerbalisateur.getNom()
                            + "\nPrénom : " + BlockData.agentVerbalisateur.getPrenom()
                            + "\nMatricule : " + BlockData.agentVerbalisateur.getMatricule()
                            + "\nQualification : " + BlockData.agentVerbalisateur.getQualification()
                            + "\n");
                    builder.setIcon(ContextCompat.getDrawable(ParametresActivity.this, R.drawable.smartcard));
                    builder.setCancelable(false);
                    builder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Centre le message de la boite de dialogue.
                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // The cast to LinearLayout params is needed to change the width of the
                    // dialog's button; MATCH_PARENT stretches the single Fermer button across the
                    // dialog.
                    LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
                    positiveButtonLL.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    positiveButton.setLayoutParams(positiveButtonLL);
                    // The message view only exists after show(), so it is looked up afterwards to
                    // centre the text.
                    TextView textView = dialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            });
        }
        else {
            // Without a connected agent, the label doubles as a hidden entry point to the
            // administration screen, reached through the tap counter.
            nomAgent.setText("Carte absente");
            nomAgent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The counter goes back to 0 as soon as the dialog opens, so reopening it
                    // after a cancel needs another six taps.
                    if(clicksCarteAbsente >= 5) {
                        clicksCarteAbsente = 0;
                        // Kept final so that the Annuler handler can hide the keyboard that is
                        // forced open below.
                        final InputMethodManager imm = (InputMethodManager)ParametresActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
                        builder.setTitle("Veuillez renseigner le code PIN d'accès aux paramètres d'administation");
                        final EditText input = new EditText(ParametresActivity.this);
                        // Numeric keypad, masked digits and at most four characters.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        builder.setView(input);
                        // Not cancelable, so only Annuler or a successful PIN closes the dialog
                        // and the keyboard toggle stays paired with it.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Hides the soft keyboard that SHOW_FORCED opened when the dialog
                                // appeared.
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        });
                        dialoguePinParametresAdmin = builder.create();
                        dialoguePinParametresAdmin.show();
                        // Focus is requested first so that the forced keyboard types into the PIN
                        // field.
                        input.requestFocus();
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                dialoguePinParametresAdmin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                                return false;
                            }
                        });
                        dialoguePinParametresAdmin.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Anything shorter than four digits gets a format error before any
                                // comparison is made.
                                if (input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 4) {
                                    input.setError("Le code PIN est composé de 4 chiffres");
                                } else if (input.getText().toString().equals("2019")) {
                                    Intent intent = new Intent(ParametresActivity.this, ParametresAdministration.class);
                                    startActivity(intent);
                                    dialoguePinParametresAdmin.dismiss();
                                } else if (Constants.EN_DEV && input.getText().toString().equals("0000")) {
                                    Intent intent = new Intent(ParametresActivity.this, ParametresAdministration.class);
                                    startActivity(intent);
                                    dialoguePinParametresAdmin.dismiss();
                                } else {
                                    input.setError("Code PIN incorrect");
                                }
                            }
                        });
                    }
                    else {
                        clicksCarteAbsente++;
                    }
                }
            });
        }

        // The arrow at the end of the header reflects the collapsed state at start-up: down while
        // isParametresSecuriteDown is true.
        txtParametresSecurite.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.scroll_down, 0);
        txtParametresSecurite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanding swaps the arrow to up and animates with the arguments 1 then 1000;
                // collapsing swaps the two numbers, so both directions run over the same 300 ms
                // with an accelerating curve.
                if(isParametresSecuriteDown) {
                    txtParametresSecurite.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.scroll_up, 0);
                    Animation slide;
                    slide = new SlideAnimation(tableParamSecurite, 1, 1000);
                    slide.setInterpolator(new AccelerateInterpolator());
                    slide.setDuration(300);
                    tableParamSecurite.setAnimation(slide);
                    tableParamSecurite.startAnimation(slide);
                    isParametresSecuriteDown = false;
                }
                else {
                    txtParametresSecurite.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.scroll_down, 0);
                    Animation slide;
                    slide = new SlideAnimation(tableParamSecurite, 1000, 1);
                    slide.setInterpolator(new AccelerateInterpolator());
                    slide.setDuration(300);
                    tableParamSecurite.setAnimation(slide);
                    tableParamSecurite.startAnimation(slide);
                    isParametresSecuriteDown = true;
                }
            }
        });

        // The security rows are filled once here; only the card-related rows are refreshed later,
        // by carteRevenue and carteRetiree.
        txtImei.setText(Constants.IMEI);
        txtIdTel.setText(PveToolkit.getManufacturerSerialNumber());
        txtNomTerminal.setText(Constants.TERMINAL_NOM_LOGIPOL);
        // The agent key expiry is formatted only when an agent is connected; otherwise the row
        // shows "Carte absente".
        if(Constants.AGENT_CONNECTE) txtExpCleAgent.setText(Constants.DATE_FORMAT.format(Constants.DATE_EXP_CLE_AGENT));
        else txtExpCleAgent.setText("Carte absente");
        // The licence date and the card row need both a connected agent and a card object. A
        // missing licence date shows "N/A", and tapping the serial number opens the card's
        // PIN-change dialog.
        if(Constants.AGENT_CONNECTE && Constants.CARTE != null) {
            Date date = Constants.CARTE.getLicenceEndDateEnDate();
            if(date != null) txtExpLicence.setText(Constants.DATE_FORMAT.format(date));
            else txtExpLicence.setText("N/A");
            tbRowCarte.setVisibility(View.VISIBLE);
            tvCarte.setText(Constants.CARTE.getSerialNumber());
            tvCarte.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Constants.CARTE.dialogueChangePin(ParametresActivity.this);
                }
            });
        }
        else {
            // Without an agent or card, the card row is hidden and its click listener is removed,
            // so a tap cannot reach a stale card.
            txtExpLicence.setText("Carte absente");
            tbRowCarte.setVisibility(View.GONE);
            tvCarte.setText("");
            tvCarte.setOnClickListener(null);
        }
        // The CNT key expiry is formatted unconditionally, so DATE_EXP_CLE_CNT must be set before
        // this screen opens.
        txtExpCleCnt.setText(Constants.DATE_FORMAT.format(Constants.DATE_EXP_CLE_CNT));
        // Missing timestamps show "N/A" instead of being formatted.
        if(Constants.DERNIERE_CONNEXION != null) txtDerniereConnexion.setText(Constants.DATE_TIME_FORMAT.format(Constants.DERNIERE_CONNEXION));
        else txtDerniereConnexion.setText("N/A");
        if(Constants.DERNIERE_TRANSMISSION != null) txtDerniereTransmission.setText(Constants.DATE_TIME_FORMAT.format(Constants.DERNIERE_TRANSMISSION));
        else txtDerniereTransmission.setText("N/A");
        // The terminal number is the client code followed by ID_TERM_CNT; for example, "ABC123"
        // and "0042" display as "ABC1230042".
        txtIdTermCnt.setText(Constants.CODE_CLIENT + Constants.ID_TERM_CNT);
        txtIdPage.setText(Constants.ID_PAGE_CNT);
        txtService.setText(Constants.SERVICE);
        // When offline, the dot turns red without any server call. Otherwise it keeps its layout
        // image until STEP_CHECK_SERVEUR sets it green or red.
        if(!Constants.NETWORK_DISPONIBLE || Constants.MODE_HORS_LIGNE) imgCoConcentrateur.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.rond_rouge));
        else {
            ParametresCallback callback = new ParametresCallback();
            // Starting with STEP_AUTH_TERMINAL makes the first result go to the authentication
            // case of ParametresCallback.
            wsConcentrateur = new WsConcentrateur(getApplicationContext(), callback, ParametresCallback.STEP_AUTH_TERMINAL, Constants.CODE_CLIENT);
            wsConcentrateur.authTerminal(Constants.IMEI, Constants.CODE_CLIENT);
        }

        // Shows the secured-phone check as text through boolToStr.
        txtTelSecure.setText(PveToolkit.boolToStr(PveToolkit.isTelSecurise(getApplicationContext())));

        // Same expand and collapse logic as the security header, with 700 in place of 1000 as the
        // animation's second argument.
        txtVersionsListes.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.scroll_down, 0);
        txtVersionsListes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isVersionListesDown) {
                    txtVersionsListes.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.scroll_up, 0);
                    Animation slide;
                    slide = new SlideAnimation(layoutTable, 1, 700);
                    slide.setInterpolator(new AccelerateInterpolator());
                    slide.setDuration(300);
                    layoutTable.setAnimation(slide);
                    layoutTable.startAnimation(slide);
                    isVersionListesDown = false;
                }
                else {
                    txtVersionsListes.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.scroll_down, 0);
                    Animation slide;
                    slide = new SlideAnimation(layoutTable, 700, 1);
                    slide.setInterpolator(new AccelerateInterpolator());
                    slide.setDuration(300);
                    layoutTable.setAnimation(slide);
                    layoutTable.startAnimation(slide);
                    isVersionListesDown = true;
                }
            }
        });
        // Each list row pairs the stored config timestamp with the size that getTailleListe
        // reports for the list loaded in memory.
        txtTsAgents.setText(String.valueOf(Constants.tsConfigAgents));
        txtNbAgents.setText(String.valueOf(PveToolkit.getTailleListe(Constants.listeAgents)));
        txtTsVilles.setText(String.valueOf(Constants.tsConfigRues));
        txtNbVilles.setText(String.valueOf(PveToolkit.getTailleListe(Constants.listeVilles)));
        txtTsRues.setText(String.valueOf(Constants.tsConfigRues));
        txtNbRues.setText(String.valueOf(PveToolkit.getTailleListe(Constants.hRues)));
        txtTsPays.setText(String.valueOf(Constants.tsConfigPays));
        txtNbPays.setText(String.valueOf(PveToolkit.getTailleListe(Constants.listePays)));
        txtTsMarques.setText(String.valueOf(Constants.tsConfigMarques));
        txtNbMarques.setText(String.valueOf(PveToolkit.getTailleListe(Constants.listeMarques)));
        txtTsControles.setText(String.valueOf(Constants.tsConfigControles));
        txtNbControles.setText(String.valueOf(PveToolkit.getTailleListe(Constants.listeControles)));
        txtTsArretes.setText(String.valueOf(Constants.tsConfigArretes));
        txtNbArretes.setText(String.valueOf(PveToolkit.getTailleListe(Constants.listeArretes)));
        // The reference database supplies its version and NATINF count. If opening or querying
        // throws SQLiteException, both rows fall back to "N/A".
        try {
            DataSource dS = new DataSource(this);
            dS.open();
            txtRefNatinf.setText(dS.getVersionReferentiel());
            txtNbNatinf.setText(String.valueOf(dS.getNbNatinfs()));
        } catch (SQLiteException e) {
            e.printStackTrace();
            txtRefNatinf.setText("N/A");
            txtNbNatinf.setText("N/A");
        }

        txtFVV.setText(Constants.VERSION_FVV);
        // The label reads "LogipolVe : " followed by SOFTWARE_DL and then VERSION_LVE_TELROREN in
        // parentheses; tapping it opens the update options.
        txtVersionLVe.setText("LogipolVe : " + Constants.SOFTWARE_DL + " (" + Constants.VERSION_LVE_TELROREN + ")");
        txtVersionLVe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the network is unavailable or offline mode is on, the update options are
                // never shown.
                if(!Constants.NETWORK_DISPONIBLE || Constants.MODE_HORS_LIGNE)
                    PveToolkit.afficheTopSnackbar(ParametresActivity.this, "Réseau indisponible", Snackbar.LENGTH_LONG, R.color.rouge);
                else {
                    // Vérifier and Forcer both show a blocking spinner and start CheckVersion with
                    // this activity as the callback; the result comes back through
                    // onUpdateVersion.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
                    builder.setMessage("Sélectionnez une option de mise à jour : ")
                            .setCancelable(true)
                            .setPositiveButton("Vérifier", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Affiche un dialogue de progression
                                    progressSpinner = new ProgressDialog(ParametresActivity.this);
                                    progressSpinner.setMessage("Vérification de la mise à jour en cours ...");
                                    progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressSpinner.setCancelable(false);
                                    progressSpinner.setCanceledOnTouchOutside(false);
                                    progressSpinner.show();
                                    // On API 24 and later, StrictMode's
                                    // disableDeathOnFileUriExposure is called by reflection
                                    // because it is not in the public SDK. Any failure is only
                                    // printed, and the update check still runs.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        try {
                                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                            m.invoke(null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Vérifier passes the stored SOFTWARE_DL as the version
                                    // argument.
                                    new CheckVersion(getBaseContext(),
                                            "LogipolPve",
                                            Constants.EN_DEV,
                                            Constants.SOFTWARE_DL,
                                            Constants.VERSION_LVE_TELROREN,
                                            Constants.DIR_TEMP,
                                            ParametresActivity.this).execute();
                                }
                            })
                            .setNeutralButton("Forcer", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Affiche un dialogue de progression
                                    progressSpinner = new ProgressDialog(ParametresActivity.this);
                                    progressSpinner.setMessage("Téléchargement de la mise à jour en cours ...");
                                    progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressSpinner.setCancelable(false);
                                    progressSpinner.setCanceledOnTouchOutside(false);
                                    progressSpinner.show();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        try {
                                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                            m.invoke(null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Forcer differs from Vérifier only here, passing 1 where
                                    // Vérifier passes Constants.SOFTWARE_DL.
                                    new CheckVersion(getBaseContext(),
                                            "LogipolPve",
                                            Constants.EN_DEV,
                                            1,
                                            Constants.VERSION_LVE_TELROREN,
                                            Constants.DIR_TEMP,
                                            ParametresActivity.this).execute();
                                }
                            })
                            .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // cancel() closes the options dialog without starting any
                                    // check.
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Captured as final so that the three app-button click handlers can re-check installation
        // at click time.
        final PackageManager pm = getApplicationContext().getPackageManager();

        // The label and icon are chosen once, when the screen opens; the click handler checks
        // again, so an app installed since then is launched instead of downloaded.
        if(!PveToolkit.isAppInstalled("com.telroren.logipol.mobile", pm)) {
            btnInstalleLMobile.setText("Installer Logipol Mobile");
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_download_l_mobile);
            // setCompoundDrawables uses the drawable's own bounds, so the 60 by 60 box must be set
            // first or the icon would not be drawn at a usable size.
            img.setBounds( 0, 0, 60, 60 );
            btnInstalleLMobile.setCompoundDrawables( img, null, null, null);
        }
        else {
            btnInstalleLMobile.setText("Lancer Logipol Mobile");
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_launcher_round_logipol_v5);
            img.setBounds( 0, 0, 60, 60 );
            btnInstalleLMobile.setCompoundDrawables( img, null, null, null);
        }
        btnInstalleLMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked in this order: installed apps launch, otherwise an offline terminal gets
                // the init-failure message, otherwise the download dialog opens.
                if(PveToolkit.isAppInstalled("com.telroren.logipol.mobile", pm)) {
                    ouvreDialogueLancementApp("Logipol Mobile", "com.telroren.logipol.mobile");
                }
                else if(!Constants.NETWORK_DISPONIBLE || Constants.MODE_HORS_LIGNE)
                    PveToolkit.afficheTopSnackbar(ParametresActivity.this, ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_INIT), Snackbar.LENGTH_SHORT, R.color.rouge);
                else {
                    // The arguments are the display name, the dialog icon, the base name of the
                    // temporary APK and the download URL.
                    ouvreDialogueTelechargementApp("Logipol Mobile", R.drawable.ic_download_l_mobile, "apk-l-mobile-release", URL_DL_V5);
                }
            }
        });


        // Same installed-or-not labelling and click order as the Logipol Mobile button, for the
        // FPS package.
        if(!PveToolkit.isAppInstalled("com.telroren.logipol.fps", pm)) {
            btnInstalleFPS.setText("Installer le FPS");
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_fps_download);
            img.setBounds( 0, 0, 60, 60 );
            btnInstalleFPS.setCompoundDrawables( img, null, null, null);
        }
        else {
            btnInstalleFPS.setText("Lancer le FPS");
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_launcher_round_logipol_fps);
            img.setBounds( 0, 0, 60, 60 );
            btnInstalleFPS.setCompoundDrawables( img, null, null, null);
        }
        btnInstalleFPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PveToolkit.isAppInstalled("com.telroren.logipol.fps", pm)) {
                    ouvreDialogueLancementApp("FPS", "com.telroren.logipol.fps");
                }
                else if(!Constants.NETWORK_DISPONIBLE || Constants.MODE_HORS_LIGNE)
                    PveToolkit.afficheTopSnackbar(ParametresActivity.this, ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_INIT), Snackbar.LENGTH_SHORT, R.color.rouge);
                else {
                    ouvreDialogueTelechargementApp("FPS", R.drawable.ic_fps_download, "apk-fps-release", URL_DL_FPS);
                }
            }
        });
        // Same pattern again for TEAMVIEWER_PACKAGE_NAME, which uses its own launch and download
        // dialogs, with a fixed file name and URL.
        if(!PveToolkit.isAppInstalled(TEAMVIEWER_PACKAGE_NAME, pm)) {
            btnInstalleTeamViewer.setText("Installer TeamViewer");
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_teamviewer_download);
            img.setBounds( 0, 0, 60, 60 );
            btnInstalleTeamViewer.setCompoundDrawables( img, null, null, null);
        }
        else {
            btnInstalleTeamViewer.setText("Lancer TeamViewer");
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_teamviewer);
            img.setBounds( 0, 0, 60, 60 );
            btnInstalleTeamViewer.setCompoundDrawables( img, null, null, null);
        }
        btnInstalleTeamViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PveToolkit.isAppInstalled(TEAMVIEWER_PACKAGE_NAME, pm)) {
                    ouvreDialogueLancementTeamViewer();
                }
                else if(!Constants.NETWORK_DISPONIBLE || Constants.MODE_HORS_LIGNE)
                    PveToolkit.afficheTopSnackbar(ParametresActivity.this, ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_INIT), Snackbar.LENGTH_SHORT, R.color.rouge);
                else {
                    ouvreDialogueTelechargementTeamViewer();
                }
            }
        });

        // The reset asks for confirmation first; the actual checks run only after Réinitialiser is
        // pressed.
        btnReinitialiseConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
                builder.setTitle("Confirmer la réinitialisation");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage("Êtes vous sûr de vouloir réinitaliser la configuration ?");
                builder.setCancelable(true);
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton("Réinitialiser", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The reset is blocked while any file remains in the MIF folder. Only
                        // NETWORK_DISPONIBLE is checked here; offline mode is not.
                        File dossierMifs = new File(Constants.DIR_MIFS);
                        if(dossierMifs.listFiles().length > 0) {
                            PveToolkit.afficheTopSnackbar(ParametresActivity.this, "Veuillez d'abord transférer les MIFs de ce terminal", Snackbar.LENGTH_LONG, R.color.rouge);
                        }
                        else if(!Constants.NETWORK_DISPONIBLE)
                            PveToolkit.afficheTopSnackbar(ParametresActivity.this, "Réseau indisponible", Snackbar.LENGTH_LONG, R.color.rouge);
                        else {
                            // The configuration is reset before natinf.db is removed, and the full
                            // application restart comes last, so the restart starts from the
                            // cleared state.
                            Constants.resetConfig();
                            new DataSource(ParametresActivity.this).remove(ParametresActivity.this, "natinf.db");
                            PveToolkit.redemarreEntierementAppli(ParametresActivity.this);
                        }
                    }
                });
                builder.create().show();
            }
        });

        // The support report is only attempted when the network is available and offline mode is
        // off.
        btnEnvoiSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Constants.NETWORK_DISPONIBLE || Constants.MODE_HORS_LIGNE)
                    PveToolkit.afficheTopSnackbar(ParametresActivity.this, "Réseau indisponible", Snackbar.LENGTH_LONG, R.color.rouge);
                else {
                    envoiAuSupport(ParametresActivity.this);
                }
            }
        });

        // Preferences are saved before finish(), so the previous screen sees the stored values.
        btnEnregistrer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enregistreParametres();
                finish();
            }
        });
    }

    /**
     * Marks the application as already used, writes the preferences, then calls updatePreferences;
     * this sequence runs when Enregistrer is clicked, just before the activity finishes.
     */
    private void enregistreParametres() {
        Constants.DEJA_UTILISE = true;
        Constants.savePreferences();
        Constants.updatePreferences();
    }

    /**
     * Static so that any Context can send the report. It builds an installation report, uploads it
     * through the checkUpdate service, then sends the logs through envoiLogs.
     */
    public static void envoiAuSupport(Context context) {
        Log.d(TAG, "----> Envoie du rapport au serveur");
        // Toasts shown with this context must be posted from a thread with a looper, so callers
        // run this on the UI thread.
        Toast.makeText(context, "Envoie du rapport au support", Toast.LENGTH_SHORT).show();
        RapportInstallation rapport = new RapportInstallation(context, true);
        WSServiceLogipol wsServiceLogipol = new WSServiceLogipol(context, "checkUpdate");
        // uploadConfig sets the version and report content on the service object, and execute()
        // then sends it.
        wsServiceLogipol.uploadConfig(Constants.SOFTWARE_VERSION, rapport.getRapport());
        wsServiceLogipol.execute();

        // Shown as soon as execute() returns, without checking what it returned.
        Toast.makeText(context, "Rapport envoyé", Toast.LENGTH_LONG).show();

        // Envoie des logs au serveur
        envoiLogs(context);
    }

    /**
     * Dumps logcat to a timestamped file, gathers every log file from the temp and logs folders
     * into a JSON array, deletes each file once it has been added, then uploads the array through
     * the sendLog service.
     */
    public static void envoiLogs(Context context) {
        try {
            // The millisecond timestamp gives each dump a distinct name, for example
            // logipolPve_log_1700000000000.log.
            File logcat = new File(Constants.DIR_TEMP + "/logipolPve_log_" + System.currentTimeMillis() + ".log");
            // "-d" dumps the current buffer and exits, "-v time" prefixes each entry with its
            // time, and "-f" writes to the file; waitFor makes sure the file is complete before
            // the folder is listed below.
            Runtime.getRuntime().exec("logcat -d -v time -f " + logcat.getAbsolutePath()).waitFor();
            File dossierLog = new File(Constants.DIR_TEMP);
            // The listing also picks up the dump just written, because it ends in ".log" and sits
            // in DIR_TEMP.
            File listeLog[] = dossierLog.listFiles();
            JSONArray logsLogiPol = new JSONArray();
            // Each entry is an object with "nom" (the file name) and "contenu" (the file text). A
            // file is deleted only after it has been added, so a file whose read fails stays on
            // disk for a later attempt.
            for(File file : listeLog) {
                if(file.getName().endsWith(".log")) {
                    try {
                        JSONObject logLogiPol = new JSONObject();
                        logLogiPol.put("nom", file.getName());
                        logLogiPol.put("contenu", FileUtil.getStringFromFile(file));
                        logsLogiPol.put(logLogiPol);
                        file.delete();
                    } catch (IOException e) {
                        Log.d(TAG, "----> " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            // The second folder is matched on "log" rather than ".log", so any name that merely
            // ends in those three letters is included too.
            dossierLog = new File(Constants.DIR_LOGS);
            listeLog = dossierLog.listFiles();
            for(File file : listeLog) {
                if(file.getName().endsWith("log")) {
                    try {
                        JSONObject logLogiPol = new JSONObject();
                        logLogiPol.put("nom", file.getName());
                        logLogiPol.put("contenu", FileUtil.getStringFromFile(file));
                        logsLogiPol.put(logLogiPol);
                        file.delete();
                    } catch (IOException e) {
                        Log.d(TAG, "----> " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            // The upload payload carries the collected array under "logs"; its length is logged
            // just before sending.
            JSONObject copieLogs = new JSONObject();
            copieLogs.put("blabla", logcat);
            copieLogs.put("logs", logsLogiPol);

            Log.d(TAG, "----> Envoie des logs au serveur, taille : " + logsLogiPol.length());
            WSServiceLogipol wsServiceLog = new WSServiceLogipol(context, "sendLog");
            wsServiceLog.uploadLog(copieLogs);
            // execute() runs here, on the caller's thread, and the response object is logged.
            Log.d(TAG, "envoiLogs: ---> Réponse : " + wsServiceLog.execute().getObjet());
            Toast.makeText(context, "Logs envoyé", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.d(TAG, "----> " + e.getMessage());
            e.printStackTrace();
        } catch (JSONException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then downloads the APK at URL_DL_TEAMVIEWER to a fixed file in
     * DIR_TEMP and opens the installer on success.
     */
    private void ouvreDialogueTelechargementTeamViewer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
        builder.setTitle("Information");
        builder.setMessage("L'application TeamViewer va être téléchargée sur votre terminal");
        builder.setIcon(ContextCompat.getDrawable(ParametresActivity.this, R.drawable.ic_teamviewer_download));
        builder.setCancelable(false);
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A new progress dialog is created for each download, before execute() runs,
                // because DownloadTask.onPreExecute shows it synchronously during execute().
                mProgressDialog = new ProgressDialog(ParametresActivity.this);
                mProgressDialog.setMessage("Téléchargement de l'application TeamViewer en cours, veuillez patienter");
                // It starts indeterminate; the first progress update switches it to a 0-100 bar
                // once the file size is known.
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                // Each run reuses the same temporary path, so a new download overwrites the
                // previous APK.
                File teamviewerApk = new File(Constants.DIR_TEMP + "/apkTeamViewer.apk");
                final DownloadTask downloadTask = new DownloadTask(ParametresActivity.this, teamviewerApk);
                downloadTask.execute(URL_DL_TEAMVIEWER);
                // The listener cancels the task if the progress dialog is cancelled. The dialog is
                // not cancelable by the user, so only a programmatic cancel() reaches it.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadTask.cancel(true);
                    }
                });
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // The message view can only be found after show(); it is centred to match the other
        // dialogs on this screen.
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Generic version of the dialog above. nomApp fills both messages, and the APK is saved as
     * DIR_TEMP/<nomTmpFichierTelecharge>.apk, for example apk-fps-release.apk.
     */
    private void ouvreDialogueTelechargementApp(String nomApp, int ressourceIdIcone, String nomTmpFichierTelecharge, String urlDl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
        builder.setTitle("Information");
        builder.setMessage("L'application "+ nomApp +" va être téléchargée sur votre terminal");
        builder.setIcon(ContextCompat.getDrawable(ParametresActivity.this, ressourceIdIcone));
        builder.setCancelable(false);
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mProgressDialog = new ProgressDialog(ParametresActivity.this);
                mProgressDialog.setMessage("Téléchargement de l'application "+ nomApp +" en cours, veuillez patienter");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                // The file name comes from the caller, so each app keeps its own temporary APK.
                File apkTelecharge = new File(Constants.DIR_TEMP + "/" + nomTmpFichierTelecharge + ".apk");
                final DownloadTask downloadTask = new DownloadTask(ParametresActivity.this, apkTelecharge);
                downloadTask.execute(urlDl);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadTask.cancel(true);
                    }
                });
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Asks for confirmation before opening the installed package named by TEAMVIEWER_PACKAGE_NAME.
     */
    private void ouvreDialogueLancementTeamViewer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
        builder.setTitle("Information");
        builder.setMessage("Vous allez être redirigé vers l'application TeamViewer");
        builder.setIcon(ContextCompat.getDrawable(ParametresActivity.this, R.drawable.ic_teamviewer));
        builder.setCancelable(false);
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity. The caller has just checked the installation, and startActivity then
                // opens the app.
                Intent mIntent = getPackageManager().getLaunchIntentForPackage(TEAMVIEWER_PACKAGE_NAME);
                startActivity(mIntent);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Same confirmation-then-launch flow for any package passed in; nomApp only changes the
     * message, while the icon stays fixed.
     */
    private void ouvreDialogueLancementApp(String nomApp, String packageAppCible) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
        builder.setTitle("Information");
        builder.setMessage("Vous allez être redirigé vers l'application "+ nomApp);
        builder.setIcon(ContextCompat.getDrawable(ParametresActivity.this, R.drawable.ic_launcher_round_logipol_fps));
        builder.setCancelable(false);
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageAppCible);
                startActivity(mIntent);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }


    /**
     * Called by CheckVersion once a check finishes. The spinner is always dismissed first,
     * whichever software name arrives; results for any software other than "LogipolPve" are then
     * ignored.
     */
    @Override
    public void onUpdateVersion(long versionDl, String software, int thisVersion, int versionTelroren, boolean forcer) {
        progressSpinner.dismiss();
        if(software.equals("LogipolPve")) {
            // Up to date when the downloaded version equals SOFTWARE_DL and this version is not
            // newer than versionTelroren. For example, stored 12 with versionDl 12, thisVersion 3
            // and versionTelroren 3 shows the snackbar, while versionDl 13 goes on to the next
            // branches.
            if(Constants.SOFTWARE_DL == versionDl && thisVersion <= versionTelroren) {
                PveToolkit.afficheTopSnackbar(ParametresActivity.this, "L'application est à jour", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
            }
            else if(forcer) {
                // On a forced result, only the new download version is stored and saved; no
                // further check is started from here.
                Constants.SOFTWARE_DL = versionDl;
                Constants.savePreferences();
            }
            else {
                // Affiche un dialogue de progression
                progressSpinner = new ProgressDialog(ParametresActivity.this);
                // Otherwise, a new spinner replaces the dismissed one and a second CheckVersion
                // runs with the same arguments as the Forcer button, whose result comes back to
                // this method.
                progressSpinner.setMessage("Téléchargement de la mise à jour en cours ...");
                progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressSpinner.setCancelable(false);
                progressSpinner.setCanceledOnTouchOutside(false);
                progressSpinner.show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                new CheckVersion(getBaseContext(),
                        "LogipolPve",
                        Constants.EN_DEV,
                        1,
                        Constants.VERSION_LVE_TELROREN,
                        Constants.DIR_TEMP,
                        ParametresActivity.this).execute();
            }
        }
    }

    @Override
    public void setCallback(CameraTelrorenCallback callback) {
        
    }

    /**
     * Runs when a card is detected again. It rebuilds the agent label, its info dialog and the
     * card rows, using the same rules as onCreate, but only when an agent is connected and the
     * agent data is present; otherwise nothing changes.
     */
    @Override
    public void carteRevenue(Carte carte) {
        if(Constants.AGENT_CONNECTE && BlockData.agentVerbalisateur != null) {
            nomAgent.setText(BlockData.agentVerbalisateur.getNc() + " - " + BlockData.agentVerbalisateur.getMatricule());
            nomAgent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
                    builder.setTitle("Informations de l'agent");
                    builder.setMessage("Nom : " + BlockData.agentVerbalisateur.getNom()
                            + "\nPrénom : " + BlockData.agentVerbalisateur.getPrenom()
                            + "\nMatricule : " + BlockData.agentVerbalisateur.getMatricule()
                            + "\nQualification : " + BlockData.agentVerbalisateur.getQualification()
                            + "\n");
                    builder.setIcon(ContextCompat.getDrawable(ParametresActivity.this, R.drawable.smartcard));
                    builder.setCancelable(false);
                    builder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Centre le message de la boite de dialogue.
                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
                    positiveButtonLL.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    positiveButton.setLayoutParams(positiveButtonLL);
                    TextView textView = dialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            });
            // As in onCreate, the agent key expiry is formatted only inside the connected-agent
            // branch.
            txtExpCleAgent.setText(Constants.DATE_FORMAT.format(Constants.DATE_EXP_CLE_AGENT));
            // The card object can still be null here, in which case the licence shows "N/A" rather
            // than "Carte absente" and the card row is hidden.
            if (Constants.CARTE != null) {
                Date date = Constants.CARTE.getLicenceEndDateEnDate();
                if(date != null) txtExpLicence.setText(Constants.DATE_FORMAT.format(date));
                else txtExpLicence.setText("N/A");
                tbRowCarte.setVisibility(View.VISIBLE);
                tvCarte.setText(Constants.CARTE.getSerialNumber());
                tvCarte.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Constants.CARTE.dialogueChangePin(ParametresActivity.this);
                    }
                });
            }
            else {
                txtExpLicence.setText("N/A");
                tbRowCarte.setVisibility(View.GONE);
                tvCarte.setText("");
                tvCarte.setOnClickListener(null);
            }
        }
    }

    /**
     * Runs when the card is removed. Every agent and card row goes back to its "Carte absente"
     * state, and the label again leads to the PIN dialog through the tap counter.
     */
    @Override
    public void carteRetiree(Carte carte) {
        // Uses the same labels as the no-agent branch of onCreate, so both paths leave the screen
        // in the same state.
        nomAgent.setText("Carte absente");
        txtExpCleAgent.setText("Carte absente");
        txtExpLicence.setText("Carte absente");
        tbRowCarte.setVisibility(View.GONE);
        tvCarte.setText("");
        tvCarte.setOnClickListener(null);
        // The counter is not reset when this dialog opens, only after a correct PIN. Once five
        // taps have been counted, every later tap reopens the dialog until a valid PIN is entered.
        nomAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, with the counter at 3, two taps raise it to 5 and the third opens
                // the dialog.
                if(clicksCarteAbsente >= 5) {
                    // The keyboard handling and the input setup match the onCreate version: a
                    // forced show when the dialog opens and an implicit hide on Annuler.
                    final InputMethodManager imm = (InputMethodManager)ParametresActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParametresActivity.this);
                    builder.setTitle("Veuillez renseigner le code PIN d'accès aux paramètres d'administation");
                    final EditText input = new EditText(ParametresActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                    builder.setView(input);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                        }
                    });
                    dialoguePinParametresAdmin = builder.create();
                    dialoguePinParametresAdmin.show();
                    input.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            dialoguePinParametresAdmin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                            return false;
                        }
                    });
                    // The same checks as in onCreate, in the same order: a format error, then the
                    // fixed value, then the development-only "0000".
                    dialoguePinParametresAdmin.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 4) {
                                input.setError("Le code PIN est composé de 4 chiffres");
                            } else if (input.getText().toString().equals("2019")) {
                                Intent intent = new Intent(ParametresActivity.this, ParametresAdministration.class);
                                startActivity(intent);
                                dialoguePinParametresAdmin.dismiss();
                                // Resetting here, and not when the dialog opens, is what keeps the
                                // dialog reachable with a single tap after a cancel.
                                clicksCarteAbsente = 0;
                            } else if (Constants.EN_DEV && input.getText().toString().equals("0000")) {
                                Intent intent = new Intent(ParametresActivity.this, ParametresAdministration.class);
                                startActivity(intent);
                                dialoguePinParametresAdmin.dismiss();
                                clicksCarteAbsente = 0;
                            } else {
                                input.setError("Code PIN incorrect");
                            }
                        }
                    });
                }
                else {
                    // Every tap below the threshold only counts; nothing is shown yet.
                    clicksCarteAbsente++;
                }
            }
        });
    }

    /**
     * Drives the concentrator exchange as a state machine. The current step number selects the
     * case, and each handled case re-targets wsConcentrateur to the next step before making the
     * next call.
     */
    private class ParametresCallback implements WSCallback {

        /**
         * STEP_AUTH_TERMINAL is the first step, passed to the WsConcentrateur constructor in
         * onCreate.
         */
        private static final int STEP_AUTH_TERMINAL = 1;
        private static final int STEP_CHECK_SERVEUR = 2;
        /**
         * No case in the switch handles STEP_FIN_TRANSMITION, so the result of finTransmition is
         * only logged.
         */
        private static final int STEP_FIN_TRANSMITION = 3;

        /**
         * Every result, whatever its step, is first logged as JSON indented by three spaces; a
         * formatting failure only prints its stack trace.
         */
        public void onResultWS(int step, JSONObject result) {
            try {
                Log.d(TAG, "onResultWS: " + result.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            switch(step) {
                case STEP_AUTH_TERMINAL:
                    // Success means no "error" key, no "errors" key and codeRetour equal to 0.
                    // optInt returns 0 when the key is missing, so a reply without codeRetour also
                    // counts as success.
                    if(!result.has("error") && !result.has("errors") && result.optInt("codeRetour") == 0) {
                        Log.d(TAG, "onResultWS: " + result.optString("dateDerniereConnexion"));
                        Log.d(TAG, "onResultWS: " + Constants.DERNIERE_CONNEXION);
                        // The last transmission date, connection ID, page and serial number are
                        // copied into Constants and saved. The connection ID is needed later by
                        // finTransmition.
                        Constants.DERNIERE_TRANSMISSION = DateUtil.toDate(result.optString("dateDerniereTransmitionMIF"));
                        Constants.ID_CONNEXION_CONCENTRATEUR = result.optString("connexionId");
                        Constants.ID_PAGE_CNT = result.optString("page");
                        Constants.ID_TERM_CNT = result.optString("numeroSerie");
                        Constants.savePreferences();

                        // The next step must be set before ping is called, so that its result is
                        // dispatched to STEP_CHECK_SERVEUR.
                        wsConcentrateur.setCallback(this, STEP_CHECK_SERVEUR);
                        wsConcentrateur.ping(Constants.IMEI, Constants.CODE_CLIENT);
                    }
                    else if(result.has("errors") && result.optJSONArray("errors").optJSONObject(0).optInt("codeRetour") == 100) {
                        // A first entry in "errors" with codeRetour 100 shows the client-code
                        // error together with the terminal identifiers; the message uses the
                        // values held before this reply.
                        PveToolkit.erreurCodeClient("Erreur d'authentification"
                                , "Le terminal n'est pas initialisé au CNT ou le code client est incorrect."
                                        + "\nCode client : "+ Constants.CODE_CLIENT
                                        + "\nIMEI : "+ Constants.IMEI
                                        + "\nNuméro de série : "+ Constants.CODE_CLIENT + Constants.ID_TERM_CNT
                                        + "\nID Page : "+ Constants.ID_PAGE_CNT
                                        + "\nNom du terminal : "+ Constants.TERMINAL_NOM_LOGIPOL
                                , ParametresActivity.this);
                    }
                    else {
                        // Any other failure shows a generic error without restarting the
                        // application, and the chain stops here, so the status dot is never set.
                        PveToolkit.erreurChargementSansRedemarrer("Erreur d'authentification", "Une erreur est survenue, veuillez réessayer", ParametresActivity.this);
                    }
                    break;
                case STEP_CHECK_SERVEUR:
                    // The dot turns green unless the ping reply has an "error" key. finTransmition
                    // is called whatever the result, closing the connection opened by
                    // authTerminal.
                    if(!result.has("error")) {
                        imgCoConcentrateur.setImageDrawable(ContextCompat.getDrawable(ParametresActivity.this, R.drawable.rond_vert));
                    }
                    else {
                        imgCoConcentrateur.setImageDrawable(ContextCompat.getDrawable(ParametresActivity.this, R.drawable.rond_rouge));
                    }

                    wsConcentrateur.setCallback(this, STEP_FIN_TRANSMITION);
                    wsConcentrateur.finTransmition(Constants.IMEI, Constants.CODE_CLIENT, "toto", Constants.ID_CONNEXION_CONCENTRATEUR);
                    break;
            }
        }
    }

    /**
     * Downloads a single URL to the given file on a background thread, holds a partial wake lock
     * during the download, reports a percentage to mProgressDialog and, on success, opens the
     * package installer for the file.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * The activity is used for system services, snackbars, the FileProvider URI and starting
         * the installer.
         */
        private AppCompatActivity activity;
        private PowerManager.WakeLock mWakeLock;
        private File fichier;

        /**
         * The destination file is fixed at construction, and execute() takes the URL.
         */
        public DownloadTask(AppCompatActivity activity, File fichier) {
            this.activity = activity;
            this.fichier = fichier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running if the screen turns off during the
            // download; the screen itself can still turn off. It is released in onPostExecute.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            // mProgressDialog must already be assigned, which the download dialogs ensure before
            // calling execute().
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL passed to execute() is used.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 stops before the file is opened and returns the
                    // code and message, which onPostExecute shows as an error.
                    return "Retour du serveur : " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // getContentLength gives -1 when the server does not send a length; in that case
                // no progress is published and the dialog stays indeterminate.
                output = new FileOutputStream(fichier);

                // The file is copied in 4 KB chunks; read() returns -1 at the end of the stream.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Cancellation is checked once per chunk, and a cancelled task returns null
                // without writing that chunk.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow on large files. For example,
                    // 2048 of 8192 bytes gives 204800 / 8192 = 25 percent.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception becomes the error text through its toString, for example an
                // UnknownHostException with the host name.
                return e.toString();
            } finally {
                // The output is closed before the input, close failures are ignored, and the
                // connection is always disconnected, on success and on error alike.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Null means success; every failure path returns a non-null message.
            return null;
        }

        /**
         * Runs on the UI thread. The first update switches the dialog to a determinate 0-100 bar,
         * and later updates only move the bar.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        /**
         * On the UI thread, the wake lock is released and the dialog closed first; then a non-null
         * result is shown as an error, and a null result opens the installer if the file exists.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null) {
                PveToolkit.afficheTopSnackbar(activity, "Erreur lors du téléchargement : " + result, Snackbar.LENGTH_LONG, R.color.rouge);
            }
            else {
                // A null result with no file on disk is still reported as a download error.
                if (fichier.exists()) {
                    PveToolkit.afficheTopSnackbar(activity, "Fichier téléchargé : " + result, Snackbar.LENGTH_LONG, R.color.bleuClair);
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK lets the installer start as its own task from this
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    // FileProvider needs a provider declared with the authority "<application
                    // id>.provider" that covers DIR_TEMP; otherwise getUriForFile throws
                    // IllegalArgumentException.
                    Uri uriDuFichier = FileProvider.getUriForFile(activity,
                            activity.getApplicationContext().getPackageName()
                                    + ".provider", fichier);
                    Log.d(TAG, uriDuFichier.toString());
                    // The APK MIME type makes ACTION_VIEW resolve to the system package installer.
                    intent.setDataAndType(uriDuFichier, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI of a file it could
                    // not otherwise reach.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.d(TAG, "On installe le nouvel apk");
                    activity.startActivity(intent);
                }
                else {
                    PveToolkit.afficheTopSnackbar(activity, "Erreur lors du téléchargement", Snackbar.LENGTH_LONG, R.color.rouge);
                }
            }
        }
    }

    /**
     * Like DownloadTask, but for several URLs downloaded one after another. URL number n is
     * written to files[n - 1], so files must hold at least as many entries as there are URLs.
     */
    private class MultipleDownloadsTask extends AsyncTask<String, Integer, String> {

        private AppCompatActivity activity;
        private PowerManager.WakeLock mWakeLock;
        /**
         * Destination files, matched to the URLs by index.
         */
        private File[] files;

        public MultipleDownloadsTask(AppCompatActivity activity, File[] files) {
            this.activity = activity;
            this.files = files;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        /**
         * The loop stops at the first failing URL and returns its message; files already
         * downloaded stay on disk, but the installer is not opened for any of them.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // cpt counts files from 1 for the "n/total" message, and cpt - 1 indexes the
                // destination array.
                int cpt = 0;
                for(String urlS: sUrl) {
                    cpt++;
                    mProgressDialog.setMessage("Téléchargement du fichier " + cpt + "/" + sUrl.length);
                    URL url = new URL(urlS);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Retour du serveur : " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    // For example, the second URL, with cpt at 2, is written to files[1].
                    output = new FileOutputStream(files[cpt - 1]);

                    byte data[] = new byte[4096];
                    // total restarts at 0 for each file, so the progress bar goes from 0 to 100
                    // once per file.
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // allow canceling with back button
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                    // The streams and connection of each file are closed before the next URL opens
                    // new ones; the finally block below closes the last ones again.
                    output.close();
                    if (input != null)
                        input.close();
                    if (connection != null)
                        connection.disconnect();
                }
            } catch (Exception e) {
                // The stack trace is printed here, and the message is returned as the error shown
                // by onPostExecute.
                e.printStackTrace();
                return e.toString();
            } finally {
                // Closes whatever streams and connection were open when the loop ended or failed,
                // ignoring close errors.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Null means every URL was downloaded.
            return null;
        }

        /**
         * Same switch to a determinate bar as in DownloadTask, driven by the percentage of the
         * current file.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        /**
         * The wake lock is released and the dialog closed before the results are handled.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mProgressDialog.dismiss();
            // Any error message stops here, and no installer is opened.
            if (result != null) {
                Log.d(TAG, "onPostExecute: " + result);
                PveToolkit.afficheTopSnackbar(activity, "Erreur lors du téléchargement : " + result, Snackbar.LENGTH_LONG, R.color.rouge);
            }
            else {
                // Each file that exists gets its own installer intent, in array order, so several
                // installers can be started one after another.
                for(int i = 0; i < files.length; i++) {
                    if (files[i].exists()) {
                        PveToolkit.afficheTopSnackbar(activity, "Fichier téléchargé : " + result, Snackbar.LENGTH_LONG, R.color.bleuClair);
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uriDuFichier = FileProvider.getUriForFile(activity,
                                activity.getApplicationContext().getPackageName()
                                        + ".provider", files[i]);
                        Log.d(TAG, uriDuFichier.toString());
                        intent.setDataAndType(uriDuFichier, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Log.d(TAG, "On installe le nouvel apk");
                        activity.startActivity(intent);
                    } else {
                        // A missing file is reported with an error snackbar, and the loop then
                        // goes on to the remaining files.
                        PveToolkit.afficheTopSnackbar(activity, "Erreur lors du téléchargement", Snackbar.LENGTH_LONG, R.color.rouge);
                    }
                }
            }
        }
    }
}

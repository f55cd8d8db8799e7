/*
 * Drives the screen where an agent records when and where the offence chosen beforehand was
 * observed, then hands over to the next screen chosen by MoteurPve. onCreate checks the selected
 * NatInf, either resets or keeps the shared BlockData session, fills the lists, and prefills the
 * date, city, street and GPS fields. It then attaches the validation handler to the vehicle-type
 * button. That handler checks the date, then the postal, PK/PR or GPS address picked by the radio
 * group, and writes the results into BlockData and the Constants preferences. It also records the
 * NatInf in a recent-use file. A reverse GPS lookup answers through the inner callback, which
 * fills city and street through the shared newAdresse field, while small dialogs show NatInf
 * reminders, legal texts and details.
 */
package com.telroren.logipol.android.logipolve;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.logipol.android.logipolve.objets.AdresseInf;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.objets.Categorie;
import com.telroren.logipol.android.logipolve.objets.ComplementsAdr;
import com.telroren.logipol.android.logipolve.objets.Controle;
import com.telroren.logipol.android.logipolve.objets.Geolocalisation;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.objets.Ville;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.AlerteText;
import com.telroren.logipol.android.logipolve.util.AppelGps;
import com.telroren.logipol.android.logipolve.util.DateTimeWatcherConstatation;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.logipolve.util.WsProvisioning;
import com.telroren.logipol.android.util.WSCallback;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Screen activity. Each view field below is looked up once in onCreate. Session data lives in
 * static BlockData and Constants fields that outlive this instance, so the order in which onCreate
 * reads and writes them matters.
 */
public class ConstatationInfActivity extends BaseActivityLVe {

    // Déclaration de la TAG
    final String TAG = "LOGIPOL_PVE_CONSTAT";

    /**
     * Date and time entry. Its text is parsed with Constants.DATE_TIME_FORMAT only when the
     * vehicle-type button is pressed, and it carries two independent listeners: an AlerteText and
     * a DateTimeWatcherConstatation.
     */
    private EditText txtDateConstatation;
    private TextView txtNatinf;
    private TextView txtDescriptionNatinf;
    private TextView txtRappelNatinf;
    private TextView txtTextesNatinf;
    private TextView txtInfosNatinf;
    private CheckBox checkOperateur;
    private CheckBox checkArrete;
    private CheckBox checkVehicule;
    /**
     * Tapping it opens PrendrePhotoActivity; txtBadgePhotos shows BlockData.compteurPhoto and is
     * refreshed in onResume, once the photo screen returns.
     */
    private ImageView imageViewCamera;
    private TextView txtBadgePhotos;
    private LinearLayout layoutOperateur;
    private Spinner spinnerOperateur;
    /**
     * Opens SaisieOperateurActivity with request code 1, which is the only code onActivityResult
     * reacts to.
     */
    private Button btnModifierOperateur;
    private Button btnTypeVehicule;
    /**
     * Street entry, with suggestions from the selected city's streets. The adapter behind it is
     * replaced on each city selection and by the GPS callback.
     */
    private AutoCompleteTextView autoCompleteTextViewRues;
    private EditText txtNbRue;
    private Spinner spBisTer;
    private CheckBox checkComplement;
    private LinearLayout layoutComplements;
    private Spinner spDesignation;
    private AutoCompleteTextView autoTextNatureComplement;
    private EditText txtLibelleComplement;
    private EditText txtPkPr;
    private EditText txtCircVers;
    private Spinner spVilles;
    /**
     * Adapter over Constants.listeVilles. It is kept as a field because afficheBlockdata and the
     * GPS callback both scan it by position to select a city, so its order must stay that of the
     * sorted list.
     */
    private ArrayAdapter adapterVillesList;
    /**
     * Its checked button picks the address mode: postal, PK/PR or GPS. The group listener switches
     * layouts, and validation runs the matching branch.
     */
    private RadioGroup radioGroupAdrInf;
    private RadioButton radioBtnPostal;
    private RadioButton radioBtnPkPr;
    private RadioButton radioBtnGPS;
    private LinearLayout layoutRueComplement;
    private LinearLayout layoutCommune;
    private LinearLayout layoutRue;
    private RelativeLayout layoutPkPr;
    private LinearLayout layoutGPS;
    private RelativeLayout layoutCommuneRue;
    private EditText txtLatitude;
    private EditText txtLongitude;
    private Button btnGps;

    // Déclaration des variables de classes
    private Date dateConstatation = null;
    /**
     * Default constatation time. onCreate moves it one minute back before showing it in the date
     * field.
     */
    private Date dateNow = new Date();

    // Déclaration de l'adresse à renseigner
    private String newAdresse = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_constatation_inf);

        // Récupération de toutes les vues concernées
        txtDateConstatation = findViewById(R.id.date_constatation);
        txtNatinf = findViewById(R.id.txt_natinf);
        txtDescriptionNatinf = findViewById(R.id.txt_description_natinf);
        txtRappelNatinf = findViewById(R.id.txt_rappel_natinf);
        txtTextesNatinf = findViewById(R.id.txt_textes_natinf);
        txtInfosNatinf = findViewById(R.id.txt_infos_natinf);
        checkOperateur = findViewById(R.id.checkbox_operateur);
        checkArrete = findViewById(R.id.checkbox_arrete);
        checkVehicule = findViewById(R.id.checkbox_vehicule);
        imageViewCamera = findViewById(R.id.imageview_camera);
        txtBadgePhotos = findViewById(R.id.txt_badge_photos);
        layoutOperateur = findViewById(R.id.layout_operateur);
        spinnerOperateur = findViewById(R.id.spinner_operateur);
        btnModifierOperateur = findViewById(R.id.btn_modifier_operateur);
        btnTypeVehicule = findViewById(R.id.btn_type_vehicule);
        autoCompleteTextViewRues = findViewById(R.id.autoCompleteTextViewRues);
        txtNbRue = findViewById(R.id.txt_nb_rue);
        spBisTer = findViewById(R.id.sp_bis_ter);
        checkComplement = findViewById(R.id.checkbox_complement);
        layoutComplements = findViewById(R.id.layout_complements);
        spDesignation = findViewById(R.id.sp_designation);
        autoTextNatureComplement = findViewById(R.id.autoCompleteTextViewNatureVoie);
        txtLibelleComplement = findViewById(R.id.txt_libelle_voie);
        txtPkPr = findViewById(R.id.txt_pk_pr);
        txtCircVers = findViewById(R.id.txt_circ_vers);
        spVilles = findViewById(R.id.spinnerVilles);
        radioGroupAdrInf = findViewById(R.id.radio_group_adr_inf);
        radioBtnPostal = findViewById(R.id.radio_btn_postal);
        radioBtnPkPr = findViewById(R.id.radio_btn_pk_pr);
        radioBtnGPS = findViewById(R.id.radio_btn_gps);
        layoutRueComplement = findViewById(R.id.layout_rue_complement);
        layoutCommune = findViewById(R.id.layout_commune);
        layoutRue = findViewById(R.id.layout_rue);
        layoutPkPr = findViewById(R.id.layout_pk_pr);
        layoutGPS = findViewById(R.id.layout_gps);
        layoutCommuneRue = findViewById(R.id.layout_commune_rue);
        txtLatitude = findViewById(R.id.txt_latitude_gps);
        txtLongitude = findViewById(R.id.txt_longitude_gps);
        btnGps = findViewById(R.id.btn_gps);

        // Récupération de la NATINF choisie
        Natinf natinf = MoteurPve.getNatinf();
        // Without a chosen NatInf nothing here can be filled, so the activity closes. The return
        // matters because finish() does not stop the rest of onCreate from running.
        if (natinf == null) {
            Toast.makeText(getApplicationContext(), "Une erreur s'est produite lors du " +
                    "choix de la NatInf", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initialisation du choix de la catégorie
        int codeInfraction = natinf.getCodeNatinf();
        // The category is looked up at most once per session. A value already in
        // BlockData.choixCategorie is kept; otherwise it is read from the database by NatInf code,
        // and a missing row ends the activity before anything else is set.
        if (BlockData.choixCategorie == null) {
            DataSource dataSource = new DataSource(this);
            dataSource.open();
            Categorie infCourante = dataSource.getCategorie(codeInfraction);
            if (infCourante == null) {
                Toast.makeText(getApplicationContext(), "Une erreur s'est produite, veuillez réessayer",
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                BlockData.choixCategorie = infCourante;
            }
        }

        // Vérification que la NATINF n'est pas abrogée
        boolean natinfBloquee = false;
        // Codes are compared as text, so code 6126 matches a list entry "6126". The loop runs to
        // the end even after a match, but the flag can only turn true.
        for (String saisieNatinf : ListesPve.listeNatinfsAbroges) {
            if (saisieNatinf.equals(String.valueOf(codeInfraction))) {
                natinfBloquee = true;
            }
        }
        if (natinfBloquee) {
            Toast.makeText(getApplicationContext(), "Saisie impossible avec cette NatInf",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Réinitialisation des données si ni nouvelle saisie ni reprise de saisie
        if (!BlockData.bNouvelleSaisie && !BlockData.bRepriseSaisie) {
            BlockData.resetApresChoixInf();
        }
        // Indique qu'une saisie est en cours
        BlockData.bSaisieEnCours = true;

        // ****************  Suppression des photos temporaires si il ne s'agit pas d'une reprise de données ****************
        File dirTmp = new File(Constants.DIR_TEMP);
        File[] fichiersOblit = dirTmp.listFiles();
        for (File fichierPhoto : fichiersOblit) {
            if (!BlockData.bRepriseSaisie) {
                if (fichierPhoto.getName().contains("photo_pve")) {
                    //noinspection ResultOfMethodCallIgnored
                    fichierPhoto.delete();
                }
            }
        }

        // Ajout des TextWatcher pour l'ensemble des champs obligatoires
        txtDateConstatation.addTextChangedListener(new AlerteText(this, txtDateConstatation,
                R.drawable.warning));
        autoCompleteTextViewRues.addTextChangedListener(new AlerteText(this, autoCompleteTextViewRues
                , R.drawable.warning));
        txtPkPr.addTextChangedListener(new AlerteText(this, txtPkPr,
                R.drawable.warning));
        txtCircVers.addTextChangedListener(new AlerteText(this, txtCircVers,
                R.drawable.warning));
        // Appel du DateTimeWatcher
        txtDateConstatation.addTextChangedListener(new DateTimeWatcherConstatation(txtDateConstatation,
                this));

        // On enlève une minute et on définit la date par défaut
        dateNow = DateUtil.ajouteMinutes(dateNow, -1);
        txtDateConstatation.setText(Constants.DATE_TIME_FORMAT.format(dateNow));

        // The operator section starts hidden. The checkbox listener toggles it, and
        // afficheBlockdata or onActivityResult can tick the box later, which shows it.
        checkOperateur.setChecked(false);
        layoutOperateur.setVisibility(View.GONE);

        // Affichage de la NATINF choisie
        txtNatinf.setText(String.valueOf(natinf.getCodeNatinf()));
        txtDescriptionNatinf.setText(natinf.getLibelleNatinf());

        // Affichage des rappels éventuels pour la NatInf choisie
        if (natinf.getModeAffichageRappel().equals("SYSTEMATIQUE") ||
                natinf.getModeAffichageRappel().equals("A_LA_DEMANDE")) {
            if (natinf.getRappel() != null) {
                txtRappelNatinf.setVisibility(View.VISIBLE);
                if (natinf.getModeAffichageRappel().equals("SYSTEMATIQUE")) {
                    afficheRappel();
                }
                txtRappelNatinf.setPaintFlags(txtRappelNatinf.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txtRappelNatinf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        afficheRappel();
                    }
                });
            }
        }

        // Affichage d'un message si aucun moyen de contrôle valide n'existe pour la NatInf
        if (natinf.getCategorie().equals("Alcoolémie")) {
            parcoursListe("alcoolemie");
        }
        if (natinf.getCategorie().equals("Vitesse")) {
            parcoursListe("vitesse");
        }
        if (natinf.getCodeNatinf() == 6126) {
            parcoursListe("bruit");
        }
        if (natinf.getCodeNatinf() == 9920) {
            parcoursListe("pollution");
        }

        // Affichage d'un message si un APJA souhaite saisir pour une NatInf alcoolémie
        if (natinf.getCategorie().equals("Alcoolémie") && BlockData.agentVerbalisateur != null) {
            if (BlockData.agentVerbalisateur.getQualification().equals("APJA")) {
                afficheWarning("Attention", "Un agent ayant pour fonction APJA peut ne pas " +
                        "être autorisé à saisir avec cette NATINF");
            }
        }

        // Comportement du clic sur les textes réprimants et prévus par
        txtTextesNatinf.setPaintFlags(txtTextesNatinf.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtTextesNatinf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                afficheTextes();
            }
        });

        // Comportement du clic sur les informations de la NatInf
        txtInfosNatinf.setPaintFlags(txtInfosNatinf.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtInfosNatinf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                afficheInfosNatinf();
            }
        });

        // Gestion du check arrêté
        if (natinf.getStatutTexteLocal().equals("OBLIGATOIRE")) {
            checkArrete.setChecked(true);
            checkArrete.setEnabled(false);
        }

        // Gestion du check véhicule
        if (!natinf.isCasPieton() && !natinf.isInfractionSansVehicule()
                && !natinf.isSaisieVehiculeObligatoire()) {
            // Affichage du checkbox véhicule si la saisie est autorisée
            checkVehicule.setVisibility(View.VISIBLE);
            checkVehicule.setChecked(true);
        }

        // Gestion du check complement
        checkComplement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutComplements.setVisibility(View.VISIBLE);
                } else {
                    layoutComplements.setVisibility(View.GONE);
                }
            }
        });

        // Remplissage de la liste des désignations de voie
        ArrayAdapter<String> adapterDesignations = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ListesPve.listeDesignationsVoie);
        adapterDesignations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDesignation.setAdapter(adapterDesignations);

        // Remplissage de la liste AutoComplete des natures de voie
        ArrayAdapter<String> adapterNaturesVoie = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, ListesPve.listeNaturesVoie);
        autoTextNatureComplement.setAdapter(adapterNaturesVoie);
        autoTextNatureComplement.setThreshold(2);

        // Gestion de la liste des opérateurs
        // Remplissage de la liste déroulante
        List<String> operateurs = new ArrayList<>();
        for (Agent agent : Constants.listeAgents) {
            if (!agent.getMatricule().equals(BlockData.agentVerbalisateur.getMatricule())) {
                operateurs.add(agent.getNc());
            }
        }
        ArrayAdapter<String> adapterOperateurs = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, operateurs);
        adapterOperateurs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOperateur.setAdapter(adapterOperateurs);
        // Gestion du check operateur
        checkOperateur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    layoutOperateur.setVisibility(View.VISIBLE);
                } else {
                    layoutOperateur.setVisibility(View.GONE);
                }
            }
        });

        // Comportement du clic sur le bouton modifier l'opérateur
        btnModifierOperateur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConstatationInfActivity.this,
                        SaisieOperateurActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        // Liste déroulante bis-ter
        ArrayAdapter<String> adapterBisTer = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ListesPve.listeBisTer);
        adapterBisTer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBisTer.setAdapter(adapterBisTer);

        // Choix par défaut sur le radio bouton
        radioBtnPostal.setChecked(true);
        // PK/PR keeps the street row but hides the postal complements and GPS. Postal shows
        // street, number and commune. GPS hides the street and shows commune and coordinates. The
        // complements layout is made visible only by its checkbox listener or by afficheBlockdata,
        // never here.
        radioGroupAdrInf.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (radioBtnPkPr.isChecked()) {
                    layoutRueComplement.setVisibility(View.GONE);
                    layoutComplements.setVisibility(View.GONE);
                    layoutGPS.setVisibility(View.GONE);
                    layoutPkPr.setVisibility(View.VISIBLE);
                    layoutRue.setVisibility(View.VISIBLE);
                } else if (radioBtnPostal.isChecked()) {
                    layoutPkPr.setVisibility(View.GONE);
                    layoutGPS.setVisibility(View.GONE);
                    layoutRueComplement.setVisibility(View.VISIBLE);
                    layoutCommuneRue.setVisibility(View.VISIBLE);
                    layoutRue.setVisibility(View.VISIBLE);
                } else if (radioBtnGPS.isChecked()) {
                    layoutPkPr.setVisibility(View.GONE);
                    layoutRueComplement.setVisibility(View.GONE);
                    layoutComplements.setVisibility(View.GONE);
                    layoutRue.setVisibility(View.GONE);
                    layoutCommuneRue.setVisibility(View.VISIBLE);
                    layoutGPS.setVisibility(View.VISIBLE);
                }
            }
        });

        // Trie les villes par ordre alphabétique
        Collections.sort(Constants.listeVilles, new Comparator<Ville>() {
            @Override
            public int compare(Ville v1, Ville v2) {
                return v1.getLibelle().toUpperCase().compareTo(v2.getLibelle().toUpperCase());
            }
        });

        // Remplit la liste des villes
        adapterVillesList = new ArrayAdapter<>(this, R.layout.spinner_item, Constants.listeVilles);
        adapterVillesList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spVilles.setAdapter(adapterVillesList);
        // After the loop villeCourante is the last city of the sorted list, or null when the list
        // is empty. The first street adapter is built from that city's streets until the spinner
        // listener replaces it.
        Ville villeCourante = null;
        for (int i = 0; i < adapterVillesList.getCount(); i++) {
            villeCourante = Constants.listeVilles.get(i);
        }

        // Remplissage de la liste de rues
        List<Item> itemList;
        itemList = null;
        // With no city, itemList stays null when it is handed to the street adapter.
        if (villeCourante != null) {
            itemList = Constants.hRues.get(villeCourante.getId());
        }
        ArrayAdapter<Item> adapterRues = new ArrayAdapter<>(this, R.layout.spinner_item, itemList);
        autoCompleteTextViewRues.setAdapter(adapterRues);
        autoCompleteTextViewRues.setThreshold(2);

        // Remplissage des préférences lors de la saisie
        Constants.updatePreferences();
        if (Constants.VILLE != null) {
            for (int k = 0; k < adapterVillesList.getCount(); k++) {
                Ville villeCourante1 = (Ville) adapterVillesList.getItem(k);
                if (villeCourante1 != null) {
                    if (Constants.VILLE.equals(villeCourante1.getId())) {
                        // Sélectionne la ville dans la liste déroulante
                        spVilles.setSelection(k);
                        break;
                    }
                }
            }
        }

        // Définit le comportement du spinner des villes
        spVilles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!BlockData.bRepriseSaisie) {
                    autoCompleteTextViewRues.setText("");
                }
                Ville vilCourante = (Ville) spVilles.getSelectedItem();
                List<Item> itemsList = Constants.hRues.get(vilCourante.getId());
                ArrayAdapter<Item> adapterRues1 = new ArrayAdapter<>(parent.getContext(),
                        R.layout.spinner_item, itemsList);
                autoCompleteTextViewRues.setAdapter(adapterRues1);
                autoCompleteTextViewRues.setThreshold(2);

                if (newAdresse != null) {
                    autoCompleteTextViewRues.setText(newAdresse);
                    newAdresse = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Rien ne se passe si aucun élément n'est sélectionné
            }
        });

        // Remplissage de la liste si aucune reprise de données à effectuer
        if (!BlockData.bRepriseSaisie) {
            if (Constants.RUE != null) {
                // Remplissage différé de 500 millisecondes
                autoCompleteTextViewRues.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoCompleteTextViewRues.setText(Constants.RUE);
                        // Déplacer le curseur à la fin du texte
                        autoCompleteTextViewRues.setSelection(autoCompleteTextViewRues.getText().length());
                    }
                }, 500);
            }
        }

        // Comportement du clic sur l'icône caméra
        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConstatationInfActivity.this, PrendrePhotoActivity.class);
                startActivity(intent);
            }
        });

        // ajout du listener sur le bouton gps
        btnGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On appelle la méthode qui va récupérer coordonnées gps
                JSONObject jsonObject = AppelGps.callGPS();

                if(Constants.gps.estDisponible() && Constants.NETWORK_DISPONIBLE && !Constants.MODE_HORS_LIGNE) {
                    // The online branch replaces BlockData.geolocalisation before the request, so
                    // the callback can add the returned address and commune to this new object.
                    BlockData.geolocalisation = new Geolocalisation(jsonObject.optString("latitude"), jsonObject.optString("longitude"));
                    WSCallback callback = new ConstatationInfCallbackInterne();
                    new WsProvisioning(getApplicationContext(), callback, ConstatationInfCallbackInterne.STEP_GPS, Constants.CODE_CLIENT).getGps(jsonObject);
                } else {
                    PveToolkit.afficheTopSnackbar(ConstatationInfActivity.this, "GPS ou réseau indisponible", Snackbar.LENGTH_LONG, R.color.rouge);
                }
                txtLatitude.setText(jsonObject.optString("latitude"));
                txtLongitude.setText(jsonObject.optString("longitude"));
            }
        });

        // For a fresh entry the position is fetched once at start. Unlike the button, the offline
        // branch still stores the coordinates in BlockData.geolocalisation and shows no snackbar.
        if (!BlockData.bRepriseSaisie) {
            // On appelle la méthode qui va récupérer coordonnées gps
            JSONObject jsonObject = AppelGps.callGPS();

            if(Constants.gps.estDisponible() && Constants.NETWORK_DISPONIBLE && !Constants.MODE_HORS_LIGNE) {
                BlockData.geolocalisation = new Geolocalisation(jsonObject.optString("latitude"), jsonObject.optString("longitude"));
                WSCallback callback = new ConstatationInfCallbackInterne();
                new WsProvisioning(getApplicationContext(), callback, ConstatationInfCallbackInterne.STEP_GPS, Constants.CODE_CLIENT).getGps(jsonObject);
                txtLatitude.setText(jsonObject.optString("latitude"));
                txtLongitude.setText(jsonObject.optString("longitude"));
            } else {
                BlockData.geolocalisation = new Geolocalisation(jsonObject.optString("latitude"), jsonObject.optString("longitude"));
                txtLatitude.setText(jsonObject.optString("latitude"));
                txtLongitude.setText(jsonObject.optString("longitude"));
            }
        }

        // SI reprise de données efectuée le préremplissage se déroule ici et pas dans la methode onResume
        if (BlockData.dateConstatation != null && BlockData.bRepriseSaisie) {
            // Affichage de toutes les données incluses dans BlockData
            afficheBlockdata();
        }

        // Comportement du clic sur le bouton type véhicule
        btnTypeVehicule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vérifions que la date n'est pas trop courte
                String strDate = txtDateConstatation.getText().toString().trim();
                strDate = strDate.replace("J", "");
                strDate = strDate.replace("M", "");
                strDate = strDate.replace("A", "");
                strDate = strDate.replace("H", "");
                if (strDate.length() < 16) {
                    txtDateConstatation.setError("Veuillez renseigner une date complète");
                    txtDateConstatation.requestFocus();
                    return;
                }

                // Vérifions que la date est dans le bon format
                try {
                    dateConstatation = Constants.DATE_TIME_FORMAT.parse(txtDateConstatation.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    txtDateConstatation.setError("Date incorrecte");
                    txtDateConstatation.requestFocus();
                    return;
                }

                // Vérifions que la date de constatation n'est pas supérieure à la date de saisie
                // La date de constatation ne peut être supérieure à la date de saisie
                if (dateConstatation.after(new Date())) {
                    txtDateConstatation.setError("La date de constatation ne peut être dans le futur");
                    txtDateConstatation.requestFocus();
                    return;
                }

                // Vérifions que la date de constatation n'est pas égale à la date de saisie
                // La date de constatation ne peut être égale à la date de saisie
                if (!DateUtil.isDateDifferent(dateConstatation)
                        && !DateUtil.isTimeDifferent(dateConstatation, new Date())) {
                    txtDateConstatation.setError("La date de constatation ne peut être égale à la date de saisie");
                    txtDateConstatation.requestFocus();
                    return;
                }

                // Vérifions la date n'est pas trop ancienne
                if (dateConstatation.before(DateUtil.ajouteMois(new Date(), -2))) {
                    afficheWarning("Saisie impossible", "La date de constatation est trop ancienne." +
                            "\nVeuillez saisir l'infraction sur l'AGC ou modifier la date de constatation" +
                            " si celle-ci est incorrecte");

                    return;
                }

                // Vérifions si l'adresse renseignée est correcte
                boolean pkpr = false;
                boolean postal = false;
                boolean gps = false;
                String nvoie = "";
                String bister = "";
                String pk_pr_valeur = "";
                String circ = "";
                ComplementsAdr complementsAdr = null;
                if (radioBtnPostal.isChecked()) {
                    //Vérifyer que les informations postales sont bien saisies
                    postal = true;
                    // on vérifie que le champ rue n'est pas vide
                    String rue = autoCompleteTextViewRues.getText().toString().toLowerCase().replace("'", " ");
                    if (rue.equals("")) {
                        autoCompleteTextViewRues.setError("Veuillez renseigner la rue");
                        autoCompleteTextViewRues.requestFocus();
                        return;
                    }
                    // Vérifions si la rue est dans la liste
                    if (!Constants.hRues.toString().toLowerCase().contains(autoCompleteTextViewRues.getText().toString().toLowerCase())
                            || !Constants.hRues.toString().replace("'", " ").toLowerCase().contains(rue)) {
                        autoCompleteTextViewRues.setError("Cette rue n'appartient pas à la liste");
                        autoCompleteTextViewRues.requestFocus();
                        return;
                    }
                    // Runs only when complements are ticked and a nature is typed. It checks the
                    // nature as a substring of the list's text form, ignoring case.
                    if (checkComplement.isChecked() && !autoTextNatureComplement.getText().toString().trim().equals("")) {
                        // Vérifions que la nature de voi est bien dans la liste
                        if (!ListesPve.listeNaturesVoie.toString().toLowerCase().contains(autoTextNatureComplement.getText().toString().trim().toLowerCase())) {
                            autoTextNatureComplement.setError("Cette nature de voie n'appartient pas à la liste");
                            autoTextNatureComplement.requestFocus();
                            return;
                        }
                    }

                    // With a nature typed, both a libellé and a real designation are required. The
                    // error is shown on the libellé field in either case.
                    if (checkComplement.isChecked() && !autoTextNatureComplement.getText().toString().trim().equals("")) {
                        if (txtLibelleComplement.getText().toString().trim().equals("")
                                || spDesignation.getSelectedItem().toString().equals("---------------")) {
                            txtLibelleComplement.setError("Veuillez renseigner une adresse complète");
                            txtLibelleComplement.requestFocus();
                            return;
                        }
                    }

                    // With a designation chosen, a libellé is required even if no nature is typed.
                    if (checkComplement.isChecked() && !spDesignation.getSelectedItem().toString().equals("---------------")) {
                        if (txtLibelleComplement.getText().toString().trim().equals("")) {
                            txtLibelleComplement.setError("Veuillez renseigner une adresse complète");
                            txtLibelleComplement.requestFocus();
                            return;
                        }
                    }

                    // On évalue si le numéro bis ou ter est vide ou non
                    if (!spBisTer.getSelectedItem().toString().equals("---------------")) {
                        bister = spBisTer.getSelectedItem().toString();
                    }

                    // On évalue si le numéro de voie est vide ou non
                    if (!txtNbRue.getText().toString().trim().equals("")) {
                        nvoie = txtNbRue.getText().toString().trim();
                    }

                    // Because && binds tighter than ||, a complement is built when the box is
                    // ticked with a designation chosen, or whenever a nature or a libellé has
                    // text, whatever the box state. An unset designation is stored as an empty
                    // string.
                    if (checkComplement.isChecked() && !spDesignation.getSelectedItem().toString().equals("---------------")
                            || !autoTextNatureComplement.getText().toString().trim().equals("")
                            || !txtLibelleComplement.getText().toString().trim().equals("")) {
                        String designation = "";
                        if (!spDesignation.getSelectedItem().toString().equals("---------------")) {
                            designation = spDesignation.getSelectedItem().toString();
                        }

                        complementsAdr = new ComplementsAdr(designation,
                                autoTextNatureComplement.getText().toString().trim(),
                                txtLibelleComplement.getText().toString().trim());
                    }


                } else if (radioBtnPkPr.isChecked()) {
                    //Vérifyer que les informations pkpr sont bien saisies
                    pkpr = true;
                    // on vérifie que le champ rue n'est pas vide
                    String rue = autoCompleteTextViewRues.getText().toString().toLowerCase().replace("'", " ");
                    if (rue.equals("")) {
                        autoCompleteTextViewRues.setError("Veuillez renseigner la rue");
                        autoCompleteTextViewRues.requestFocus();
                        return;
                    }
                    // Vérifions si la rue est dans la liste
                    if (!Constants.hRues.toString().toLowerCase().contains(autoCompleteTextViewRues.getText().toString().toLowerCase())
                            || !Constants.hRues.toString().replace("'", " ").toLowerCase().contains(rue)) {
                        autoCompleteTextViewRues.setError("Cette rue n'appartient pas à la liste");
                        autoCompleteTextViewRues.requestFocus();
                        return;
                    }
                    if (checkComplement.isChecked() && !autoTextNatureComplement.getText().toString().trim().equals("")) {
                        // Vérifions que la nature de voi est bien dans la liste
                        if (!ListesPve.listeNaturesVoie.toString().toLowerCase().contains(autoTextNatureComplement.getText().toString().trim().toLowerCase())) {
                            autoTextNatureComplement.setError("Cette nature de voie n'appartient pas à la liste");
                            autoTextNatureComplement.requestFocus();
                            return;
                        }
                    }

                    if (checkComplement.isChecked() && !autoTextNatureComplement.getText().toString().trim().equals("")) {
                        if (txtLibelleComplement.getText().toString().trim().equals("")
                                || spDesignation.getSelectedItem().toString().equals("---------------")) {
                            txtLibelleComplement.setError("Veuillez renseigner une adresse complète");
                            txtLibelleComplement.requestFocus();
                            return;
                        }
                    }

                    if (checkComplement.isChecked() && !spDesignation.getSelectedItem().toString().equals("---------------")) {
                        if (txtLibelleComplement.getText().toString().trim().equals("")) {
                            txtLibelleComplement.setError("Veuillez renseigner une adresse complète");
                            txtLibelleComplement.requestFocus();
                            return;
                        }
                    }


                    // On vérifie que le PK/PR n'est pas vide
                    if (txtPkPr.getText().toString().equals("")) {
                        txtPkPr.setError("Veuillez renseigner le PK/PR");
                        txtPkPr.requestFocus();
                        return;
                    }

                    // On vérifie que le PK/PR n'est pas incomplet
                    if (txtPkPr.getText().toString().length() < 7) {
                        txtPkPr.setError("Le PK/PR est incomplet");
                        txtPkPr.requestFocus();
                        return;
                    }

                    // On vérifie que le PK/PR respecte le format KKK.MMM
                    if (!PveToolkit.checkPkPr(txtPkPr.getText().toString())) {
                        txtPkPr.setError("Le PK/PR est incorrect.\n" +
                                "Celui-ci doit respecter le format KKK.MMM ou KKK+MMM ou KKK+MMMM");
                        txtPkPr.requestFocus();
                        return;
                    }

                    // On vérifie que le champ Sens de circulation n'est pas vide
                    if (txtCircVers.getText().toString().equals("")) {
                        txtCircVers.setError("Veuillez renseigner le sens de circulation");
                        txtCircVers.requestFocus();
                        return;
                    }

                    pk_pr_valeur = txtPkPr.getText().toString().trim();
                    circ = txtCircVers.getText().toString().trim();
                } else if (radioBtnGPS.isChecked()) {
                    // GPS mode needs only the two coordinates. No street is required, and rue may
                    // stay null further down.
                    gps = true;
                    //Vérifyer que les informations gps sont bien saisies

                    // On vérifie que le champ latitude n'est pas vide
                    if (txtLatitude.getText().toString().trim().equals("")) {
                        txtLatitude.setError("Veuillez renseigner la latitude");
                        txtLatitude.requestFocus();
                        return;
                    }

                    // On vérifie que le champ longitude n'est pas vide
                    if (txtLongitude.getText().toString().trim().equals("")) {
                        txtLongitude.setError("Veuillez renseigner la longitude");
                        txtLongitude.requestFocus();
                        return;
                    }

                    // US symbols with '.' as separator make the formatting independent of the
                    // device locale. Each coordinate is rounded to five decimals before its range
                    // check, so 48.8566123 is checked as "48.85661".
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                    symbols.setDecimalSeparator('.'); // pour utiliser le point comme séparateur décimal

                    // On crée un objet DecimalFormat avec le format souhaité et les symboles personnalisés
                    DecimalFormat decimalFormat = new DecimalFormat("#0.00000", symbols);

                    // On vérifie que la latitude est inclue dans le bon interval
                    if (!PveToolkit.isStringNumeric(txtLatitude.getText().toString().trim())
                            || !PveToolkit.checkLatitude(decimalFormat.format(Double.parseDouble(txtLatitude.getText().toString().trim())))) {
                        txtLatitude.setError("La latitude doit être comprise entre -89.99999 et 89.99999");
                        txtLatitude.requestFocus();
                        return;
                    }

                    // On vérifie que la longitude est inclue dans le bon interval
                    if (!PveToolkit.isStringNumeric(txtLongitude.getText().toString().trim())
                            || !PveToolkit.checkLongitude(decimalFormat.format(Double.parseDouble(txtLongitude.getText().toString().trim())))) {
                        txtLongitude.setError("La longitude doit être comprise entre -180(.00000) et 180(.00000)");
                        txtLongitude.requestFocus();
                        return;
                    }

                    // The typed coordinates replace any earlier geolocalisation object. The
                    // address and commune the GPS callback may have set on the old object are not
                    // carried over.
                    BlockData.geolocalisation = new Geolocalisation(txtLatitude.getText().toString().trim(), txtLongitude.getText().toString().trim());
                }

                // On ajoute les données à la classe blockdata
                // Adresse de l'infraction
                Ville villeChoisi = (Ville) spVilles.getSelectedItem();
                // Enregistrement des préférences lors de la saisie
                Constants.VILLE = villeChoisi.getId();
                Constants.RUE = autoCompleteTextViewRues.getText().toString();
                Constants.savePreferences();
                // Déclaration et initialisation de la rue
                Item rue = null;
                // Récupération la rue selectionée
                for (Item itemCourant : Constants.hRues.get(villeChoisi.getId())) {
                    if (itemCourant.getLibelle().equals(autoCompleteTextViewRues.getText().toString())) {
                        rue = itemCourant;
                    }
                }
                // Vérification de la rue
                if (rue == null && !radioBtnGPS.isChecked()) {
                    autoCompleteTextViewRues.setError("La rue n'existe pas dans la liste, veuillez saisir la rue à nouveau");
                    autoCompleteTextViewRues.setText("");
                    autoCompleteTextViewRues.requestFocus();
                    return;
                }
                // Carries the three mode flags together with the address parts. Only one flag is
                // true, matching the checked radio button.
                BlockData.adresseInf = new AdresseInf(pkpr, postal, gps, nvoie, rue, villeChoisi,
                        bister, pk_pr_valeur, circ, complementsAdr);
                // Opérateur éventuel
                Agent operateurChoisi = null;
                if (checkOperateur.isChecked()) {
                    for (Agent agent : Constants.listeAgents) {
                        if (agent.getNc().equals(spinnerOperateur.getSelectedItem().toString())) {
                            operateurChoisi = agent;
                        }
                    }
                    BlockData.operateur = operateurChoisi;
                }
                // Date de constatation
                BlockData.dateConstatation = dateConstatation;
                // Mise à jour du fichier natinf
                updateFichierNatinf(Integer.parseInt(txtNatinf.getText().toString()));
                // Gestion de l'arrêté
                BlockData.arrete = checkArrete.isChecked();
                // Gestion du véhicule à saisir
                BlockData.vehiculeASaisir = checkVehicule.getVisibility() != View.VISIBLE || checkVehicule.isChecked();

                // Aller à l'écran suivant
                MoteurPve.demandeEcran(MoteurPve.CONSTATATION_INFRACTION, ConstatationInfActivity.this);
            }
        });
    }

    /**
     * Copies a resumed BlockData back into the form. BlockData.adresseInf must be non-null because
     * its commune is read first. Selecting the city fires the spinner listener, which keeps the
     * street text because the entry is a resumed one.
     */
    private void afficheBlockdata() {
        // DATE CONSTATATION
        txtDateConstatation.setText(Constants.DATE_TIME_FORMAT.format(BlockData.dateConstatation));
        // ADRESSE + STRING COMMUNE
        // On parcours la liste déroulante de ville
        for (int i = 0; i < adapterVillesList.getCount(); i++) {
            Ville villeCourante1 = (Ville) adapterVillesList.getItem(i);
            if (villeCourante1 != null && BlockData.adresseInf.getCommune().getId().equals(villeCourante1.getId())) {
                spVilles.setSelection(i); // Sélectionne l'élément correspondant
                break;
            }
        }

        // The postal radio button is already checked by default in onCreate, so this branch only
        // fills fields.
        if (BlockData.adresseInf.isPostal()) {
            // On remplit l'autocomplete avec la rue
            autoCompleteTextViewRues.setText(BlockData.adresseInf.getVoie().getLibelle());

            // On rempli le n° de rue avec le même mécanisme
            txtNbRue.setText(BlockData.adresseInf.getnVoie());

            // On parcourt l'adapter de la liste spinner bis ter
            ArrayAdapter<String> adapterBisTer1 = (ArrayAdapter<String>) spBisTer.getAdapter();

            for (int i = 0; i < adapterBisTer1.getCount(); i++) {
                String elementCourant = adapterBisTer1.getItem(i);
                // The stored bis/ter text is matched against the spinner entries. With no match
                // the spinner keeps its current position.
                if (BlockData.adresseInf.getBisTer().equals(elementCourant)) {
                    spBisTer.setSelection(i); // Sélectionner l'élément correspondant
                    break;
                }
            }

            // Si une nature de voie est renseignée dans BlockData
            if (BlockData.adresseInf.getComplement() != null) {
                // Coche la case de complément
                checkComplement.setChecked(true);
                // Rend la zone des champs complément visible
                layoutComplements.setVisibility(View.VISIBLE);

                // On parcourt l'adapter de la liste spinner désignation
                ArrayAdapter<String> adapterDesignations1 = (ArrayAdapter<String>) spDesignation.getAdapter();

                for (int i = 0; i < adapterDesignations1.getCount(); i++) {
                    String elementCourant = adapterDesignations1.getItem(i);
                    if (BlockData.adresseInf.getComplement().getDesignation().equals(elementCourant)) {
                        spDesignation.setSelection(i); // Sélectionner l'élément correspondant
                        break;
                    }
                }

                // Remplit l'autocomplete de nature de voie
                autoTextNatureComplement.setText(BlockData.adresseInf.getComplement().getNatureVoie());

                // Remplit le champ du libelle de voie
                txtLibelleComplement.setText(BlockData.adresseInf.getComplement().getLibelleVoie());
            }
        } else if (BlockData.adresseInf.isPkPr()){
            // Si le pk_pr est activé
            // Coche le bouton radio
            radioBtnPkPr.setChecked(true);
            // PK/PR ET SENS DE CIRCULATION
            txtPkPr.setText(BlockData.adresseInf.getPkPr());
            txtCircVers.setText(BlockData.adresseInf.getCircVers());
        } else if (BlockData.adresseInf.isGPS()) {
            // Si les coordonnées GPS sont renseignées dans BlockData
            if (BlockData.geolocalisation != null) {
                radioBtnGPS.setChecked(true);
                // Latitude et longitude GPS
                txtLatitude.setText(BlockData.geolocalisation.getLatitudeGps());
                txtLongitude.setText(BlockData.geolocalisation.getLongitudeGps());
            }
        }

        // OPERATEUR
        if (BlockData.operateur != null) {
            // On ajoute le nouvel opérateur à la liste des agents, s'il n'y est pas déjà
            if (!Constants.listeAgents.contains(BlockData.operateur)) Constants.listeAgents.add(BlockData.operateur);
            // Rempli la liste déroulante des agents
            List<String> operateurs1 = new ArrayList<>();
            // BlockData.operateur is added once to the shared Constants.listeAgents. This list
            // shows every agent, the verbalising one included, unlike the list built in onCreate.
            for (Agent agent : Constants.listeAgents) {
                operateurs1.add(agent.getNc());
            }
            ArrayAdapter<String> adapterOperateurs1 = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, operateurs1);
            adapterOperateurs1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerOperateur.setAdapter(adapterOperateurs1);

            // On parcourt la liste déroulante operateur
            ArrayAdapter<String> adapterOperateurs11 = (ArrayAdapter<String>) spinnerOperateur.getAdapter();

            for (int i = 0; i < adapterOperateurs11.getCount(); i++) {
                String elementCourant = adapterOperateurs11.getItem(i);
                if (BlockData.operateur.getNc().equals(elementCourant)) {
                    checkOperateur.setChecked(true);
                    spinnerOperateur.setSelection(i); // Sélectionner l'élément correspondant
                    break;
                }
            }
        }


        // ARRETE
        if (BlockData.arrete) {
            // Coche la boite.
            checkArrete.setChecked(true);
        }

    }

    // Mise à jour du badge du nombre de photos
    @Override
    protected void onResume() {
        super.onResume();

        // PHOTO
        if (BlockData.compteurPhoto > 0) {
            txtBadgePhotos.setVisibility(View.VISIBLE);
            txtBadgePhotos.setText(Integer.toString(BlockData.compteurPhoto));
        } else {
            txtBadgePhotos.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the controls of the given usage whose last check is already past and whose end is
     * still ahead of now. For example, a speed device checked earlier and valid beyond today
     * counts. Only an empty result is reported, with a warning dialog.
     */
    private void parcoursListe(String utilisation) {
        List<Controle> listeControles;

        listeControles = new ArrayList<>();
        for (Controle controleCourant : Constants.listeControles) {
            if (controleCourant.getDateDernierControle().before(new Date())
                    && controleCourant.getUtilisation().equals(utilisation)) {
                if (controleCourant.getFin().after(new Date())) {
                    listeControles.add(controleCourant);
                }
            }
        }

        if (listeControles.size() == 0) {
            afficheWarning("Attention", "Aucun moyen de contrôle valide n'a été trouvé");
        }
    }

    /**
     * Warning dialog that cannot be dismissed by back or an outside tap, only by its OK button,
     * whose handler does nothing beyond closing it.
     */
    private void afficheWarning(String titre, String message) {
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this);
        alert.setTitle(titre);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
        // The dialog creates its buttons when shown, so the OK button is stretched to full width
        // and centred only after show().
        LinearLayout.LayoutParams neutralButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neutralButtonParams.weight = 1;
        neutralButtonParams.gravity = Gravity.CENTER;
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setLayoutParams(neutralButtonParams);
    }

    /**
     * Reads the NatInf again from MoteurPve, so it shows the reminder of the current choice. The
     * dialog is not cancelable, like afficheWarning.
     */
    private void afficheRappel() {
        Natinf natinf = MoteurPve.getNatinf();
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this);
        alert.setTitle("Rappel pour la natinf " + natinf.getCodeNatinf());
        alert.setMessage(natinf.getRappel());
        alert.setCancelable(false);
        alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
        LinearLayout.LayoutParams neutralButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neutralButtonParams.weight = 1;
        neutralButtonParams.gravity = Gravity.CENTER;
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setLayoutParams(neutralButtonParams);
    }

    /**
     * Builds a two-part message from the two legal texts, separated by a blank line. Unlike the
     * reminder, this dialog can be dismissed by back or an outside tap.
     */
    private void afficheTextes() {
        Natinf natinf = MoteurPve.getNatinf();
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this);
        alert.setTitle("Textes pour la natinf : " + natinf.getCodeNatinf());
        String textes = "Prévu par : " + natinf.getTextePrevuPar() + "\n\n" +
                "Réprimé par : " + natinf.getTexteReprimePar();
        alert.setMessage(textes);
        alert.setCancelable(true);
        alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
        LinearLayout.LayoutParams neutralButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neutralButtonParams.weight = 1;
        neutralButtonParams.gravity = Gravity.CENTER;
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setLayoutParams(neutralButtonParams);
    }

    /**
     * Gathers the NatInf flags and values into local variables, then shows them as one HTML
     * message grouped under offender, vehicle and measure headings.
     */
    private void afficheInfosNatinf() {
        String reference, typeNatinf, sousTypeNatinf, classe, valeurMini, valeurMaxi, forfaitMinore, uniteMesure;
        boolean eligibleAmendeMinore, estNonPresentation, infosCompOblig, casPieton, imputableConducteur,
                imputableTCG, imputableDonneurOrdre, imputableEmployeur, contrevenantPM, interceptionOblig,
                eligibleContrevenantAbsent, eligibleRetentionPermis, eligibleAutorisationProvCirc,
                eligibleRepresentationVeh, eligibleEnlevementDemande, eligibleImmobilisationVeh,
                saisieVehiculeOblig, infractionSansVeh, eligibleDepistageAlcool, appareilControleObligatoire;

        DataSource dataSource = new DataSource(this);
        dataSource.open();

        Natinf natinf = MoteurPve.getNatinf();

        reference = String.valueOf(natinf.getCodeNatinf());
        // The class is shown as its number, replaced by "P" for a pedestrian case, with "B"
        // appended when the reduced fine applies. So class 4 gives "4B", and a pedestrian case
        // with a reduced fine gives "PB".
        classe = String.valueOf(natinf.getClasseInfraction());
        if (natinf.isCasPieton()) {
            classe = "P";
        }
        if (natinf.isEligibleAmendeMinore()) {
            classe = classe + "B";
        }
        // PveToolkit turns the thresholds and the reduced amount into text, with "Non disponible"
        // given as the fallback and "€" as the unit for the amount.
        valeurMini = PveToolkit.checkFloatToStr(natinf.getSeuilValeurMini(), "Non disponible");
        valeurMaxi = PveToolkit.checkFloatToStr(natinf.getSeuilValeurMaxi(), "Non disponible");
        forfaitMinore = PveToolkit.checkIntToStr(natinf.getMontantForfaitaireMinore(), "€", "Non disponible");

        // A null unit becomes an empty string, because string concatenation would otherwise print
        // "null" after each threshold.
        if (natinf.getSeuilUniteMesure() == null) {
            uniteMesure = "";
        } else {
            uniteMesure = natinf.getSeuilUniteMesure();
        }
        eligibleAmendeMinore = natinf.isEligibleAmendeMinore();
        estNonPresentation = natinf.isEstNonPresentationPiece();
        infosCompOblig = natinf.isInfosComplementairesObligatoire();
        casPieton = natinf.isCasPieton();
        imputableConducteur = natinf.isImputableConducteur();
        imputableTCG = natinf.isImputableTCG();
        imputableDonneurOrdre = natinf.isImputableDonneurOrdres();
        imputableEmployeur = natinf.isImputableEmployeur();
        contrevenantPM = natinf.isContrevenantPersonneMorale();
        interceptionOblig = natinf.isInterceptionObligatoire();
        eligibleContrevenantAbsent = natinf.isEligibleContrevenantAbsent();
        eligibleRetentionPermis = natinf.isEligibleRetentionPermisConduire();
        eligibleAutorisationProvCirc = natinf.isEligibleAutorisationProvisoireCirculer();
        eligibleRepresentationVeh = natinf.isEligibleRepresentationVehiculeAuPlusTardLe();
        eligibleEnlevementDemande = natinf.isEligibleEnlevementDemande();
        eligibleImmobilisationVeh = natinf.isEligibleImmobilisationVehicule();
        saisieVehiculeOblig = natinf.isSaisieVehiculeObligatoire();
        infractionSansVeh = natinf.isInfractionSansVehicule();
        eligibleDepistageAlcool = natinf.isEligibleDepistageAlcoolemie();
        appareilControleObligatoire = natinf.isAppareilControleObligatoire();

        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(this);
        alert.setTitle("Informations pour la natinf : " + reference);

        // The message, and the two type lookups in the database, are done only from API 24 on,
        // where Html.fromHtml takes a mode flag. On older versions the dialog shows just the title
        // and the OK button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            typeNatinf = dataSource.getTypeNatinf((natinf.getCodeNatinf()));
            sousTypeNatinf = dataSource.getSousTypeNatinf((natinf.getCodeNatinf()));
            alert.setMessage(Html.fromHtml(
                    "Qualification : " + natinf.getLibelleNatinf() + "<br>" +
                            "Catégorie : " + natinf.getCategorie() + "<br>" +
                            "Type : " + typeNatinf + "<br>" +
                            "Sous-type : " + sousTypeNatinf + "<br>" +
                            "Classe : " + classe + "<br>" +
                            "Nombre de points : " + natinf.getNbPoints() + "<br>" +
                            "Montant forfaitaire : " + natinf.getMontantForfaitaire() + "€<br>" +
                            "Montant majoré : " + natinf.getMontantForfaitaireMajore() + "€<br>" +
                            "Montant minoré : " + forfaitMinore + "<br>" +
                            "Éligible amende minoré : " + PveToolkit.boolToStr(eligibleAmendeMinore) + "<br>" +
                            "Est non présentation de pièce : " + PveToolkit.boolToStr(estNonPresentation) + "<br>" +
                            "Informations complémentaires obligatoires : " + PveToolkit.boolToStr(infosCompOblig) + "<br><br>" +
                            "<b>Contrevenant : </b><br>" +
                            "Cas piéton : " + PveToolkit.boolToStr(casPieton) + "<br>" +
                            "Imputable conducteur : " + PveToolkit.boolToStr(imputableConducteur) + "<br>" +
                            "Imputable titulaire carte grise : " + PveToolkit.boolToStr(imputableTCG) + "<br>" +
                            "Imputable donneur d'ordres : " + PveToolkit.boolToStr(imputableDonneurOrdre) + "<br>" +
                            "Imputable employeur : " + PveToolkit.boolToStr(imputableEmployeur) + "<br>" +
                            "Contrevenant personne morale : " + PveToolkit.boolToStr(contrevenantPM) + "<br>" +
                            "Interception obligatoire : " + PveToolkit.boolToStr(interceptionOblig) + "<br>" +
                            "Éligible contrevenant absent : " + PveToolkit.boolToStr(eligibleContrevenantAbsent) + "<br>" +
                            "Éligible rétention permis de conduire : " + PveToolkit.boolToStr(eligibleRetentionPermis) + "<br><br>" +
                            "<b>Véhicule : </b><br>" +
                            "Éligible autorisation provisoire de circuler : " + PveToolkit.boolToStr(eligibleAutorisationProvCirc) + "<br>" +
                            "Éligible \"représentation du véhicule au plus tard le\" : " + PveToolkit.boolToStr(eligibleRepresentationVeh) + "<br>" +
                            "Éligible enlèvement demandé : " + PveToolkit.boolToStr(eligibleEnlevementDemande) + "<br>" +
                            "Éligible immobilisation véhicule : " + PveToolkit.boolToStr(eligibleImmobilisationVeh) + "<br>" +
                            "Saisie véhicule obligatoire : " + PveToolkit.boolToStr(saisieVehiculeOblig) + "<br>" +
                            "Infraction sans véhicule : " + PveToolkit.boolToStr(infractionSansVeh) + "<br><br>" +
                            "<b>Mesure : </b><br>" +
                            "Éligible dépistage alcoolémie : " + PveToolkit.boolToStr(eligibleDepistageAlcool) + "<br>" +
                            "Appareil de contrôle obligatoire : " + PveToolkit.boolToStr(appareilControleObligatoire) + "<br>" +
                            "Seuil valeur minimal : " + valeurMini + uniteMesure + "<br>" +
                            "Seuil valeur maximal : " + valeurMaxi + uniteMesure + "<br>", Html.FROM_HTML_MODE_LEGACY));
        }
        alert.setCancelable(true);
        alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
        LinearLayout.LayoutParams neutralButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        neutralButtonParams.weight = 1;
        neutralButtonParams.gravity = Gravity.CENTER;
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setLayoutParams(neutralButtonParams);
    }

    /**
     * Keeps historiqueNatinf.txt as a list of at most ten NatInf codes, one per line, with the
     * latest used code last.
     */
    private void updateFichierNatinf(int codeNatinf) {
        try {
            File fichierHistorique = new File(Constants.DIR_PVE + "/historiqueNatinf.txt");
            // A missing file is created empty, so the reader below starts from an empty list.
            if (!fichierHistorique.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                fichierHistorique.createNewFile();
            }

            // Lecture du fichier
            List<String> lignes = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new FileReader(fichierHistorique))) {
                String ligne;
                while ((ligne = br.readLine()) != null) {
                    lignes.add(ligne);
                }
            }

            // Vérification si la ligne contient déjà la NatInf
            if (!lignes.contains(String.valueOf(codeNatinf))) {
                lignes.add(String.valueOf(codeNatinf));
                // On supprime le premier élément si la taille est supérieure à 10
                if (lignes.size() > 10) {
                    lignes.remove(0);
                }
            }

            // After the step above the code is always present. Appending it again and then
            // removing its first occurrence moves it to the end: with [A, C, B] and code C, the
            // list becomes [A, C, B, C] and then [A, B, C].
            if (lignes.contains(String.valueOf(codeNatinf))) {
                lignes.add(String.valueOf(codeNatinf));
                lignes.remove(lignes.indexOf(String.valueOf(codeNatinf)));
            }

            // Écriture dans le fichier
            try (FileWriter fileWriter = new FileWriter(fichierHistorique)) {
                for (String ligne : lignes) {
                    fileWriter.write(ligne + "\n");
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fired for request code 1 whatever the result code. It ticks the operator box and lists every
     * agent, the verbalising one included. The spinner is rebuilt and the matching name selected
     * only when BlockData.operateur is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Remplissage de la liste déroulante
            checkOperateur.setChecked(true);
            List<String> operateurs = new ArrayList<>();
            for (Agent agent : Constants.listeAgents) {
                operateurs.add(agent.getNc());
            }
            if (BlockData.operateur != null) {
                ArrayAdapter<String> adapterOperateurs = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, operateurs);
                adapterOperateurs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerOperateur.setAdapter(adapterOperateurs);
                // Récupération et remplissage de l'opérateur de l'infraction
                for (int k = 0; k < adapterOperateurs.getCount(); k++) {
                    String operateurCourant = adapterOperateurs.getItem(k);
                    if (operateurCourant != null) {
                        if (BlockData.operateur.getNc().equals(operateurCourant)) {
                            // Sélectionne l'opérateur dans la liste déroulante
                            spinnerOperateur.setSelection(k);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives web-service answers. It reaches the activity's views and the newAdresse field
     * through the enclosing instance.
     */
    private class ConstatationInfCallbackInterne implements WSCallback {

        /**
         * Passed to WsProvisioning with the GPS request and checked on the answer, so both sides
         * must use this same value.
         */
        private static final int STEP_GPS = 2;

        @Override
        public void onResultWS(int step, JSONObject json) {
            if (step == STEP_GPS) {
                // on vérifie si la réponse contient une erreur
                if (!json.has("errors")) {
                    // nvoie is the first run of digits in the address, the house number, or null
                    // when there is none. When it is null, newAdresse keeps its previous value.
                    String nvoie = null;
                    // Déclaration des données d'adresse reçues
                    String adresse = json.optString("adresse");
                    String ville = json.optString("commune");

                    // The returned address and commune are added to the object that the GPS
                    // request created just before the call.
                    if (BlockData.geolocalisation != null) {
                        BlockData.geolocalisation.setAdresseGps(adresse);
                        BlockData.geolocalisation.setCommuneGps(ville);
                    }

                    // Compilation du motif de recherche
                    Pattern pattern = Pattern.compile("\\d+");
                    // Création du matcher à l'aide du motif et de la chaine
                    Matcher matcher = pattern.matcher(adresse);
                    // Recherche de la première occurrence dans la chaine correspondante au motif
                    if (matcher.find()) {
                        // On enregistre le numéro de rue
                        nvoie = matcher.group();
                    }
                    // On remplace le numéro de rue
                    if (nvoie != null) {
                        // replaceFirst treats nvoie as a regular expression, but it holds only
                        // digits, so it matches literally. Only the number is removed, so digits
                        // in the street name stay. Example: "12 Rue du 8 Mai 1945" gives nvoie
                        // "12" and " Rue du 8 Mai 1945".
                        newAdresse = adresse.replaceFirst(nvoie, "");
                    }

                    // On remplace les caractères spéciaux
                    if (newAdresse != null) {
                        // The listed accented letters are folded to plain ones before the street
                        // comparison below. Other accented letters stay as they are.
                        newAdresse = newAdresse.replace("É", "E");
                        newAdresse = newAdresse.replace("È", "E");
                        newAdresse = newAdresse.replace("Ê", "E");
                        newAdresse = newAdresse.replace("À", "A");
                        newAdresse = newAdresse.replace("Â", "A");
                        newAdresse = newAdresse.replace("é", "e");
                        newAdresse = newAdresse.replace("è", "e");
                        newAdresse = newAdresse.replace("ê", "e");
                        newAdresse = newAdresse.replace("à", "a");
                        newAdresse = newAdresse.replace("â", "a");

                        // Traitement de la première lettre si elle est un espace dans l'adresse
                        String firstLetter;
                        // Removing the number usually leaves a leading space, for example " Rue du
                        // 8 Mai 1945". A single space is dropped, giving "Rue du 8 Mai 1945".
                        firstLetter = newAdresse.substring(0, 1);
                        if (firstLetter.equals(" ")) {
                            newAdresse = newAdresse.substring(1);
                        }

                        // Choix de la ville associée à l'adresse
                        if (ville != null) {
                            // On parcours la liste déroulante de ville
                            for (int i = 0; i < adapterVillesList.getCount(); i++) {
                                Ville villeCourante1 = (Ville) adapterVillesList.getItem(i);
                                if (villeCourante1 != null && ville.equals(villeCourante1.getLibelle())) {
                                    spVilles.setSelection(i); // Sélectionne l'élément correspondant
                                    break;
                                }
                            }
                        }

                        // Réinitialisation du champ rue
                        autoCompleteTextViewRues.setText("");

                        // Sélection ville
                        Ville villeInfraction = (Ville) spVilles.getSelectedItem();

                        // Liste des rues de la ville concernée
                        List<Item> itemList = Constants.hRues.get(villeInfraction.getId());
                        // Adapter des rues
                        ArrayAdapter<Item> adapterRues = new ArrayAdapter<>(getApplicationContext(),
                                R.layout.spinner_item, itemList);
                        // Intégration de l'adapter dans la liste des rues
                        autoCompleteTextViewRues.setAdapter(adapterRues);
                        autoCompleteTextViewRues.setThreshold(2);

                        // Sélection de la rue équivalente
                        Ville villeSaisie = (Ville) spVilles.getSelectedItem();
                        // A street is matched by its whole label, ignoring case. On a match the
                        // field receives the label exactly as stored, so the exact-match lookup at
                        // validation can find it. newAdresse stays set here, and the city listener
                        // writes it and clears it when it next fires.
                        for (Item rue : Constants.hRues.get(villeSaisie.getId())) {
                            // On met en minuscule pour la comparaison
                            String newAdresseFinal = newAdresse.toLowerCase();

                            if (rue.getLibelle().toLowerCase().equals(newAdresseFinal)) {
                                autoCompleteTextViewRues.setText(rue.getLibelle());
                            }
                        }

                        // Numéro de voie
                        txtNbRue.setText(nvoie);
                    }
                }
            }
        }
    }
}

/*
 * Collects one alcohol test record: whether the person declared drinking and when, a first and
 * optional second measurement with units, the motive and prior offence, the test device, an
 * optional OPJ reference and an optional testing place given as a postal address or a PK/PR.
 * onCreate binds the views, fills the spinners from ListesPve and Constants, and wires listeners
 * that show or hide sections as choices change. When BlockData.bRepriseSaisie is set and
 * BlockData.alcool exists, afficheBlockdata refills the form once every listener is in place. The
 * validate button checks fields in a fixed order and stops at the first failure with an error on
 * that field. Otherwise it stores an Alcool in BlockData.alcool and calls MoteurPve.demandeEcran.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.objets.AdresseInf;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.objets.Alcool;
import com.telroren.logipol.android.logipolve.objets.ComplementsAdr;
import com.telroren.logipol.android.logipolve.objets.Controle;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Ville;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.AlerteText;
import com.telroren.logipol.android.logipolve.util.DateTimeWatcher;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.DateWatcher;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each check in the click handler returns early, so one press shows at most one error.
 * BlockData.alcool is written only once every check has passed. Apart from secondeMesure and
 * newAdresse, the values this screen shares with other screens live in static fields of BlockData,
 * Constants and MoteurPve.
 */
public class ReleveAlcoolemieActivity extends BaseActivityLVe {

    private static final String TAG = "LOGIPOL_PVE_ALCOOL";

    /**
     * True while the second-measure spinner is on an entry other than position 0, or after
     * afficheBlockdata restores a stored second measure. The click handler reads it to decide
     * whether the second date and value are required and whether they go into the Alcool record.
     * False gives a null date and a value of -1.
     */
    boolean secondeMesure = false;
    private CheckBox checkLieuDepistage;
    private RelativeLayout layoutLieuDepistage;
    private RadioGroup radioGroupAlcoolemie;
    private RadioButton radioButtonNonConsomme, radioButtonConsomme, radioBtnPkPr, radioBtnPostal;
    private LinearLayout layoutConsomme;
    private RadioGroup radioGroupAdrInf;
    private EditText txtDateConsommation, txtDatePremiereMesure, txtDateSecondeMesure, txtValeurPremiereMesure, txtValeurSecondeMesure;
    private Spinner spMotif, spNatInfPrealable, spSecondeMesure, spUnitePremiereMesure, spUniteSecondeMesure, spMoyenControle;
    private LinearLayout layoutDateSecondeMesure, layoutValeurSecondeMesure, layoutNouvelAppareil;
    private EditText etMarqueAppareil, etTypeAppareil, etRefAppareil, etDateControleAppareil, txtNomOPJ, txtPrenomOPJ, txtMatriculeOPJ, txtGradeOPJ, txtServiceOPJ, txtQualificationOPJ;
    private CheckBox checkRefOPJ;
    private LinearLayout layoutRefOPJ;
    private AutoCompleteTextView autoCompleteTextViewRues, autoTextNatureComplement;
    private EditText txtNbRue, txtLibelleComplement, txtPkPr, txtCircVers;
    private Spinner spVilles, spBisTer, spDesignation, spCorpsOPJ;
    private CheckBox checkComplement;
    private LinearLayout layoutComplements;
    private RelativeLayout layoutCommuneRue, layoutPkPr;
    private LinearLayout layoutRueComplement;
    /**
     * Kept as a field because afficheBlockdata walks this same adapter to find the stored commune,
     * and the preselection in onCreate reads its count and items.
     */
    private ArrayAdapter adapterVillesList;
    private Button btnReleveAlcoolemie;

    /**
     * Read by the city listener: when non-null, the next city selection puts this text into the
     * street field and then resets it to null, so it is applied once.
     */
    private String newAdresse = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_releve_alcoolemie);

        radioGroupAlcoolemie = findViewById(R.id.radiogroup_alcoolemie);
        radioButtonNonConsomme = findViewById(R.id.radio_btn_non_consomme);
        radioButtonConsomme = findViewById(R.id.radio_btn_consomme);
        layoutConsomme = findViewById(R.id.layout_consommation);
        spMotif = findViewById(R.id.sp_motif);
        spNatInfPrealable = findViewById(R.id.sp_nat_inf);
        txtDateConsommation = findViewById(R.id.date_consommation);
        txtDatePremiereMesure = findViewById(R.id.date_premiere_mesure);
        txtValeurPremiereMesure = findViewById(R.id.txt_valeur_premiere_mesure);
        spUnitePremiereMesure = findViewById(R.id.sp_unite_premiere_mesure);
        spSecondeMesure = findViewById(R.id.sp_seconde_mesure);
        layoutDateSecondeMesure = findViewById(R.id.layout_date_seconde_mesure);
        layoutValeurSecondeMesure = findViewById(R.id.layout_valeur_seconde_mesure);
        txtValeurSecondeMesure = findViewById(R.id.txt_valeur_seconde_mesure);
        spUniteSecondeMesure = findViewById(R.id.sp_unite_seconde_mesure);

        spMoyenControle = findViewById(R.id.sp_moyen_controle);
        layoutNouvelAppareil = findViewById(R.id.layout_nouvel_appareil);
        etMarqueAppareil = findViewById(R.id.marque_appareil);
        etTypeAppareil = findViewById(R.id.type_appareil);
        etRefAppareil = findViewById(R.id.numero_serie_appareil);
        etDateControleAppareil = findViewById(R.id.et_derniere_verif_appareil);

        txtDateSecondeMesure = findViewById(R.id.date_seconde_mesure);
        checkRefOPJ = findViewById(R.id.check_ref_opj);
        layoutRefOPJ = findViewById(R.id.layout_ref_opj);
        txtNomOPJ = findViewById(R.id.txt_nom_opj);
        txtPrenomOPJ = findViewById(R.id.txt_prenom_opj);
        txtMatriculeOPJ = findViewById(R.id.txt_matricule_opj);
        txtGradeOPJ = findViewById(R.id.txt_grade_opj);
        txtServiceOPJ = findViewById(R.id.txt_service_opj);
        txtQualificationOPJ = findViewById(R.id.txt_qualification_opj);
        spCorpsOPJ = findViewById(R.id.sp_corps_opj);
        checkLieuDepistage = findViewById(R.id.check_lieu_depistage);
        layoutLieuDepistage = findViewById(R.id.layout_lieu_depistage);
        btnReleveAlcoolemie = findViewById(R.id.btn_valider_alcoolemie);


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
        layoutRueComplement = findViewById(R.id.layout_rue_complement);
        layoutPkPr = findViewById(R.id.layout_pk_pr);
        layoutCommuneRue = findViewById(R.id.layout_commune_rue);

        // Each required text field gets an AlerteText watcher with the warning drawable. The
        // street, PK/PR and direction fields get theirs only when the testing-place box is ticked.
        txtDateConsommation.addTextChangedListener(new AlerteText(this, txtDateConsommation, R.drawable.warning));
        txtDatePremiereMesure.addTextChangedListener(new AlerteText(this, txtDatePremiereMesure, R.drawable.warning));
        txtValeurPremiereMesure.addTextChangedListener(new AlerteText(this, txtValeurPremiereMesure, R.drawable.warning));
        txtDateSecondeMesure.addTextChangedListener(new AlerteText(this, txtDateSecondeMesure, R.drawable.warning));
        txtValeurSecondeMesure.addTextChangedListener(new AlerteText(this, txtValeurSecondeMesure, R.drawable.warning));
        txtNomOPJ.addTextChangedListener(new AlerteText(this, txtNomOPJ, R.drawable.warning));

        etMarqueAppareil.addTextChangedListener(new AlerteText(this, etMarqueAppareil, R.drawable.warning));
        etTypeAppareil.addTextChangedListener(new AlerteText(this, etTypeAppareil, R.drawable.warning));
        etRefAppareil.addTextChangedListener(new AlerteText(this, etRefAppareil, R.drawable.warning));
        etDateControleAppareil.addTextChangedListener(new AlerteText(this, etDateControleAppareil, R.drawable.warning));

        // The click handler strips the letters J, M and A, plus H for the date-time fields, from
        // these same fields before counting what is left. It needs 16 characters for a date-time
        // and 10 for the device check date.
        txtDateConsommation.addTextChangedListener(new DateTimeWatcher(txtDateConsommation));
        txtDatePremiereMesure.addTextChangedListener(new DateTimeWatcher(txtDatePremiereMesure));
        txtDateSecondeMesure.addTextChangedListener(new DateTimeWatcher(txtDateSecondeMesure));


        etDateControleAppareil.addTextChangedListener(new DateWatcher(etDateControleAppareil));


        // Filled after the watchers are attached, so they see the prefilled current date and time
        // of the first measurement.
        txtDatePremiereMesure.setText(Constants.DATE_TIME_FORMAT.format(new Date()));

        radioGroupAlcoolemie.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Declaring consumption opens the consumption section and overwrites its date each
                // time this choice is made. Choosing the other button only hides the section and
                // leaves its text, which is read at submit only while this button is checked.
                if (radioButtonConsomme.isChecked()) {
                    layoutConsomme.setVisibility(View.VISIBLE);
                    // 60 × 30 × 1000 = 1,800,000 ms is subtracted from the current time, so the
                    // field starts half an hour before now.
                    Date dateDemiHeure = new Date(new Date().getTime() - (60 * 30 * 1000)); // 30 min en millisec
                    txtDateConsommation.setText(Constants.DATE_TIME_FORMAT.format(dateDemiHeure));
                } else {
                    layoutConsomme.setVisibility(View.GONE);
                }

            }
        });


        ArrayAdapter motifAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ListesPve.listeMotifsDepistage);
        motifAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMotif.setAdapter(motifAdapter);


        // Nat inf préalable
        ArrayAdapter infPrealableAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ListesPve.listeInfPrealable);
        infPrealableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spNatInfPrealable.setAdapter(infPrealableAdapter);


        // Seconde mesure à la demande de :
        ArrayAdapter demandeurAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ListesPve.listeDemandeurs);
        demandeurAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSecondeMesure.setAdapter(demandeurAdapter);


        ArrayAdapter corpsAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ListesPve.listeCorpsAppartenanceOPJ);
        corpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCorpsOPJ.setAdapter(corpsAdapter);


        // Unités de mesure
        List<String> listeUnites = new ArrayList<>();
        // One unit is offered when the current natinf carries a non-blank threshold unit other
        // than km/h. Otherwise, including a null unit, the list is mg/L then g/L. Example: a
        // natinf unit of mg/L gives a one-entry list; km/h gives both alcohol units.
        if (MoteurPve.getNatinf().getSeuilUniteMesure() != null && !MoteurPve.getNatinf().getSeuilUniteMesure().trim().equals("")
                && !MoteurPve.getNatinf().getSeuilUniteMesure().equals("km/h")) {
            listeUnites.add(MoteurPve.getNatinf().getSeuilUniteMesure());

        } else {       // Mesures en mg/L ou g/L
            listeUnites.add("mg/L");
            listeUnites.add("g/L");
        }

        // Both unit spinners share this one adapter, so they offer the same units.
        // afficheBlockdata matches stored units against it by exact string.
        ArrayAdapter uniteMesureAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, listeUnites);
        uniteMesureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spUnitePremiereMesure.setAdapter(uniteMesureAdapter);
        spUniteSecondeMesure.setAdapter(uniteMesureAdapter);


        spSecondeMesure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "no second measure" entry. Choosing another entry while no
                // second measure is shown sets its date to now; a restored one keeps its date.
                if (position == 0) {
                    layoutDateSecondeMesure.setVisibility(View.GONE);
                    secondeMesure = false;
                } else {
                    layoutDateSecondeMesure.setVisibility(View.VISIBLE);
                    layoutValeurSecondeMesure.setVisibility(View.VISIBLE);
                    if (!secondeMesure) {
                        txtDateSecondeMesure.setText(Constants.DATE_TIME_FORMAT.format(new Date()));
                    }
                    secondeMesure = true;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A device is offered only if its last check is before now, its usage equals "alcoolemie"
        // and its end date is after now. Each test compares against a fresh new Date().
        List<Controle> listeControles = new ArrayList<>();
        for (Controle ajout : Constants.listeControles) {
            if (ajout.getDateDernierControle().before(new Date()) && ajout.getUtilisation().equals("alcoolemie") && ajout.getFin().after(new Date())) {
                listeControles.add(ajout);
            }
        }

        // The "_NEW_" sentinel is appended after the filter, so it is the last entry and is
        // present even when no device passes. Its id is what the selection listener and the click
        // handler test to switch to manual device entry.
        listeControles.add(new Controle("_NEW_", "- Saisir nouvel Appareil", new Date()));
        ArrayAdapter controleAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, listeControles);
        controleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMoyenControle.setAdapter(controleAdapter);


        // Ticking shows the testing-place section and attaches warning watchers to the street,
        // PK/PR and direction fields; unticking only hides it. The click handler builds a new
        // address only while this box is ticked.
        checkLieuDepistage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutLieuDepistage.setVisibility(View.VISIBLE);
                    autoCompleteTextViewRues.addTextChangedListener(new AlerteText(ReleveAlcoolemieActivity.this, autoCompleteTextViewRues, R.drawable.warning));
                    txtPkPr.addTextChangedListener(new AlerteText(ReleveAlcoolemieActivity.this, txtPkPr, R.drawable.warning));
                    txtCircVers.addTextChangedListener(new AlerteText(ReleveAlcoolemieActivity.this, txtCircVers, R.drawable.warning));
                } else {
                    layoutLieuDepistage.setVisibility(View.GONE);
                }
            }
        });

        // Ticking shows the address-complement fields. The click handler's nature and libellé
        // checks run only while it is ticked.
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

        // The OPJ fields are validated and stored in BlockData.referenceOPJ only while this box is
        // ticked.
        checkRefOPJ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutRefOPJ.setVisibility(View.VISIBLE);
                } else {
                    layoutRefOPJ.setVisibility(View.GONE);
                }
            }
        });

        // Designation
        ArrayAdapter designationAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ListesPve.listeDesignationsVoie);
        designationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDesignation.setAdapter(designationAdapter);

        // Auto complete Natures de voie
        ArrayAdapter adapterAutoComplete = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListesPve.listeNaturesVoie);
        // Suggestions start after two typed characters. The click handler still requires the typed
        // nature to appear in the string form of ListesPve.listeNaturesVoie.
        autoTextNatureComplement.setAdapter(adapterAutoComplete);
        autoTextNatureComplement.setThreshold(2);

        // Bis ter spinner
        ArrayAdapter bisterAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ListesPve.listeBisTer);
        bisterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBisTer.setAdapter(bisterAdapter);


        // Postal is checked before the group listener is registered, so the listener does not run
        // for this initial state and the layouts keep their initial visibility.
        radioBtnPostal.setChecked(true);
        radioGroupAdrInf.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // PK/PR hides the street-and-complement block and shows the PK/PR block. Postal
                // does the reverse and also shows the commune and street row. This listener never
                // hides that row, so a city stays selectable in both modes.
                if (radioBtnPkPr.isChecked()) {
                    layoutRueComplement.setVisibility(View.GONE);
                    layoutPkPr.setVisibility(View.VISIBLE);
                } else if (radioBtnPostal.isChecked()) {
                    layoutPkPr.setVisibility(View.GONE);
                    layoutRueComplement.setVisibility(View.VISIBLE);
                    layoutCommuneRue.setVisibility(View.VISIBLE);
                }
            }
        });

        // Villes (donc communes)

        adapterVillesList = new ArrayAdapter<>(this, R.layout.spinner_item, Constants.listeVilles);
        adapterVillesList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// The drop down view

        spVilles.setAdapter(adapterVillesList);

        // After the loop derniereVille is the last city in the list, or null for an empty list. The
        // street adapter therefore starts with that city's streets.
        Ville derniereVille = null;
        for (int i = 0; i < adapterVillesList.getCount(); i++) {
            derniereVille = Constants.listeVilles.get(i);
        }

        List<Item> rues = null;
        if (derniereVille != null) {
            rues = Constants.hRues.get(derniereVille.getId());
        }

        // This first street list lasts only until the spinner reports its selection. The city
        // listener then replaces it with the streets of the selected city.
        ArrayAdapter rueAdapterList = new ArrayAdapter(this, R.layout.spinner_item, rues);

        autoCompleteTextViewRues.setAdapter(rueAdapterList);
        autoCompleteTextViewRues.setThreshold(2);


        // Preferences are reloaded before Constants.VILLE and Constants.RUE are read. A city and
        // street saved by an earlier submit on this screen are therefore preselected.
        Constants.updatePreferences();
        // Si ville de pré-affection :
        if (Constants.VILLE != null) {
            // Selects the first city whose id equals Constants.VILLE. With no match, the spinner
            // stays on its default position.
            for (int i = 0; i < adapterVillesList.getCount(); i++) {
                Ville ville = (Ville) adapterVillesList.getItem(i);

                if (ville != null && Constants.VILLE.equals(ville.getId())) {
                    spVilles.setSelection(i);
                    break;
                }
            }
        }


        // Registered after the preselection. The spinner reports its selection once laid out, so
        // this listener also runs for the initial city and loads that city's streets.
        spVilles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new city choice clears the typed street. While an entry is being resumed the
                // text is kept, so the street written by afficheBlockdata survives this callback.
                if (!BlockData.bRepriseSaisie) {
                    autoCompleteTextViewRues.setText("");
                }
                Ville item = (Ville) spVilles.getSelectedItem();
                // Streets come from Constants.hRues keyed by city id. The adapter is rebuilt on
                // every selection, so suggestions follow the chosen city.
                List<Item> rues = Constants.hRues.get(item.getId());
                ArrayAdapter rueAdapterList = new ArrayAdapter(view.getContext(), R.layout.spinner_item, rues);
                autoCompleteTextViewRues.setAdapter(rueAdapterList);
                autoCompleteTextViewRues.setThreshold(2);

                // Si une nouvelle adresse est saisie
                if (newAdresse != null) {
                    autoCompleteTextViewRues.setText(newAdresse);
                    newAdresse = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Si rue préaffectée :
        if (Constants.RUE != null) {

            // The preassigned street is written 500 ms later, after the city listener has normally
            // run and cleared the field. The cursor is then moved to the end of the text.
            autoCompleteTextViewRues.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoCompleteTextViewRues.setText(Constants.RUE);
                    autoCompleteTextViewRues.setSelection(autoCompleteTextViewRues.getText().length());
                }
            }, 500);
        }


        // Runs for the initial selection as well as later ones. A device whose end date has
        // already passed triggers an information dialog but stays selected. The "_NEW_" sentinel
        // shows the manual device fields; any other entry hides them.
        spMoyenControle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Controle controleItem = (Controle) spMoyenControle.getSelectedItem();
                if (controleItem.getFin().before(new Date())) {
                    new AlertDialog.Builder(ReleveAlcoolemieActivity.this)
                            .setTitle("Information")
                            .setMessage("L'appareil sélectionné n'a pas été contrôlé depuis un an ou plus")
                            .setPositiveButton("Fermer", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }

                if (controleItem.getId().equals("_NEW_")) {
                    layoutNouvelAppareil.setVisibility(View.VISIBLE);
                } else {
                    layoutNouvelAppareil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Restoring happens last, after every listener is registered, so the listeners react to
        // the restored selections the same way they react to the user's.
        if (BlockData.bRepriseSaisie) {
            if (BlockData.alcool != null) {
                afficheBlockdata();
            }
        }


        // Checks run in this order: consumption choice and date, first measure date and value,
        // second measure, OPJ reference, testing place, device. The Alcool record is built after
        // that. BlockData.referenceOPJ is written in the middle of the checks, so a later failure
        // can leave it updated while BlockData.alcool is not.
        btnReleveAlcoolemie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // NO_ID means neither consumption button is checked. The error is attached to the
                // consumption button.
                if (radioGroupAlcoolemie.getCheckedRadioButtonId() == View.NO_ID) {
                    radioButtonConsomme.setError("Veuillez sélectionner une option");
                    return;
                }

                Date dateConsommation = null;
                if (radioButtonConsomme.isChecked()) {
                    // Removing the letters J, M, A and H leaves only the typed characters. More
                    // than 15 of them remaining counts as a complete date-time, the same threshold
                    // as "< 16" below.
                    String checkedValue = txtDateConsommation.getText().toString().trim().replace("J", "").replace("M",
                            "").replace("A", "").replace("H", "");
                    // An empty field and a field with 15 or fewer characters left after stripping
                    // both reach the else branch with the same message.
                    if (!txtDateConsommation.getText().toString().trim().isEmpty() && checkedValue.length() > 15) {
                        try {
                            // A parse failure only prints the stack trace and leaves
                            // dateConsommation null. The two range checks below are then skipped
                            // and validation carries on.
                            dateConsommation = Constants.DATE_TIME_FORMAT.parse(txtDateConsommation.getText().toString().trim());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (dateConsommation != null && dateConsommation.after(new Date())) {
                            txtDateConsommation.setError("La date ne peut être dans le futur");
                            txtDateConsommation.requestFocus();
                            return;
                        }

                        // The lower bound is DateUtil.ajouteJours applied to
                        // BlockData.dateConstatation with -1. A consumption date before that bound
                        // is refused.
                        if (dateConsommation != null && dateConsommation.before(DateUtil.ajouteJours(BlockData.dateConstatation, -1))) {
                            txtDateConsommation.setError("La date de consommation est trop ancienne");
                            txtDateConsommation.requestFocus();
                            return;
                        }
                    } else {
                        txtDateConsommation.setError("Veuillez renseigner une date complète");
                        txtDateConsommation.requestFocus();
                        return;
                    }
                }

                // Applies the same stripping rule to the first measure date, but the field is
                // always required: fewer than 16 characters left fails.
                String checkedValue = txtDatePremiereMesure.getText().toString().trim().replace("J", "").replace("M",
                        "").replace("A", "").replace("H", "");
                if (txtDatePremiereMesure.getText().toString().trim().isEmpty() || checkedValue.length() < 16) {
                    txtDatePremiereMesure.setError("Veuillez renseigner une date complète");
                    txtDatePremiereMesure.requestFocus();
                    return;
                }

                if (txtValeurPremiereMesure.getText().toString().trim().equals("")) {
                    txtValeurPremiereMesure.setError("Veuillez renseigner la valeur");
                    txtValeurPremiereMesure.requestFocus();
                    return;
                } else if (MoteurPve.getNatinf().getSeuilValeurMaxi() != 0 && !MoteurPve.getNatinf().getSeuilUniteMesure().equals("km/h")) {
                    // The range check applies only when the natinf has a non-zero maximum and its
                    // unit is not km/h. Example: with minimum 0.1 and maximum 5, 0.05 and 6 are
                    // refused, while 0.1 and 5 pass because both comparisons are strict.
                    if (Float.parseFloat(txtValeurPremiereMesure.getText().toString().trim()) < MoteurPve.getNatinf().getSeuilValeurMini()) {
                        txtValeurPremiereMesure.setError("La valeur doit être comprise entre " + MoteurPve.getNatinf().getSeuilValeurMini() + " et " + MoteurPve.getNatinf().getSeuilValeurMaxi());
                        txtValeurPremiereMesure.requestFocus();
                        return;
                    } else if (Float.parseFloat(txtValeurPremiereMesure.getText().toString().trim()) > MoteurPve.getNatinf().getSeuilValeurMaxi()) {
                        txtValeurPremiereMesure.setError("La valeur doit être comprise entre " + MoteurPve.getNatinf().getSeuilValeurMini() + " et " + MoteurPve.getNatinf().getSeuilValeurMaxi());
                        txtValeurPremiereMesure.requestFocus();
                        return;
                    }
                }

                Date datePremiereMesure = null;
                try {

                    // Parsed after the value checks. As with consumption, an unparseable text
                    // leaves the date null and the comparisons below are skipped.
                    datePremiereMesure = Constants.DATE_TIME_FORMAT.parse(txtDatePremiereMesure.getText().toString().trim());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (datePremiereMesure != null && datePremiereMesure.after(new Date())) {
                    txtDatePremiereMesure.setError("La date ne peut être dans le futur");
                    txtDatePremiereMesure.requestFocus();
                    return;
                }
                // Compared only when both dates parsed. A first measure exactly at the consumption
                // time passes because before() is strict.
                if (dateConsommation != null && datePremiereMesure != null && datePremiereMesure.before(dateConsommation)) {
                    txtDatePremiereMesure.setError("La date ne peut être située avant la date de consommation");
                    txtDatePremiereMesure.requestFocus();
                    return;
                }

                // Defaults used when no second measure is requested: a null date and -1, which the
                // Alcool record then receives.
                Date dateSecondeMesure = null;
                float valeurSecondeMesure = -1;
                // Same sequence as the first measure: complete date, non-empty value, not in the
                // future, not before the first measurement, then the natinf range.
                if (secondeMesure) {

                    checkedValue = txtDateSecondeMesure.getText().toString().trim().replace("J", "").replace("M", "").replace("A", "").replace("H", "");
                    if (txtDateSecondeMesure.getText().toString().trim().isEmpty() || checkedValue.length() < 16) {
                        txtDateSecondeMesure.setError("Veuillez renseigner une date complète");
                        txtDateSecondeMesure.requestFocus();
                        return;
                    }

                    if (txtValeurSecondeMesure.getText().toString().trim().equals("")) {
                        txtValeurSecondeMesure.setError("Veuillez renseigner la valeur");
                        txtValeurSecondeMesure.requestFocus();
                        return;
                    }

                    try {
                        dateSecondeMesure = Constants.DATE_TIME_FORMAT.parse(txtDateSecondeMesure.getText().toString().trim());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (dateSecondeMesure != null && dateSecondeMesure.after(new Date())) {
                        txtDateSecondeMesure.setError("La date ne peut être dans le futur");
                        txtDateSecondeMesure.requestFocus();
                        return;
                    }
                    if (dateSecondeMesure != null && dateSecondeMesure.before(datePremiereMesure)) {
                        txtDateSecondeMesure.setError("La date ne peut être située avant la date de première mesure");
                        txtDateSecondeMesure.requestFocus();
                        return;
                    }

                    if (MoteurPve.getNatinf().getSeuilValeurMaxi() != 0 && !MoteurPve.getNatinf().getSeuilUniteMesure().equals("km/h")) {
                        if (Float.parseFloat(txtValeurSecondeMesure.getText().toString().trim()) < MoteurPve.getNatinf().getSeuilValeurMini()) {
                            txtValeurSecondeMesure.setError("La valeur doit être comprise entre " + MoteurPve.getNatinf().getSeuilValeurMini() + " et " + MoteurPve.getNatinf().getSeuilValeurMaxi());
                            txtValeurSecondeMesure.requestFocus();
                            return;
                        } else if (Float.parseFloat(txtValeurSecondeMesure.getText().toString().trim()) > MoteurPve.getNatinf().getSeuilValeurMaxi()) {
                            txtValeurSecondeMesure.setError("La valeur doit être comprise entre " + MoteurPve.getNatinf().getSeuilValeurMini() + " et " + MoteurPve.getNatinf().getSeuilValeurMaxi());
                            txtValeurSecondeMesure.requestFocus();
                            return;
                        }
                    }

                    // Parsed into the stored value only after every second-measure check has
                    // passed.
                    valeurSecondeMesure = Float.parseFloat(txtValeurSecondeMesure.getText().toString().trim());
                }


                // The name is required and may not contain digits. The first name is optional but
                // is checked for digits when present. Matricule, grade and service are set only
                // when non-empty.
                if (checkRefOPJ.isChecked()) {
                    if (txtNomOPJ.getText().toString().trim().equals("")) {
                        txtNomOPJ.setError("Veuillez renseigner le nom");
                        txtNomOPJ.requestFocus();
                        return;
                    }
                    else if(PveToolkit.isStringContainsNumber(txtNomOPJ.getText().toString().trim())){
                        txtNomOPJ.setError("Le nom ne peut contenir de chiffres");
                        txtNomOPJ.requestFocus();
                        return;
                    }

                    if (!txtPrenomOPJ.getText().toString().trim().equals("")) {
                        if(PveToolkit.isStringContainsNumber(txtPrenomOPJ.getText().toString().trim())) {
                            txtPrenomOPJ.setError("Le prénom ne peut contenir de chiffres");
                            txtPrenomOPJ.requestFocus();
                            return;
                        }
                    }

                    // The qualification text is passed without trimming, unlike the other fields.
                    // The corps is whatever item the spinner holds.
                    Agent referenceOPJ = new Agent(txtNomOPJ.getText().toString().trim(), txtQualificationOPJ.getText().toString(), (Item) spCorpsOPJ.getSelectedItem());

                    if (!txtPrenomOPJ.getText().toString().trim().equals("")) {
                        referenceOPJ.setPrenom(txtPrenomOPJ.getText().toString().trim());
                    }
                    if (!txtMatriculeOPJ.getText().toString().trim().equals("")) {
                        referenceOPJ.setMatricule(txtMatriculeOPJ.getText().toString().trim());
                    }
                    if (!txtGradeOPJ.getText().toString().trim().equals("")) {
                        referenceOPJ.setGrade(txtGradeOPJ.getText().toString().trim());
                    }
                    if (!txtServiceOPJ.getText().toString().trim().equals("")) {
                        referenceOPJ.setService(txtServiceOPJ.getText().toString().trim());
                    }

                    // Unticking the box does not reset BlockData.referenceOPJ, so a reference
                    // stored by an earlier submit stays in place.
                    BlockData.referenceOPJ = referenceOPJ;
                }

                // Adresse de relevé
                AdresseInf adresseInf = null;
                // With the box unticked, the record uses the address already held in
                // BlockData.adresseInf.
                if (checkLieuDepistage.isChecked()) {


                    // Vérifications pour adresse
                    String saisieEntree_rue = autoCompleteTextViewRues.getText().toString().toLowerCase().replace("'", " ");
                    // The street text is checked against the string form of the whole
                    // Constants.hRues map, across all cities, twice: once as typed in lower case,
                    // once with apostrophes turned into spaces. Both must contain it. This is a
                    // substring test, so a partial name passes here and is refused only by the
                    // exact match further down.
                    if (saisieEntree_rue.equals("")) {
                        autoCompleteTextViewRues.setError("Veuillez renseigner la rue");
                        autoCompleteTextViewRues.requestFocus();
                        return;
                    } else if (!Constants.hRues.toString().toLowerCase().contains(autoCompleteTextViewRues.getText().toString().toLowerCase())
                            || !Constants.hRues.toString().replace("'", " ").toLowerCase().contains(saisieEntree_rue)) {
                        autoCompleteTextViewRues.setError("Cette rue n'appartient pas à la liste");
                        autoCompleteTextViewRues.requestFocus();
                        return;
                    }


                    // A typed nature must appear, case-insensitively, somewhere in the string form
                    // of ListesPve.listeNaturesVoie. An empty nature skips the test.
                    if (checkComplement.isChecked() && !autoTextNatureComplement.getText().toString().trim().equals("") && !ListesPve.listeNaturesVoie.toString().toLowerCase().contains(autoTextNatureComplement.getText().toString().trim().toLowerCase())) {
                        autoTextNatureComplement.setError("Cette nature de voie n'appartient pas à la liste");
                        autoTextNatureComplement.requestFocus();
                        return;
                    }
                    // With the box ticked and a nature typed, an empty libellé or a designation
                    // left on the dashed placeholder is refused. Example: nature filled,
                    // designation chosen and libellé empty fails here.
                    if (checkComplement.isChecked() && !autoTextNatureComplement.getText().toString().trim().equals("") && txtLibelleComplement.getText().toString().trim().equals("") || (checkComplement.isChecked() && !autoTextNatureComplement.getText().toString().trim().equals("") && spDesignation.getSelectedItem().toString().equals("---------------"))) {
                        txtLibelleComplement.setError("Veuillez renseigner une adresse complète");
                        txtLibelleComplement.requestFocus();
                        return;
                    }
                    // A chosen designation with an empty libellé is refused even when no nature
                    // was typed.
                    if (checkComplement.isChecked() && !spDesignation.getSelectedItem().toString().equals("---------------") && txtLibelleComplement.getText().toString().trim().equals("")) {
                        txtLibelleComplement.setError("Veuillez renseigner une adresse complète");
                        txtLibelleComplement.requestFocus();
                        return;
                    }

                    // isGps is never set to true on this screen. Exactly one of isPostal and
                    // isPkPr becomes true, following the radio group.
                    boolean isPkPr = false, isPostal = false, isGps = false;
                    String postal_nbRue = "", postal_BisTer = "", pkpr_pkpr = "", pkpr_sens = "";
                    ComplementsAdr postal_complement = null;
                    if (radioBtnPostal.isChecked()) {
                        isPostal = true;

                        postal_BisTer = "";
                        // The dashed placeholder maps to an empty bis/ter. A blank street number
                        // likewise stays an empty string.
                        if (!spBisTer.getSelectedItem().toString().equals("---------------")) {
                            postal_BisTer = spBisTer.getSelectedItem().toString();
                        }
                        postal_nbRue = "";
                        if (!txtNbRue.getText().toString().trim().equals("")) {
                            postal_nbRue = txtNbRue.getText().toString().trim();
                        }

                        // Gestion complément adresse
                        if ((checkComplement.isChecked() && !spDesignation.getSelectedItem().toString().equals("---------------"))
                                || !autoTextNatureComplement.getText().toString().trim().equals("") || !txtLibelleComplement.getText().toString().trim().equals("")) {
                            // Reached when the box is ticked with a real designation, or whenever
                            // the nature or libellé text is non-empty, whether the box is ticked
                            // or not. A placeholder designation is stored as an empty string.
                            String designation = "";

                            if (!spDesignation.getSelectedItem().toString().equals("---------------")) {
                                designation = spDesignation.getSelectedItem().toString();
                            }
                            postal_complement = new ComplementsAdr(designation, autoTextNatureComplement.getText().toString().trim(), txtLibelleComplement.getText().toString().trim());
                        }


                    } else if (radioBtnPkPr.isChecked()) {
                        // The PK/PR must be non-empty, at least 7 characters long, and then pass
                        // PveToolkit.checkPkPr. Example: a 6-character entry gets the incomplete
                        // message, while the KKK.MMM form named in the message is exactly 7
                        // characters.
                        isPkPr = true;

                        // Vérification du PkPr
                        if (txtPkPr.getText().toString().equals("")) {
                            txtPkPr.setError("Veuillez renseigner le PK/PR");
                            txtPkPr.requestFocus();
                            return;
                        } else if (txtPkPr.getText().toString().length() < 7) {
                            txtPkPr.setError("Le PK/PR est incomplet");
                            txtPkPr.requestFocus();
                            return;
                        } else if (!PveToolkit.checkPkPr(txtPkPr.getText().toString())) {
                            txtPkPr.setError("Le PK/PR est incorrect.\nCelui-ci doit respecter le format KKK.MMM ou KKK+MMM ou KKK+MMMM");
                            txtPkPr.requestFocus();
                            return;
                        }

                        if (txtCircVers.getText().toString().equals("")) {
                            txtCircVers.setError("Veuillez renseigner le sens de circulation");
                            txtCircVers.requestFocus();
                            return;
                        }

                        // For a PK/PR place only the trimmed PK/PR and direction are filled. The
                        // postal strings stay empty and the complement stays null.
                        pkpr_pkpr = txtPkPr.getText().toString().trim();
                        pkpr_sens = txtCircVers.getText().toString().trim();
                    }


                    // Enregistrement en mémoire de la dernière ville et rue saisies
                    Ville villeItem = ((Ville) spVilles.getSelectedItem());
                    // The city id and the raw street text are saved to preferences here, after the
                    // loose street check but before the exact match below. They are therefore
                    // stored even when that match refuses the street. onCreate reads them back to
                    // preselect.
                    Constants.VILLE = villeItem.getId();
                    Constants.RUE = autoCompleteTextViewRues.getText().toString();
                    Constants.savePreferences();


                    // Gestion adresse
                    Item voie = null;
                    // The exact lookup covers only the selected city's street list and compares
                    // libellés case-sensitively with the untrimmed text. If several match, the
                    // last one is kept.
                    List<Item> listeRues = Constants.hRues.get(villeItem.getId());

                    for (Item item : listeRues) {
                        if (item.getLibelle().equals(autoCompleteTextViewRues.getText().toString())) {
                            voie = item;
                        }
                    }
                    // As on the offence screen, a street that matched only the looser check is
                    // refused.
                    if (voie == null) {
                        autoCompleteTextViewRues.setError("La rue n'existe pas dans la liste, veuillez saisir la rue à nouveau");
                        autoCompleteTextViewRues.requestFocus();
                        return;
                    }

                    // The street is required and resolved for a PK/PR place too, so the record
                    // carries a commune and a voie in both modes.
                    adresseInf = new AdresseInf(isPkPr, isPostal, isGps, postal_nbRue,
                            voie, villeItem, postal_BisTer, pkpr_pkpr, pkpr_sens, postal_complement);
                } else {
                    adresseInf = BlockData.adresseInf;
                }

                // The error for a missing device is shown on the first measure value field.
                if (spMoyenControle.getSelectedItem() == null) {
                    txtValeurPremiereMesure.setError("Veuillez renseigner l'appareil de contrôle utilisé");
                    txtValeurPremiereMesure.requestFocus();
                    return;
                }

                Controle appareil;
                // The sentinel requires brand, type and serial number, then a last-check date with
                // at least 10 characters left after stripping J, M and A.
                if (((Controle) spMoyenControle.getSelectedItem()).getId().equals("_NEW_")) {
                    if (etMarqueAppareil.getText().toString().trim().equals("")) {
                        etMarqueAppareil.setError("Veuillez renseigner la marque de l'appareil");
                        etMarqueAppareil.requestFocus();
                        return;
                    }
                    if (etTypeAppareil.getText().toString().trim().equals("")) {
                        etTypeAppareil.setError("Veuillez renseigner le type de l'appareil");
                        etTypeAppareil.requestFocus();
                        return;
                    }
                    if (etRefAppareil.getText().toString().trim().equals("")) {
                        etRefAppareil.setError("Veuillez renseigner le numéro de série de l'appareil");
                        etRefAppareil.requestFocus();
                        return;
                    }

                    String checkedValue1 = etDateControleAppareil.getText().toString().trim().replace("J", "").replace("M", "").replace("A", "");
                    if (etDateControleAppareil.getText().toString().trim().isEmpty() || checkedValue1.length() < 10) {
                        etDateControleAppareil.setError("Veuillez renseigner une date complète");
                        etDateControleAppareil.requestFocus();
                        return;
                    }

                    if (etDateControleAppareil.getText().toString().trim().equals("")) {
                        etDateControleAppareil.setError("Veuillez renseigner la date de dernier contrôle de l'appareil");
                        etDateControleAppareil.requestFocus();
                        return;
                    } else {
                        // Parsed with DATE_FORMAT rather than the date-time format. A future date
                        // is refused, as is one before the bound from DateUtil.ajouteAnnees
                        // applied to now with -1 and true. An unparseable date stays null, skips
                        // both checks and reaches the Controle as null.
                        Date dateDernierControleAppareil = null;

                        try {
                            dateDernierControleAppareil = Constants.DATE_FORMAT.parse(etDateControleAppareil.getText().toString().trim());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (dateDernierControleAppareil != null && dateDernierControleAppareil.after(new Date())) {
                            etDateControleAppareil.setError("La date ne peut être dans le futur");
                            etDateControleAppareil.requestFocus();
                            return;
                        } else if (dateDernierControleAppareil != null && dateDernierControleAppareil.before(DateUtil.ajouteAnnees(new Date(), -1, true))) {
                            etDateControleAppareil.setError("La date de dernier contrôle ne peut dépasser 1 an");
                            etDateControleAppareil.requestFocus();
                            return;
                        }

                        // The serial number goes in the first constructor position, the one that
                        // holds "_NEW_" for the sentinel and is read back through getId().
                        appareil = new Controle(etRefAppareil.getText().toString().trim(), etMarqueAppareil.getText().toString().trim(), dateDernierControleAppareil, etTypeAppareil.getText().toString().trim());
                    }
                } else {
                    // A listed device is used as it is, including one whose end date triggered the
                    // information dialog.
                    appareil = (Controle) spMoyenControle.getSelectedItem();
                }


                Item motif = (Item) spMotif.getSelectedItem();

                // Takes the last list item whose libellé equals the selected text and whose id is
                // not the string "null". When the selected entry has that id, natinf stays null.
                Item natinf = null;
                for (Item item : ListesPve.listeInfPrealable) {
                    if (item.getLibelle().equals(spNatInfPrealable.getSelectedItem().toString()) && !item.getId().equals("null")) {
                        natinf = item;
                    }
                }

                // The demandeur is stored even when position 0, the no-second-measure entry, is
                // selected.
                Item demandeur = (Item) spSecondeMesure.getSelectedItem();


                // Both unit spinners are read unconditionally, so a second unit is stored even
                // without a second measure.
                BlockData.alcool = new Alcool(motif, natinf, radioButtonConsomme.isChecked(), dateConsommation, datePremiereMesure,
                        Float.parseFloat(txtValeurPremiereMesure.getText().toString().trim()), spUnitePremiereMesure.getSelectedItem().toString(),
                        secondeMesure, demandeur, dateSecondeMesure, valeurSecondeMesure, spUniteSecondeMesure.getSelectedItem().toString(),
                        adresseInf, appareil);

                // This screen only prepares BlockData; MoteurPve receives the RELEVE_ALCOOLEMIE
                // code and this activity as its arguments.
                MoteurPve.demandeEcran(MoteurPve.RELEVE_ALCOOLEMIE, ReleveAlcoolemieActivity.this);
            }
        });

    }


    /**
     * Copies BlockData.alcool and BlockData.referenceOPJ back into the views. Spinner entries are
     * matched by Item id or by exact string, and each loop stops at the first match. A stored
     * value missing from the current list leaves that spinner unchanged. Each loop reads the
     * spinner's adapter, so this must run after onCreate has set them.
     */
    private void afficheBlockdata() {


        // Consommé ou non
        if (BlockData.alcool.isDeclareAvoirConsomme()) {
            // Checking this button fires the group listener, which shows the section and writes
            // now minus 30 minutes. The next line then replaces that with the stored date, so the
            // order matters.
            radioButtonConsomme.setChecked(true);
            txtDateConsommation.setText(Constants.DATE_TIME_FORMAT.format(BlockData.alcool.getDateConsommation()));

        } else {
            radioButtonNonConsomme.setChecked(true);
        }

        // Motif
        ArrayAdapter adapterMotifs = (ArrayAdapter) spMotif.getAdapter();
        for (int p = 0; p < adapterMotifs.getCount(); p++) {
            Item nextItem = (Item) adapterMotifs.getItem(p);
            if (nextItem != null && BlockData.alcool.getMotif().getId().equals(nextItem.getId())) {
                spMotif.setSelection(p);
                break;
            }
        }

        // NatInfPrealable
        ArrayAdapter adapterNatInfPrealables = (ArrayAdapter) spNatInfPrealable.getAdapter();
        // A null stored natinf leaves the spinner on its default entry.
        for (int p = 0; p < adapterNatInfPrealables.getCount(); p++) {
            Item nextItem = (Item) adapterNatInfPrealables.getItem(p);
            if (nextItem != null && BlockData.alcool.getNatInfPrealable() != null && BlockData.alcool.getNatInfPrealable().getId().equals(nextItem.getId())) {
                spNatInfPrealable.setSelection(p);
                break;
            }
        }


        // Valeur 1ere mesure
        txtValeurPremiereMesure.setText(String.valueOf(BlockData.alcool.getValeurPremiereMesure()));


        // Demandeur Seconde mesure, si existe
        ArrayAdapter adapterSecondeMesure = (ArrayAdapter) spSecondeMesure.getAdapter();
        // The demandeur is matched by id whether or not a second measure was recorded.
        for (int p = 0; p < adapterSecondeMesure.getCount(); p++) {
            Item nextItem = (Item) adapterSecondeMesure.getItem(p);
            if (nextItem != null && BlockData.alcool.getDemandeur().getId().equals(nextItem.getId())) {
                spSecondeMesure.setSelection(p);
                break;
            }
        }


        // Unité première mesure
        ArrayAdapter adapterUnites = (ArrayAdapter) spUnitePremiereMesure.getAdapter();
        for (int p = 0; p < adapterUnites.getCount(); p++) {
            String nextUnit = (String) adapterUnites.getItem(p);
            if (nextUnit != null && BlockData.alcool.getUnitePremiereMesure().equals(nextUnit)) {
                spUnitePremiereMesure.setSelection(p);
                break;
            }
        }

        // Seconde mesure si renseignée
        if (BlockData.alcool.isSecondeMesure() && BlockData.alcool.getDateSecondeMesure() != null) {
            // Restored only when the record has a second measure with a date. The flag is set here
            // because the spinner listener reports the restored selection later.
            secondeMesure = true;
            txtDateSecondeMesure.setText(Constants.DATE_TIME_FORMAT.format(BlockData.alcool.getDateSecondeMesure()));

            txtValeurSecondeMesure.setText(String.valueOf(BlockData.alcool.getValeurSecondeMesure()));
            // Unité mesure
            ArrayAdapter adapterUnitesSecondeMesure = (ArrayAdapter) spUniteSecondeMesure.getAdapter();
            for (int p = 0; p < adapterUnitesSecondeMesure.getCount(); p++) {
                String nextUnit = (String) adapterUnitesSecondeMesure.getItem(p);
                if (nextUnit != null && BlockData.alcool.getUniteSecondeMesure().equals(nextUnit)) {
                    spUniteSecondeMesure.setSelection(p);
                    break;
                }
            }
        }

        // Infos OPJ
        if (BlockData.referenceOPJ != null) {
            // setChecked also runs the box listener, which shows the OPJ fields before they are
            // filled.
            checkRefOPJ.setChecked(true);

            txtPrenomOPJ.setText(BlockData.referenceOPJ.getPrenom());
            txtNomOPJ.setText(BlockData.referenceOPJ.getNom());
            txtMatriculeOPJ.setText(BlockData.referenceOPJ.getMatricule());
            txtGradeOPJ.setText(BlockData.referenceOPJ.getGrade());
            txtServiceOPJ.setText(BlockData.referenceOPJ.getService());

            //Corps d'appartenance
            ArrayAdapter adapterCorpsOPJ = (ArrayAdapter) spCorpsOPJ.getAdapter();
            for (int p = 0; p < adapterCorpsOPJ.getCount(); p++) {
                Item nextItem = (Item) adapterCorpsOPJ.getItem(p);
                if (nextItem != null && BlockData.referenceOPJ.getCorpsAppartenance().getId().equals(nextItem.getId())) {
                    spCorpsOPJ.setSelection(p);
                    break;
                }
            }
        }


        // Adresse du lieu de relevé
        for (int p = 0; p < adapterVillesList.getCount(); p++) {
            // The stored commune is selected while BlockData.bRepriseSaisie is set, so the city
            // listener keeps the street text written just below.
            Ville ville = (Ville) adapterVillesList.getItem(p);
            if (ville != null && BlockData.alcool.getAdresseDepistage().getCommune().getId().equals(ville.getId())) {
                spVilles.setSelection(p);
                break;
            }
        }

        // The postal radio is already checked from onCreate, so only the fields are filled here.
        // The PK/PR branch checks its radio, which swaps the visible layouts through the group
        // listener.
        if (BlockData.alcool.getAdresseDepistage().isPostal()) {
            autoCompleteTextViewRues.setText(BlockData.alcool.getAdresseDepistage().getVoie().getLibelle());
            txtNbRue.setText(BlockData.alcool.getAdresseDepistage().getnVoie());

            ArrayAdapter adapterBisTer = (ArrayAdapter) spBisTer.getAdapter();
            for (int p = 0; p < adapterBisTer.getCount(); p++) {
                String nextItem = (String) adapterBisTer.getItem(p);
                if (nextItem != null && BlockData.alcool.getAdresseDepistage().getBisTer().equals(nextItem)) {
                    spBisTer.setSelection(p);
                    break;
                }
            }

            // Complément d'adresse
            if (BlockData.alcool.getAdresseDepistage().getComplement() != null) {
                // setChecked already makes the box listener show the complements; the layout is
                // also made visible directly.
                checkComplement.setChecked(true);
                layoutComplements.setVisibility(View.VISIBLE);

                ArrayAdapter adapterDesignations = (ArrayAdapter) spDesignation.getAdapter();
                for (int p = 0; p < adapterDesignations.getCount(); p++) {
                    String nextItem = (String) adapterDesignations.getItem(p);
                    if (nextItem != null && BlockData.alcool.getAdresseDepistage().getComplement().getDesignation().equals(nextItem)) {
                        spDesignation.setSelection(p);
                        break;
                    }
                }
                autoTextNatureComplement.setText(BlockData.alcool.getAdresseDepistage().getComplement().getNatureVoie());
                txtLibelleComplement.setText(BlockData.alcool.getAdresseDepistage().getComplement().getLibelleVoie());
            }
        } else if (BlockData.alcool.getAdresseDepistage().isPkPr()) {
            radioBtnPkPr.setChecked(true);
            txtPkPr.setText(BlockData.alcool.getAdresseDepistage().getPkPr());
            txtCircVers.setText(BlockData.alcool.getAdresseDepistage().getCircVers());
        }
    }
}

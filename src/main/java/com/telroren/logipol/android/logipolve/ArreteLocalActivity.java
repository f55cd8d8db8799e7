/*
 * Shows the local arrêtés that apply to the current infraction and lets the agent either pick one
 * or type a new one. The chosen arrêté is stored in BlockData.arreteInf before MoteurPve is asked
 * for the next screen. onCreate filters Constants.listeArretes down to arrêtés in force now that
 * cover either the whole commune or the street held in BlockData.adresseInf. It passes them to an
 * ArreteAdapter and wires up the search box, the list and the validation button. Text typed in the
 * SearchView reaches the adapter through onQueryTextChange with accents stripped, and both exit
 * paths end with the same demandeEcran call.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.objets.Arrete;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Ville;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.ArreteAdapter;
import com.telroren.logipol.android.logipolve.util.DateWatcher;
import com.telroren.logipol.android.logipolve.util.ListeCodesErreurs;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArreteLocalActivity extends BaseActivityLVe implements SearchView.OnQueryTextListener {

    final String TAG = "LOGIPOL_PVE_ARRETE";

    /**
     * Start date of a manually entered arrêté; the validation button sets it on each successful
     * parse and copies it into the new Arrete.
     */
    private Date dateDebutArrete = null;

    private ScrollView scrollView;
    private RelativeLayout layoutArrete;
    private Spinner spTypeArrete;
    private EditText txtReferenceArrete;
    private EditText txtDateDebutArrete;
    private TextView tvNbArretes;
    private SearchView svArrete;
    private ListView listViewArretes;
    private Button btnValiderArrete;

    /**
     * Kept as a field so onQueryTextChange filters the same adapter that the list displays.
     */
    private ArreteAdapter adapterArrete = null;

    /**
     * Builds the screen in one pass: binds the views, loads the arrêté types spinner, filters the
     * arrêtés, then installs the listeners; the reprise shortcut runs before any listener is
     * attached.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Charge le layout approprié
        setContentView(R.layout.activity_arrete_local);
        // Récupération des objets
        scrollView = findViewById(R.id.scrollview_arretes);
        layoutArrete = findViewById(R.id.layout_arrete);
        spTypeArrete = findViewById(R.id.sp_type_arrete);
        txtReferenceArrete = findViewById(R.id.txt_reference_arrete);
        txtDateDebutArrete = findViewById(R.id.txt_date_debut_arrete);
        tvNbArretes = findViewById(R.id.tv_nb_arretes);
        svArrete = findViewById(R.id.sv_arretes);
        listViewArretes = findViewById(R.id.listview_arretes);
        btnValiderArrete = findViewById(R.id.btn_valider_arrete);

        // Correction automatique du format date
        txtDateDebutArrete.addTextChangedListener(new DateWatcher(txtDateDebutArrete));

        layoutArrete.setVisibility(View.VISIBLE);

        // Chargement des spinners
        // Spinner des types d'arrêtés
        ArrayAdapter<Item> arreteArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ListesPve.listeTypesArrete);
        arreteArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTypeArrete.setAdapter(arreteArrayAdapter);

        List<Arrete> listeArretesVille = new ArrayList<>();
        for (Arrete arrete : Constants.listeArretes) {
            // An arrêté is kept when its reference is not blank, it started before now, and it
            // either has no end date or ends after now. Because && binds tighter than ||, the
            // second group reaches getDateFin().after() only when the first group failed on a
            // non-null end date; for example, a start of yesterday and an end of tomorrow passes
            // the second group.
            if (      !arrete.getRef().trim().equals("")
                           && arrete.getDateDebut().before(new Date())
                           && arrete.getDateFin() == null
                   ||      !arrete.getRef().trim().equals("")
                           && arrete.getDateDebut().before(new Date())
                           && arrete.getDateFin().after(new Date())) {
                // The commune id is looked up by label and recomputed for every arrêté that passes
                // the date test; with no break the last matching Ville wins, and the id stays
                // empty when none matches.
                String idCommuneSelectionnee = "";
                for (Ville ville : Constants.listeVilles) {
                    if (ville.getLibelle().equals(BlockData.adresseInf.getCommune().getLibelle())) {
                        idCommuneSelectionnee = ville.getId();
                    }
                }

                // The voie id is found by label among the streets registered under that commune
                // id; again the last match is kept, and the default is an empty string.
                String idVoieSelectionnee = "";
                for (Item item : Constants.hRues.get(idCommuneSelectionnee)) {
                    if (item.getLibelle().equals(BlockData.adresseInf.getVoie().getLibelle())) {
                        idVoieSelectionnee = item.getId();
                    }
                }

                // Arrêtés qui concernent toute la ville
                if (PveToolkit.getTailleListe(arrete.getListeRues()) == 0) {
                    listeArretesVille.add(arrete);
                } else if (arrete.getListeRues().contains(idVoieSelectionnee)) {
                    // Arrêtés concernant la voie de l'infraction
                    listeArretesVille.add(arrete);
                }
            }
        } // for (Arrete arrete : Constants.listeArretes)

        // Gestion de la liste des arrêtés si l'infraction s'y rapporte
        adapterArrete = new ArreteAdapter(this, listeArretesVille);
        listViewArretes.setAdapter(adapterArrete);

        // Shows the count after filtering, e.g. "3 arrêtés"; onQueryTextChange does not update
        // this text when the search narrows the list.
        tvNbArretes.setText(adapterArrete.getCount() + " arrêtés");

        // En reprise de saisie avec un arrêté déjà choisi, passe directement à l'écran suivant
        if (BlockData.bRepriseSaisie && BlockData.arreteInf != null) {
            MoteurPve.demandeEcran(MoteurPve.ARRETE_LOCAL, this);
        }

        svArrete.setOnQueryTextListener(this);

        // The ListView sits inside a ScrollView; asking the parent not to intercept lets the list
        // scroll by itself, and returning false leaves the event to the list's normal handling.
        listViewArretes.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);

                return false;
            }
        });

        svArrete.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Delayed by 100 ms so that the scroll to the bottom runs after the focus
                    // change is processed, which brings the search box and list into view; focus
                    // is then requested again on the search box.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            svArrete.requestFocus();
                        }
                    }, 100);
                }
            }
        });

        listViewArretes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reads through the adapter, so the position refers to the
                // filtered list currently shown.
                Arrete arrete = (Arrete) listViewArretes.getItemAtPosition(position);

                if (arrete == null) {
                    PveToolkit.afficheTopSnackbar(ArreteLocalActivity.this, ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_ARRETE), Snackbar.LENGTH_SHORT, R.color.rouge);
                } else {
                    BlockData.arreteInf = arrete;
                    MoteurPve.demandeEcran(MoteurPve.ARRETE_LOCAL, ArreteLocalActivity.this);
                }
            }
        });

        // Validation des données et création de l'arrêté
        btnValiderArrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-blank to validate; otherwise the else branch reports the
                // first missing one.
                if (!txtDateDebutArrete.getText().toString().trim().equals("") && !txtReferenceArrete.getText().toString().trim().equals("")) {
                    // Vérification de la saisie de la date
                    if (txtDateDebutArrete.getText().toString().trim().replace("J", "").replace("M", "").replace("A", "").length() < 10) {
                        txtDateDebutArrete.setError("Veuillez renseigner une date complète");
                        txtDateDebutArrete.requestFocus();
                        return;
                    } else {
                        try {
                            // The shared date-time format is used, so " 00:00" is appended to
                            // supply midnight; on a parse failure the code only prints the stack
                            // trace and returns, with no error shown on the field.
                            dateDebutArrete = Constants.DATE_TIME_FORMAT.parse(txtDateDebutArrete.getText().toString().trim() + " 00:00");
                        } catch (ParseException e) {
                            e.printStackTrace();
                            return;
                        }
                        // Rejects a start date later than now; the null test also covers a parse
                        // that returns no date.
                        if (dateDebutArrete == null || dateDebutArrete.after(new Date())) {
                            txtDateDebutArrete.setError("La date doit être antérieure à la date de constatation");
                            txtDateDebutArrete.requestFocus();
                            return;
                        }
                    }

                    Item typeArrete = (Item) spTypeArrete.getSelectedItem();

                    // Setting arrete to true marks an arrêté typed by hand; the list-click path
                    // sets only arreteInf.
                    BlockData.arrete = true;
                    // The new id is one past the number of loaded arrêtés (12 loaded gives "13");
                    // the end date is left null.
                    BlockData.arreteInf = new Arrete(String.valueOf(Constants.listeArretes.size() + 1), dateDebutArrete, null, txtReferenceArrete.getText().toString().trim(), typeArrete, null);
                    MoteurPve.demandeEcran(MoteurPve.ARRETE_LOCAL, ArreteLocalActivity.this);
                } else {
                    String dateDebut = txtDateDebutArrete.getText().toString().trim();
                    String reference = txtReferenceArrete.getText().toString().trim();

                    // The date is checked before the reference, so when both are blank only the
                    // date field shows an error.
                    if (TextUtils.isEmpty(dateDebut)) {
                        txtDateDebutArrete.setError("Veuillez renseigner la date de l'arrêté");
                        txtDateDebutArrete.requestFocus();
                    } else if (TextUtils.isEmpty(reference)) {
                        txtReferenceArrete.setError("Veuillez renseigner la référence de l'arrêté");
                        txtReferenceArrete.requestFocus();
                    }
                }
            }
        });
        // Cache le clavier automatique du téléphone
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change filters the adapter with accents removed from the query; returning false
        // lets the SearchView keep its default handling.
        adapterArrete.filter(PveToolkit.enleveAccents(newText));

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) { return false; }
}

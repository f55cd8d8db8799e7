/*
 * Shows a form for a vehicle's plate, country, brand, model and type, plus checkboxes for measures
 * that depend on the current infraction returned by MoteurPve.getNatinf(). Values saved earlier in
 * the static BlockData fields are loaded back into the form when the screen opens. A scan button
 * starts ScanActivity and copies the plate it returns into the plate field. The identity button
 * checks the fields in a fixed order, builds a Vehicule and stores it with the measure flags in
 * BlockData. It then checks the plate with FVV and hands control back to MoteurPve.demandeEcran,
 * first showing a dialog if the plate is flagged.
 */
package com.telroren.logipol.android.logipolve;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Vehicule;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.AlerteText;
import com.telroren.logipol.android.logipolve.util.FVV;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PlaqueUtil;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.util.scanPlaque.ScanActivity;

import java.io.File;

/**
 * Every value leaves this screen through the static BlockData fields, not through Intent extras,
 * so later screens see only what the identity click last stored there.
 */
public class VehiculeActivity extends BaseActivityLVe {
    private Button btnIdentite;
    private Button btnScan;
    private EditText txtImmatVehicule;
    private EditText txtModeleVehicule;
    private Spinner spGenreVehicule;
    private CheckBox checkEnlevement;
    private CheckBox checkAutorisCirc;
    private CheckBox checkIntercepte;
    private CheckBox checkDepistage;
    private CheckBox checkImmobilisation;
    private CheckBox checkRetentionPermis;
    private CheckBox checkBruit;
    private CheckBox checkPollution;
    private AutoCompleteTextView txtMarqueVehicule;
    private AutoCompleteTextView txtPaysVehicule;

    /**
     * Request code passed to startActivityForResult for the scan; onActivityResult accepts only
     * results carrying this code.
     */
    private final int STEP_SCAN = 1;

    /**
     * The order of steps matters: checkbox visibility is set before saved data is loaded, because
     * afficheBlockdata and the identity click read a box's value only when it is visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicule);
        btnIdentite = findViewById(R.id.btn_identite);
        btnScan = findViewById(R.id.btn_scan);
        txtPaysVehicule = findViewById(R.id.txt_pays_vehicule);
        txtImmatVehicule = findViewById(R.id.txt_immat_vehicule);
        txtMarqueVehicule = findViewById(R.id.AutoCompleteTextViewMarques);
        txtModeleVehicule = findViewById(R.id.txt_modele_vehicule);
        checkIntercepte = findViewById(R.id.checkbox_intercepte);
        checkAutorisCirc = findViewById(R.id.checkbox_autoris_circul);
        checkImmobilisation = findViewById(R.id.checkbox_immobilisation);
        checkEnlevement = findViewById(R.id.checkbox_enlevement);
        checkDepistage = findViewById(R.id.checkbox_depistage);
        checkRetentionPermis = findViewById(R.id.checkbox_retention);
        checkBruit = findViewById(R.id.checkbox_bruit);
        checkPollution = findViewById(R.id.checkbox_pollution);
        spGenreVehicule = findViewById(R.id.sp_genre_vehicule);
        // The plate, country and brand fields each get their own AlerteText watcher built with the
        // warning drawable.
        final AlerteText alertePays = new AlerteText(this, txtPaysVehicule, R.drawable.warning);
        txtPaysVehicule.addTextChangedListener(alertePays);
        final AlerteText alerteImmat = new AlerteText(this, txtImmatVehicule, R.drawable.warning);
        txtImmatVehicule.addTextChangedListener(alerteImmat);
        final AlerteText alerteMarque = new AlerteText(this, txtMarqueVehicule, R.drawable.warning);
        txtMarqueVehicule.addTextChangedListener(alerteMarque);

        // Gestion du champ "voir intercepte" différemment dans le cas d'un stationnement
        if ((BlockData.choixCategorie != null) && (BlockData.choixCategorie.getLibelle().equals("Stationnement"))) {
            // Only the label changes; the box keeps its meaning and is still stored as the
            // interception flag.
            checkIntercepte.setText("Contrevenant");
        }
        // Gestion des cases à cocher dans le cas du FPVE
        if (MoteurPve.getNatinf().isEligibleEnlevementDemande()) {
            checkEnlevement.setVisibility(View.VISIBLE);
        }
        if (MoteurPve.getNatinf().isEligibleAutorisationProvisoireCirculer()) {
            checkAutorisCirc.setVisibility(View.VISIBLE);
        }
        if (MoteurPve.getNatinf().isEligibleImmobilisationVehicule()) {
            checkImmobilisation.setVisibility(View.VISIBLE);
        }
        if (MoteurPve.getNatinf().isEligibleRetentionPermisConduire()) {
            checkRetentionPermis.setVisibility(View.VISIBLE);
            // When the box is shown, retention starts checked, so the user has to uncheck it to
            // refuse.
            checkRetentionPermis.setChecked(true);	// par défaut
        }
        // The noise box is shown and pre-checked only for infraction code 6126, and the pollution
        // box below only for 9920; restored BlockData values can later replace these defaults.
        if (MoteurPve.getNatinf().getCodeNatinf() == 6126) {
            checkBruit.setVisibility(View.VISIBLE);
            checkBruit.setChecked(true);	// par défaut
        }
        if (MoteurPve.getNatinf().getCodeNatinf() == 9920) {
            checkPollution.setVisibility(View.VISIBLE);
            checkPollution.setChecked(true);	// par défaut
        }
         // Dans le cas où la présence du contrevenant n'est pas obligatoire à la verbalisation, la checkbox
        // interception est visible et vaut false. Si l'arrêt est obligatoire (LVE) elle est visible et vaut
        // true par défaut.
        if ((!MoteurPve.getNatinf().isEligibleContrevenantAbsent()) || (MoteurPve.getNatinf().isInterceptionObligatoire())) {
            // Interception starts checked when the offender may not be absent or when interception
            // is required; otherwise it keeps whatever state the layout gives it.
            checkIntercepte.setChecked(true);
            if (MoteurPve.getNatinf().isEligibleDepistageAlcoolemie()) {
                checkDepistage.setVisibility(View.VISIBLE);
            }
        }

        // Shows the screening box whenever the infraction allows it, whatever the branch above
        // decided.
        if (MoteurPve.getNatinf().isEligibleDepistageAlcoolemie()) {
            checkDepistage.setVisibility(View.VISIBLE);
        }

        // Marks the plate as typed on every change, including changes made by setText. The colour
        // is checked only when the country text is exactly "France" (case-sensitive, trimmed):
        // dark if TAB_PLAQUES_FPS accepts the trimmed text, red if not, black for any other
        // country. Spaces and hyphens are not removed here, although the click check removes them,
        // so the colour and the click result can differ.
        final TextWatcher text = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                BlockData.statistique.setPlaqueTapee(true);
                if (txtPaysVehicule.getText().toString().trim().equals("France")) {
                    if (PlaqueUtil.checkPlaque(PlaqueUtil.TAB_PLAQUES_FPS, s.toString().trim())) {
                        txtImmatVehicule.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                    } else {
                        txtImmatVehicule.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.rouge));
                    }
                } else {
                    txtImmatVehicule.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blackText));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Only the plate field has this watcher, so changing the country does not recolour a plate
        // already typed.
        txtImmatVehicule.addTextChangedListener(text);

        // Mirrors screening onto interception: checking screening checks interception and
        // unchecking it unchecks interception. The listener fires only when the state actually
        // changes.
        checkDepistage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                checkIntercepte.setChecked(isChecked);
            }
        });

        // Peuplement du spinner
        final ArrayAdapter<Item> spinnerVehiculeArrayAdapter =
                new ArrayAdapter<Item>(this,
                        android.R.layout.simple_spinner_item,
                        ListesPve.listeTypesVehicule);
        spinnerVehiculeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The type spinner lists ListesPve.listeTypesVehicule; the CYCLE and AUTRE ids from this
        // list relax several checks further down.
        spGenreVehicule.setAdapter(spinnerVehiculeArrayAdapter);

        // Peuplement de la liste de marques en fonction de la liste de constantes
        final ArrayAdapter<?> adapterMarques = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, Constants.listeMarques);
        txtMarqueVehicule.setAdapter(adapterMarques);
        // Brand suggestions appear only after two characters are typed; the country field below
        // works the same way.
        txtMarqueVehicule.setThreshold(2);

        // Peuplement de la liste de pays en fonction de la liste de constantes
        final ArrayAdapter<Item> adapterPays = new ArrayAdapter<Item>(this,
                android.R.layout.simple_list_item_1, Constants.listePays);
        txtPaysVehicule.setAdapter(adapterPays);
        txtPaysVehicule.setThreshold(2);
        // Default country, set before saved data is loaded so that a restored country replaces it.
        txtPaysVehicule.setText("France");

        btnScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The scan counts as the plate's source until the user types again; the text
                // watcher sets the typed flag back to true.
                BlockData.statistique.setPlaqueScannee(true);//donne confirmation d'utilisation du scan dans la saisie auto de la plaque
                BlockData.statistique.setPlaqueTapee(false);
                Intent scanIntent = new Intent(VehiculeActivity.this, ScanActivity.class);
                // The scanned plate arrives in onActivityResult under the STEP_SCAN code.
                startActivityForResult(scanIntent, STEP_SCAN);
            }
        });

        txtImmatVehicule.requestFocus();

        // Gestion du clavier de saisie
        final InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open on the focused plate field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Loads the last saved vehicle. A country stored as the IGNORE item comes back as the text
        // "IGNORE", because both of that item's strings are "IGNORE".
        if (BlockData.vehicule != null) {
            txtImmatVehicule.setText(BlockData.vehicule.getImmatriculation());
            spGenreVehicule.setSelection(ListesPve.listeTypesVehicule.indexOf(BlockData.vehicule.getType()));
            txtMarqueVehicule.setText(BlockData.vehicule.getMarque());
            txtModeleVehicule.setText(BlockData.vehicule.getModele());
            txtPaysVehicule.setText(BlockData.vehicule.getPays().getLibelle());
            checkEnlevement.setChecked(BlockData.vehicule.isEnlevement());
            checkAutorisCirc.setChecked(BlockData.vehicule.isAutoriseCirc());
            checkIntercepte.setChecked(BlockData.vehicule.isIntercepte());
            checkRetentionPermis.setChecked(BlockData.vehicule.isRetentionPermis());
            checkImmobilisation.setChecked(BlockData.vehicule.isImmobilisation());
            // Set after interception: if this changes the screening state, the listener above
            // overwrites the interception value restored just before. For example, saved screening
            // true over an unchecked box leaves interception checked whatever was saved.
            checkDepistage.setChecked(BlockData.depistageDemande);
        }

        // When towing is not allowed, the box is forced off and disabled, overriding any restored
        // value.
        if (!MoteurPve.getNatinf().isEligibleEnlevementDemande()) {
            checkEnlevement.setChecked(false);
            checkEnlevement.setEnabled(false);
        }

        // When input is being resumed, the form is loaded again with values that depend on box
        // visibility, overwriting the unconditional restore above.
        if (BlockData.bRepriseSaisie) {
            if (BlockData.vehicule != null) {
                afficheBlockdata();
            }
        }

        // For CYCLE and AUTRE this removes every compound drawable on the plate field. For other
        // types the warning icon is added only if the plate is empty; an icon already shown is not
        // removed here.
        spGenreVehicule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spGenreVehicule.getSelectedItem() != null) {
                    Item currentItem = (Item) spGenreVehicule.getSelectedItem();
                    if ((currentItem.getId().equals("CYCLE")) || (currentItem.getId().equals("AUTRE"))) {
                        txtImmatVehicule.setCompoundDrawables(null, null, null, null);
                    } else {
                        if (txtImmatVehicule.getText().toString().trim().length() == 0) {
                            Drawable img = getDrawable(R.drawable.warning);
                            if (img != null) {
                                // setCompoundDrawables uses the drawable's own bounds, so without
                                // setBounds the icon would have zero size and not appear.
                                img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                            }
                            txtImmatVehicule.setCompoundDrawables(null, null, img, null);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Actions à lancer au clic sur le bouton Identité
        btnIdentite.setOnClickListener(new View.OnClickListener() {
            // Each failed check sets an error on its field, moves focus there and returns before
            // anything is written to BlockData. The plate is upper-cased with spaces and hyphens
            // removed: for example " ab-123 cd " becomes "AB123CD". The country is trimmed and
            // lower-cased.
            @Override
            public void onClick(View v) {
                // On vérifie que les champs ne sont pas vides
                Item currentItem = (Item) spGenreVehicule.getSelectedItem();
                String immat = txtImmatVehicule.getText().toString().trim().toUpperCase().replace(" ", "").replace("-", "");
                String pays = txtPaysVehicule.getText().toString().trim().toLowerCase();
                // Si l'item sélectionné est "autre" on peut saisir n'importe quelle immatriculation, n'importe quel
                // pays et/ou marque...
                if ((!currentItem.getId().equals("AUTRE")) && (!currentItem.getId().equals("CYCLE"))) {
                    if (pays.equals("")) {
                        txtPaysVehicule.setError("Veuillez renseigner le pays");
                        txtPaysVehicule.requestFocus();
                        return;
                    } else if (!PveToolkit.listHas(Constants.listePays, pays)) {
                        txtPaysVehicule.setError("Ce pays n'appartient pas à la liste");
                        txtPaysVehicule.requestFocus();
                        return;
                    }
                }
                // Concernant la plaque d'immatriculation en France il faut vérifier dans la liste des plaques
                // FPS. Si la plaque n'est pas dans la liste, on affiche message d'erreur
                if ((!currentItem.getId().equals("CYCLE")) && (!currentItem.getId().equals("AUTRE"))
                        && (txtImmatVehicule.getText().toString().trim().equals(""))) {
                    txtImmatVehicule.setError("Veuillez renseigner l'immatriculation du véhicule");
                    txtImmatVehicule.requestFocus();
                    return;
                }
                // Runs only for France and types other than CYCLE and AUTRE. When the FPS list
                // rejects the stripped plate, the hint about I, O, U and SS is added if any of
                // them appears: for example "AB-123-OC" becomes "AB123OC", which contains O.
                if ((pays.equals("france")) && (!currentItem.getId().equals("AUTRE")) && (!currentItem.getId().equals("CYCLE"))
                        && (!PlaqueUtil.checkPlaque(PlaqueUtil.TAB_PLAQUES_FPS, immat))) {
                    if (immat.contains("I") || immat.contains("O") || immat.contains("U") || immat.contains("SS")) {
                        txtImmatVehicule.setError("Le format de la plaque est incorrect ou celui-ci correspond à un plaque étrangère"
                                + "\n Rappel : Une plaque française ne peut contenir les caractères \"I\", \"O\", \"U\" et la suite de caractères \"SS\"");
                    } else {
                        txtImmatVehicule.setError("Le format de la plaque est incorrect ou celui-ci correspond à un plaque étrangère");
                    }
                    txtImmatVehicule.requestFocus();
                    // Hides the keyboard so the error message on the plate field can be seen.
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    return;
                }
                if ((!currentItem.getId().equals("AUTRE")) && (!currentItem.getId().equals("CYCLE")) && (txtMarqueVehicule.getText().toString().trim().equals(""))) {
                    txtMarqueVehicule.setError("Veuillez renseigner la marque du véhicule");
                    txtMarqueVehicule.requestFocus();
                    return;
                }
                // Idem pour la marque du véhicule
                if ((!txtMarqueVehicule.getText().toString().trim().equals("")) && (!PveToolkit.listHas(Constants.listeMarques, txtMarqueVehicule.getText().toString().trim()))) {
                    txtMarqueVehicule.setError("Cette marque n'appartient pas à la liste");
                    txtMarqueVehicule.requestFocus();
                    return;
                }

                String marqueVehicule = "";
                if (!txtMarqueVehicule.getText().toString().equals("")) {
                    marqueVehicule = txtMarqueVehicule.getText().toString().trim();
                }

                String modeleVehicule = "";
                if (!txtModeleVehicule.getText().toString().equals("")) {
                    modeleVehicule = txtModeleVehicule.getText().toString().trim();
                }

                // Dans le cas d'un dépistage, si la case n'est pas visible le dépistage vaut false
                BlockData.depistageDemande = false;
                if(checkDepistage.getVisibility() == View.VISIBLE){
                    BlockData.depistageDemande = checkDepistage.isChecked();
                }
                // idem pour la mesure de bruit
                BlockData.mesureBruitDemande = false;
                if(checkBruit.getVisibility() == View.VISIBLE){
                    BlockData.mesureBruitDemande = checkBruit.isChecked();
                }
                // et idem pour la mesure de pollution
                BlockData.mesurePollutionDemande = false;
                if(checkPollution.getVisibility() == View.VISIBLE){
                    BlockData.mesurePollutionDemande = checkPollution.isChecked();
                }
                // On teste le pays saisi dans la liste puis on le crée (si le champ pays est vide,
                // le pays vaut "IGNORE")
                Item itemPays = null;
                // Compares the trimmed, lower-cased input with each lower-cased label; there is no
                // break, so when labels repeat the last match wins.
                for (final Item item : Constants.listePays) {
                    if (txtPaysVehicule.getText().toString().toLowerCase().trim().equals(item.getLibelle().toLowerCase())) {
                        itemPays = item;
                    }
                }

                // An empty country field always gives the IGNORE item, whatever the loop found; so
                // does a country not in the list, which CYCLE and AUTRE accept.
                if (txtPaysVehicule.getText().toString().trim().equals("") || itemPays == null) {
                    itemPays = new Item("IGNORE", "IGNORE");
                }


                // A hidden circulation box means circulation is allowed (true), while every other
                // hidden box means false.
                boolean isAutoriseCirc = true;
                if (checkAutorisCirc.getVisibility() == View.VISIBLE) {
                    isAutoriseCirc = checkAutorisCirc.isChecked();
                } else {
                    isAutoriseCirc = true;
                }
                boolean isIntercepte = false;
                if (checkIntercepte.getVisibility() == View.VISIBLE) {
                    isIntercepte = checkIntercepte.isChecked();
                } else {
                    isIntercepte = false;
                }
                boolean isEnlevement = false;
                if (checkEnlevement.getVisibility() == View.VISIBLE) {
                    isEnlevement = checkEnlevement.isChecked();
                } else {
                    isEnlevement = false;
                }
                boolean isImmobilisation = false;
                if (checkImmobilisation.getVisibility() == View.VISIBLE) {
                    isImmobilisation = checkImmobilisation.isChecked();
                } else {
                    isImmobilisation = false;
                }
                boolean isRetentionPermis = false;
                if (checkRetentionPermis.getVisibility() == View.VISIBLE) {
                    isRetentionPermis = checkRetentionPermis.isChecked();
                } else {
                    isRetentionPermis = false;
                }

                // Immobilisation always cancels circulation, even when its box was checked:
                // immobilisation true with circulation checked stores circulation false.
                if (isImmobilisation) {
                    isAutoriseCirc = false;
                }

                // An empty plate is stored as an empty string and is never passed to
                // normalisePlaque.
                String immatriculationVehicule = "";
                if (!txtImmatVehicule.getText().toString().trim().equals("")) {
                    // The stored plate is normalised with the country id, so it can differ from
                    // the stripped immat used by the FVV check below.
                    immatriculationVehicule = PlaqueUtil.normalisePlaque(txtImmatVehicule.getText().toString().trim(), itemPays.getId());
                }

                // On instancie le véhicule dans le BlockData
                BlockData.vehicule = new Vehicule(currentItem, itemPays, immatriculationVehicule, marqueVehicule, modeleVehicule,
                        isIntercepte, isAutoriseCirc, isEnlevement, isImmobilisation, isRetentionPermis);
                // et on passe la variable localisation concernant le véhicule à true
                BlockData.saisieVehicule = true;
                // Both paths end in the same demandeEcran call; on a flagged plate the dialog
                // cannot be cancelled, so pressing its button is the only way on.
                if (checkFVV(immat)) {
                    Drawable icon = ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_dialog_alert);
                    // The standard alert icon is tinted red to mark the surveillance warning.
                    DrawableCompat.setTint(icon, ContextCompat.getColor(getApplicationContext(), R.color.rouge));
                    AlertDialog.Builder builder = new AlertDialog.Builder(VehiculeActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    builder.setTitle("Numéro surveillé")
                            .setMessage("Veuillez contacter les services compétents")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MoteurPve.demandeEcran(MoteurPve.SAISIE_VEHICULE, VehiculeActivity.this);
                                }
                            })
                            .setIcon(icon)
                            .setCancelable(false)
                            .show();
                } else {
                    MoteurPve.demandeEcran(MoteurPve.SAISIE_VEHICULE, VehiculeActivity.this);
                }

            }
        });
    }

    /**
     * Builds a new FVV from the Constants.DIR_FVV file on every call and asks it whether the given
     * plate is listed.
     */
    private boolean checkFVV(String numImmat) {
        FVV fvv = new FVV(new File(Constants.DIR_FVV));
        return fvv.checkImmatriculation(numImmat);
    }

    /**
     * Ignores any result that does not come from the scan or whose result code is not RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == STEP_SCAN) {
            if (resultCode == RESULT_OK) {
                String numImmatLu = data.getStringExtra("resultatScan");
                // The raw scanned text is stored in the statistics before the field shows it.
                BlockData.statistique.setValeurLueScan(numImmatLu);
                // setText runs the plate watcher, which sets the typed flag to true; the line
                // below sets it back to false.
                txtImmatVehicule.setText(numImmatLu);
                txtImmatVehicule.requestFocus();
                BlockData.statistique.setPlaqueTapee(false);//plaque tapee ne devient vrai que si le focus revient sur le champ immat plaque et qu'il est tapé
            }
        }
    }

    /**
     * Expects BlockData.vehicule to be non-null, which the caller checks. Each checkbox is checked
     * only if it is visible and its saved value is true, so a hidden box always ends up unchecked.
     */
    private void afficheBlockdata() {
        Item item;
        txtImmatVehicule.setText(BlockData.vehicule.getImmatriculation());

        // The cast holds because onCreate set an ArrayAdapter of Item on this spinner before this
        // method can run.
        ArrayAdapter<Item> spinnerVehiculeArrayAdapter =
                (ArrayAdapter<Item>) spGenreVehicule.getAdapter();

        // Finds the type by id rather than by object identity. It stops at the first match and
        // leaves the selection unchanged if no id matches.
        for (int position = 0; position < spinnerVehiculeArrayAdapter.getCount(); position++) {
            item = spinnerVehiculeArrayAdapter.getItem(position);
            if ((null != item) && (BlockData.vehicule.getType().getId().equals(item.getId()))) {
                spGenreVehicule.setSelection(position);
                break;
            }
        }

        txtPaysVehicule.setText(BlockData.vehicule.getPays().getLibelle());
        txtMarqueVehicule.setText(BlockData.vehicule.getMarque());
        txtModeleVehicule.setText(BlockData.vehicule.getModele());

        checkImmobilisation.setChecked((checkImmobilisation.getVisibility() == View.VISIBLE) && BlockData.vehicule.isImmobilisation());
        // Screening is set before interception, so even if the listener changes interception here,
        // the line setting interception below still leaves its saved value in place.
        checkDepistage.setChecked((checkDepistage.getVisibility() == View.VISIBLE) && BlockData.depistageDemande);
        checkEnlevement.setChecked((checkEnlevement.getVisibility() == View.VISIBLE) && BlockData.vehicule.isEnlevement());
        checkIntercepte.setChecked((checkIntercepte.getVisibility() == View.VISIBLE) && BlockData.vehicule.isIntercepte());
        // The noise and pollution flags come from BlockData and replace the default checks set in
        // onCreate; a false flag unchecks a box that was pre-checked.
        checkBruit.setChecked((checkBruit.getVisibility() == View.VISIBLE) && BlockData.mesureBruitDemande);
        checkPollution.setChecked((checkPollution.getVisibility() == View.VISIBLE) && BlockData.mesurePollutionDemande);
        checkAutorisCirc.setChecked((checkAutorisCirc.getVisibility() == View.VISIBLE) && BlockData.vehicule.isAutoriseCirc());
        checkRetentionPermis.setChecked((checkRetentionPermis.getVisibility() == View.VISIBLE) && BlockData.vehicule.isRetentionPermis());

    }

}

/*
 * Collects one pollution reading for an engine: a reference stabilised engine speed and a
 * reference pollutant emission, the measured speed and emission, each paired with a unit chosen in
 * a spinner, and the control device used. onCreate binds the views and fills the unit spinners
 * from shared lists. It fills the device spinner from Constants.listeControles, filtered to
 * pollution devices, and adds a "_NEW_" entry for typing a device by hand. When BlockData marks a
 * resumed entry, afficheBlockdata copies the saved Pollution back into the fields. The validate
 * button checks the fields in screen order, stores a new Pollution in BlockData.pollution, then
 * asks MoteurPve for the next screen.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.objets.Controle;
import com.telroren.logipol.android.logipolve.objets.Mesure;
import com.telroren.logipol.android.logipolve.objets.Pollution;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.AlerteText;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.DateWatcher;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activité dédiée à la saisie des mesures de pollution relevées par comparaison avec des valeurs
 * de réfèrence
 */
public class RelevePollutionActivity extends BaseActivityLVe {

    /**
     * Reference stabilised engine speed, read with Float.parseFloat once validation has passed.
     */
    private EditText txtRegimeMoteurRef;
    private Spinner spUniteRegimeMoteurRef;     // Sélecteur spinner pour l'unité du régime moteur de référence

    private EditText txtEmissionPolluantRef;
    private Spinner spUniteEmissionPolluantRef; // Sélecteur spinner pour l'unité d'émission de polluant de référence

    private EditText txtRegimeMoteur;
    private Spinner spUniteRegimeMoteur;        // Sélecteur spinner pour l'unité de régime moteur

    private EditText txtEmissionPolluant;
    private Spinner spUniteEmissionPolluant;    // Sélecteur spinner pour l'unité d'émission de polluant

    /**
     * Holds Controle objects, not strings; the last entry built in onCreate is the "_NEW_" entry
     * for a device typed by hand.
     */
    private Spinner spMoyenControle;

    /**
     * Shown only while the "_NEW_" entry is selected, and hidden for any listed device.
     */
    private LinearLayout layoutNouvelAppareil;

    /**
     * Read only on the "_NEW_" path, where they are checked one by one and combined into a new
     * Controle.
     */
    private EditText etMarqueAppareil, etTypeAppareil, etRefAppareil, etDateControleAppareil;

    private Button btnValider;

    /**
     * setContentView must run before the findViewById calls. The spinner adapters must be set
     * before afficheBlockdata, because it reads the device spinner's adapter to find the saved
     * device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_releve_pollution);

        txtRegimeMoteurRef = findViewById(R.id.txt_regime_moteur_ref);
        spUniteRegimeMoteurRef = findViewById(R.id.sp_unite_regime_moteur_ref);

        txtEmissionPolluantRef = findViewById(R.id.txt_pollution_ref);
        spUniteEmissionPolluantRef = findViewById(R.id.sp_unite_pollution_ref);

        txtRegimeMoteur = findViewById(R.id.txt_regime_moteur);
        spUniteRegimeMoteur = findViewById(R.id.sp_unite_regime_moteur);

        txtEmissionPolluant = findViewById(R.id.txt_pollution);
        spUniteEmissionPolluant = findViewById(R.id.sp_unite_pollution);

        spMoyenControle = findViewById(R.id.sp_moyen_controle);

        layoutNouvelAppareil = findViewById(R.id.layout_nouvel_appareil);
        etMarqueAppareil = findViewById(R.id.marque_appareil);
        etTypeAppareil = findViewById(R.id.type_appareil);
        etRefAppareil = findViewById(R.id.numero_serie_appareil);
        etDateControleAppareil = findViewById(R.id.et_derniere_verif_appareil);

        btnValider = findViewById(R.id.btn_valider_pollution);

        // ajout d'alerte dès que les champ sont vides
        txtRegimeMoteurRef.addTextChangedListener(new AlerteText(this, txtRegimeMoteurRef, R.drawable.warning));
        txtEmissionPolluantRef.addTextChangedListener(new AlerteText(this, txtEmissionPolluantRef, R.drawable.warning));
        txtRegimeMoteur.addTextChangedListener(new AlerteText(this, txtRegimeMoteur, R.drawable.warning));
        txtEmissionPolluant.addTextChangedListener(new AlerteText(this, txtEmissionPolluant, R.drawable.warning));
        etMarqueAppareil.addTextChangedListener(new AlerteText(this, etMarqueAppareil, R.drawable.warning));
        etTypeAppareil.addTextChangedListener(new AlerteText(this, etTypeAppareil, R.drawable.warning));
        etRefAppareil.addTextChangedListener(new AlerteText(this, etRefAppareil, R.drawable.warning));
        etDateControleAppareil.addTextChangedListener(new AlerteText(this, etDateControleAppareil, R.drawable.warning));

        // Gestion de la saisie des dates à partir du clavier
        etDateControleAppareil.addTextChangedListener(new DateWatcher(etDateControleAppareil));

        // One adapter is shared by both speed spinners, so the reference and measured speeds offer
        // the same units in the same order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ListesPve.listeUniteRegimeMoteur);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spUniteRegimeMoteurRef.setAdapter(adapter);
        spUniteRegimeMoteur.setAdapter(adapter);

        // The two emission spinners share one adapter in the same way, built from the pollutant
        // unit list.
        ArrayAdapter<String> adapter_emission = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ListesPve.listeUnitePolluant);
        adapter_emission.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spUniteEmissionPolluantRef.setAdapter(adapter_emission);
        spUniteEmissionPolluant.setAdapter(adapter_emission);

        // The device list is rebuilt from Constants.listeControles on each onCreate.
        List<Controle> listeControlesValides = new ArrayList<>();

        for (Controle c : Constants.listeControles) {
            // A device is kept only if its last check is strictly before now, its end date
            // strictly after now, and its use is exactly "pollution". For example, a device whose
            // end date has already passed is left out.
            if (c.getDateDernierControle().before(new Date()) && c.getFin().after(new Date())
                    && c.getUtilisation().equals("pollution")) {
                listeControlesValides.add(c);
            }
        }

        // entrée permettant la saisie d'un nouvel appareil
        listeControlesValides.add(new Controle("_NEW_", "- Saisir nouvel Appareil", new Date()));

        // The spinner shows each Controle through its toString.
        ArrayAdapter<Controle> adapterControles = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, listeControlesValides);
        adapterControles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spMoyenControle.setAdapter(adapterControles);

        spMoyenControle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Takes the selected object from the spinner itself; it is the item at the
                // position passed in.
                Controle c = (Controle) spMoyenControle.getSelectedItem();

                // Only informs: the dialog warns about an expired device, but the selection stays
                // and can still be validated.
                if (c.getFin().before(new Date())) {
                    new AlertDialog.Builder(RelevePollutionActivity.this)
                            .setTitle("Information")
                            .setMessage("L'appareil sélectionné n'a pas été contrôlé depuis un an ou plus")
                            .setPositiveButton("Fermer", null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

                // The "_NEW_" id is the only thing that switches the manual entry block on. GONE
                // hides the block and frees its space in the layout.
                if (c.getId().equals("_NEW_")) {
                    layoutNouvelAppareil.setVisibility(View.VISIBLE);
                } else {
                    layoutNouvelAppareil.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores only when an entry is being resumed and a saved Pollution exists. Running after
        // the adapters are set lets the device spinner be matched.
        if (BlockData.bRepriseSaisie && BlockData.pollution != null) {
            afficheBlockdata();
        }
        // passage à l'écran suivant
        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run top to bottom and each returns on the first failure, so one error and
                // focus move appear at a time. Trimming lets values with surrounding spaces pass.
                if (!PveToolkit.isStringNumeric(txtRegimeMoteurRef.getText().toString().trim())) {
                    txtRegimeMoteurRef.setError("Veuillez renseigner le régime moteur stabilisé de référence");
                    txtRegimeMoteurRef.requestFocus();
                    return;
                }

                if (!PveToolkit.isStringNumeric(txtEmissionPolluantRef.getText().toString().trim())) {
                    txtEmissionPolluantRef.setError("Veuillez renseigner l'émission de polluant de référence");
                    txtEmissionPolluantRef.requestFocus();
                    return;
                }

                if (!PveToolkit.isStringNumeric(txtRegimeMoteur.getText().toString().trim())) {
                    txtRegimeMoteur.setError("Veuillez renseigner le régime moteur stabilisé");
                    txtRegimeMoteur.requestFocus();
                    return;
                }

                if (!PveToolkit.isStringNumeric(txtEmissionPolluant.getText().toString().trim())) {
                    txtEmissionPolluant.setError("Veuillez renseigner l'émission de polluant");
                    txtEmissionPolluant.requestFocus();
                    return;
                }

                if (spMoyenControle.getSelectedItem() == null) {
                    txtEmissionPolluant.setError("Veuillez renseigner l'appareil de contrôle utilisé");
                    txtEmissionPolluant.requestFocus();
                    return;
                }

                Controle appareil;

                // The "_NEW_" id selects the manual path, which needs every device field. Any
                // other entry is used as listed.
                if (((Controle) spMoyenControle.getSelectedItem()).getId().equals("_NEW_")) {

                    // vérification de la saisie d'un nouvel appareil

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

                    // Any J, M or A letters are stripped before the length test. A partly typed
                    // date that still holds such letters ends up shorter than 10 characters and is
                    // rejected as incomplete.
                    String dateTemp = etDateControleAppareil.getText().toString().trim()
                            .replace("J", "")
                            .replace("M", "")
                            .replace("A", "");

                    if (etDateControleAppareil.getText().toString().trim().isEmpty() || dateTemp.length() < 10) {
                        etDateControleAppareil.setError("Veuillez renseigner une date complète");
                        etDateControleAppareil.requestFocus();
                        return;
                    }

                    if (etDateControleAppareil.getText().toString().trim().equals("")) {
                        etDateControleAppareil.setError("Veuillez renseigner la date de dernier contrôle de l'appareil");
                        etDateControleAppareil.requestFocus();
                        return;
                    }

                    // A value that does not parse leaves the date null. The two range checks below
                    // are then skipped and the device is built with a null date.
                    Date dateControleAppareil = null;
                    try {
                        dateControleAppareil = Constants.DATE_FORMAT.parse(etDateControleAppareil.getText().toString().trim());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (dateControleAppareil != null) {
                        // Rejects any date after the current moment.
                        if (dateControleAppareil.after(new Date())) {
                            etDateControleAppareil.setError("La date ne peut être dans le futur");
                            etDateControleAppareil.requestFocus();
                            return;
                        }

                        // Rejects dates earlier than one year back from now, as computed by
                        // DateUtil.ajouteAnnees with -1.
                        if (dateControleAppareil.before(DateUtil.ajouteAnnees(new Date(), -1, true))) {
                            etDateControleAppareil.setError("La date de dernier contrôle ne peut dépasser 1 an");
                            etDateControleAppareil.requestFocus();
                            return;
                        }
                    }

                    // The serial number becomes the device id, which afficheBlockdata later
                    // compares against the listed devices when an entry is resumed.
                    appareil = new Controle(etRefAppareil.getText().toString().trim(),
                            etMarqueAppareil.getText().toString().trim(),
                            dateControleAppareil,
                            etTypeAppareil.getText().toString().trim());


                } else { // Saisie d'un appareil de contrôle existant
                    // The listed Controle object is stored directly in the Pollution.
                    appareil = (Controle) spMoyenControle.getSelectedItem();
                }

                // Text that is not a number is rejected above, so Float.parseFloat reads each value.
                Mesure regimeMoteurRef = new Mesure(Float.parseFloat(txtRegimeMoteurRef.getText().toString().trim()),
                        spUniteRegimeMoteurRef.getSelectedItem().toString());

                // Each Mesure pairs the parsed value with the unit text currently selected in its
                // spinner.
                Mesure emissionPolluantRef = new Mesure(Float.parseFloat(txtEmissionPolluantRef.getText().toString().trim()),
                        spUniteEmissionPolluantRef.getSelectedItem().toString());
                Mesure regimeMoteur = new Mesure(Float.parseFloat(txtRegimeMoteur.getText().toString().trim()),
                        spUniteRegimeMoteur.getSelectedItem().toString());
                Mesure emissionPolluant = new Mesure(Float.parseFloat(txtEmissionPolluant.getText().toString().trim()),
                        spUniteEmissionPolluant.getSelectedItem().toString());

                // Replaces any earlier Pollution in BlockData, so a later resume shows these
                // values and this device.
                BlockData.pollution = new Pollution(regimeMoteurRef, emissionPolluantRef, regimeMoteur, emissionPolluant, appareil);

                // Demande d'affichage de l'écran suivant
                MoteurPve.demandeEcran(MoteurPve.RELEVE_POLLUTION, RelevePollutionActivity.this);
            }
        });
    }

    /**
     * Expects BlockData.pollution to be non-null and the device spinner's adapter to be set, as
     * onCreate ensures before calling it.
     */
    private void afficheBlockdata() {

        // The values are shown with their decimals, so 1850.7 is saved as 1850.7 again.
        txtRegimeMoteurRef.setText(PveToolkit.valeurMesure(BlockData.pollution.getRegimeMoteurStabiliseReference().getValeur()));
        txtEmissionPolluantRef.setText(PveToolkit.valeurMesure(BlockData.pollution.getEmissionPolluantReference().getValeur()));
        txtRegimeMoteur.setText(PveToolkit.valeurMesure(BlockData.pollution.getRegimeMoteurStabilise().getValeur()));
        txtEmissionPolluant.setText(PveToolkit.valeurMesure(BlockData.pollution.getEmissionPolluant().getValeur()));

        // The cast holds because onCreate sets an ArrayAdapter of Controle on this spinner.
        ArrayAdapter<Controle> adapter = (ArrayAdapter<Controle>) spMoyenControle.getAdapter();

        // The saved device is matched by id. If nothing matches, the spinner keeps its current
        // selection; a device typed by hand is restored below.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are skipped so the id comparison cannot be made on a missing entry.
            Controle item = adapter.getItem(i);
            // The loop breaks on the first id match, so if two entries share an id the earlier one
            // is selected.
            if (item != null && item.getId().equals(BlockData.pollution.getAppareilControle().getId())) {
                spMoyenControle.setSelection(i);
                break;
            }
        }
        // A device typed by hand comes back on "_NEW_" with its fields.
        PveToolkit.afficheAppareilSaisi(BlockData.pollution.getAppareilControle(), spMoyenControle, etMarqueAppareil, etTypeAppareil,
                etRefAppareil, etDateControleAppareil);
    }
}

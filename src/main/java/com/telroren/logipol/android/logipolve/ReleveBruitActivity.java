/*
 * Screen for entering a noise reading: a reference engine speed and sound emission, a measured
 * engine speed and sound emission, each with a unit, and the device used to measure them. onCreate
 * binds the views and fills the unit spinners from ListesPve. It fills the device spinner from
 * Constants.listeControles. When BlockData.bRepriseSaisie is set and BlockData.bruit exists, it
 * refills the form from that stored reading. The device list ends with a "_NEW_" entry that
 * reveals fields for typing a device by hand. The Valider listener checks the fields in order and
 * stops at the first bad one; otherwise it stores a Bruit in BlockData.bruit and hands control to
 * MoteurPve.demandeEcran.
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

import com.telroren.logipol.android.logipolve.objets.Bruit;
import com.telroren.logipol.android.logipolve.objets.Controle;
import com.telroren.logipol.android.logipolve.objets.Mesure;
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
 * The views are looked up once in onCreate and kept in fields so that both the click listener and
 * afficheBlockdata can read and write the same widgets.
 */
public class ReleveBruitActivity extends BaseActivityLVe {
	private Button btnValider;
	private EditText txtRegimeMoteurRef;
	private Spinner spUniteRegimeMoteurRef;
	private EditText txtEmissionSonoreRef;
	private Spinner spUniteEmissionSonoreRef;
	private EditText txtRegimeMoteur;
	private Spinner spUniteRegimeMoteur;
	private EditText txtEmissionSonore;
	private Spinner spUniteEmissionSonore;
	/**
	 * Holds the filtered devices plus the trailing "_NEW_" entry; afficheBlockdata reads its
	 * adapter, so the adapter must be set before that method runs.
	 */
	private Spinner spMoyenControle;
	/**
	 * Made visible only while the "_NEW_" entry is selected; its four fields are validated only in
	 * that case.
	 */
	private LinearLayout layoutNouvelAppareil;
	private EditText etMarqueAppareil;
	private EditText etTypeAppareil;
	private EditText etRefAppareil;
	private EditText etDateControleAppareil;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or each lookup would return
		// null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_releve_bruit);

		// initialisation des descripteur visuels
		txtRegimeMoteurRef = findViewById(R.id.txt_regime_moteur_ref);
		spUniteRegimeMoteurRef = findViewById(R.id.sp_unite_regime_moteur_ref);
		txtEmissionSonoreRef = findViewById(R.id.txt_bruit_ref);
		spUniteEmissionSonoreRef = findViewById(R.id.sp_unite_bruit_ref);
		txtRegimeMoteur = findViewById(R.id.txt_regime_moteur);
		spUniteRegimeMoteur = findViewById(R.id.sp_unite_regime_moteur);
		txtEmissionSonore = findViewById(R.id.txt_bruit);
		spUniteEmissionSonore = findViewById(R.id.sp_unite_bruit);
		spMoyenControle = findViewById(R.id.sp_moyen_controle);
		layoutNouvelAppareil = findViewById(R.id.layout_nouvel_appareil);
		etMarqueAppareil = findViewById(R.id.marque_appareil);
		etTypeAppareil = findViewById(R.id.type_appareil);
		etRefAppareil = findViewById(R.id.numero_serie_appareil);
		etDateControleAppareil = findViewById(R.id.et_derniere_verif_appareil);
		btnValider = findViewById(R.id.btn_valider_bruit);
		
		// Each editable field gets its own AlerteText watcher with the same warning drawable.
		txtRegimeMoteurRef.addTextChangedListener(	new AlerteText(this, txtRegimeMoteurRef, R.drawable.warning));
		txtEmissionSonoreRef.addTextChangedListener(	new AlerteText(this, txtEmissionSonoreRef, R.drawable.warning));
		txtRegimeMoteur.addTextChangedListener(	new AlerteText(this, txtRegimeMoteur, R.drawable.warning));
		txtEmissionSonore.addTextChangedListener(	new AlerteText(this, txtEmissionSonore, R.drawable.warning));
		etMarqueAppareil.addTextChangedListener(	new AlerteText(this, etMarqueAppareil, R.drawable.warning));
		etTypeAppareil.addTextChangedListener(	new AlerteText(this, etTypeAppareil, R.drawable.warning));
		etRefAppareil.addTextChangedListener(	new AlerteText(this, etRefAppareil, R.drawable.warning));
		etDateControleAppareil.addTextChangedListener(	new AlerteText(this, etDateControleAppareil, R.drawable.warning));
		// The date field carries two watchers, the AlerteText one above and this DateWatcher.
		etDateControleAppareil.addTextChangedListener(	new DateWatcher(etDateControleAppareil));

		// Chargement des spinners
		ArrayAdapter<String> adapterUniteRegimeMoteur = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ListesPve.listeUniteRegimeMoteur);
		// One adapter serves both engine-speed spinners, so the reference and the measured value
		// offer the same unit list.
		adapterUniteRegimeMoteur.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spUniteRegimeMoteurRef.setAdapter(adapterUniteRegimeMoteur);
		spUniteRegimeMoteur.setAdapter(adapterUniteRegimeMoteur);

		ArrayAdapter<String> adapterUniteSonore = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				ListesPve.listeUniteSonore);
		adapterUniteSonore.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The same sharing applies to the sound units: both emission spinners use
		// adapterUniteSonore.
		spUniteEmissionSonoreRef.setAdapter(adapterUniteSonore);
		spUniteEmissionSonore.setAdapter(adapterUniteSonore);

		List<Controle> listeAppareils = new ArrayList<Controle>();
		// A stored device is offered only if its last check is before now, its end date is after
		// now, and its utilisation is exactly "bruit".
		for (Controle controle : Constants.listeControles) {
			if (controle.getDateDernierControle().before(new Date())
					&& controle.getFin().after(new Date())
					&& controle.getUtilisation().equals("bruit")) {
				listeAppareils.add(controle);
			}
		}
		// Appended after the filter so it is always the last entry, even when no stored device
		// passes it.
		listeAppareils.add(new Controle("_NEW_", "- Saisir nouvel Appareil", new Date()));
		ArrayAdapter<Controle> adapterListeControles = new ArrayAdapter<Controle>(this,
				android.R.layout.simple_spinner_item, listeAppareils);
		adapterListeControles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spMoyenControle.setAdapter(adapterListeControles);
		spMoyenControle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Controle controle = (Controle) spMoyenControle.getSelectedItem();
				// Only informs: the dialog has a single close button and the selection is kept.
				if (controle.getFin().before(new Date())){
					new AlertDialog.Builder(ReleveBruitActivity.this)
					    .setTitle("Information")
					    .setMessage("L'appareil sélectionné n'a pas été contrôlé depuis un an ou plus")
					    .setPositiveButton("Fermer", null)
					    .setIcon(android.R.drawable.ic_dialog_info)
					    .show();
				}
				// The sentinel id "_NEW_" decides whether the manual device fields are shown or
				// hidden.
				if (controle.getId().equals("_NEW_")) {
					layoutNouvelAppareil.setVisibility(View.VISIBLE);
				} else {
					layoutNouvelAppareil.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Chargement des données blockdata
		if (BlockData.bRepriseSaisie && (BlockData.bruit != null)) {
			// Runs after the device spinner has its adapter and listener, because afficheBlockdata
			// walks that adapter to restore the saved device.
			afficheBlockdata();
		}

		// Listener du bouton Valider
		btnValider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The four numeric checks run in screen order, each returning on failure with an
				// error and focus on its field; Float.parseFloat further down is reached only
				// after all four texts have passed isStringNumeric.
				if (!PveToolkit.isStringNumeric(txtRegimeMoteurRef.getText().toString().trim())) {
					txtRegimeMoteurRef.setError("Veuillez renseigner le régime moteur stabilisé de référence");
					txtRegimeMoteurRef.requestFocus();
					return;
				}
				if (!PveToolkit.isStringNumeric(txtEmissionSonoreRef.getText().toString().trim())) {
					txtEmissionSonoreRef.setError("Veuillez renseigner l'émission sonore de référence");
					txtEmissionSonoreRef.requestFocus();
					return;
				}
				if (!PveToolkit.isStringNumeric(txtRegimeMoteur.getText().toString().trim())) {
					txtRegimeMoteur.setError("Veuillez renseigner le régime moteur stabilisé");
					txtRegimeMoteur.requestFocus();
					return;
				}
				if (!PveToolkit.isStringNumeric(txtEmissionSonore.getText().toString().trim())) {
					txtEmissionSonore.setError("Veuillez renseigner l'émission sonore");
					txtEmissionSonore.requestFocus();
					return;
				}
				if (spMoyenControle.getSelectedItem() == null) {
					txtEmissionSonore.setError("Veuillez renseigner l'appareil de contrôle utilisé");
					txtEmissionSonore.requestFocus();
					return;
				}
				Controle appareil = null;
				// Typed-device branch: brand, type and serial number must each be non-blank, then
				// the date must be complete and within range.
				if (((Controle) spMoyenControle.getSelectedItem()).getId().equals("_NEW_")) {
					// Récupération des informations de l'appareil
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
					// The letters J, M and A are stripped before the length check, so any left in
					// the text shorten it. For example, "12/03/AAAA" becomes "12/03/" (6
					// characters) and is rejected, while a 10-character date without those letters
					// passes.
					String dateComplete = etDateControleAppareil.getText().toString().trim().replace("J", "")
							.replace("M", "").replace("A", "");
					if (etDateControleAppareil.getText().toString().trim().isEmpty() || dateComplete.length() < 10) {
						etDateControleAppareil.setError("Veuillez renseigner une date complète");
						etDateControleAppareil.requestFocus();
						return;
					}
					if (etDateControleAppareil.getText().toString().trim().equals("")) {
						etDateControleAppareil.setError("Veuillez renseigner la date de dernier contrôle de l'appareil");
						etDateControleAppareil.requestFocus();
						return;
					}
					Date dateDernierControle = null;
					try {
						// On a ParseException the stack trace is printed and dateDernierControle
						// stays null, so the two range checks below are skipped.
						dateDernierControle = Constants.DATE_FORMAT.parse(etDateControleAppareil.getText().toString()
								.trim());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (dateDernierControle != null){
						// Rejects a future date, and also any date before
						// DateUtil.ajouteAnnees(new Date(), -1, true); either case keeps the user
						// on this screen with focus on the date.
						if (dateDernierControle.after(new Date())){
							etDateControleAppareil.setError("La date ne peut être dans le futur");
							etDateControleAppareil.requestFocus();
							return;
						}
						else if (dateDernierControle.before(DateUtil.ajouteAnnees(new Date(), -1, true))) {
							etDateControleAppareil.setError("La date de dernier contrôle ne peut dépasser 1 an");
							etDateControleAppareil.requestFocus();
							return;
						}
					}
					// The typed device is built from trimmed field values and the parsed date,
					// which can still be null if parsing failed above.
					appareil = new Controle(etRefAppareil.getText().toString().trim(), etMarqueAppareil.getText()
							.toString().trim(), dateDernierControle, etTypeAppareil.getText().toString().trim());
				} else {
					// L'appareil sélectionné a déjà été déclaré
					appareil = (Controle) spMoyenControle.getSelectedItem();
				}

				// Création d'une mesure pour chaque mesure effectuée
				Mesure regimeMoteurRef = new Mesure(Float.parseFloat(txtRegimeMoteurRef.getText().toString().trim()),
						spUniteRegimeMoteurRef.getSelectedItem().toString());
				// Each Mesure pairs a parsed float with the unit shown in its spinner at the
				// moment of the click.
				Mesure emissionSonoreRef = new Mesure(Float.parseFloat(txtEmissionSonoreRef.getText().toString().trim()),
						spUniteEmissionSonoreRef.getSelectedItem().toString());
				Mesure regimeMoteur = new Mesure(Float.parseFloat(txtRegimeMoteur.getText().toString().trim()),
						spUniteRegimeMoteur.getSelectedItem().toString());
				// With all four measures and the device built, they are stored together as
				// BlockData.bruit, which afficheBlockdata reads back when input is resumed.
				// MoteurPve.demandeEcran is then called with RELEVE_BRUIT and this activity.
				Mesure emissionSonore = new Mesure(Float.parseFloat(txtEmissionSonore.getText().toString().trim()),
						spUniteEmissionSonore.getSelectedItem().toString());

				// On crée une instance de l'objet Bruit dans blockData
				BlockData.bruit = new Bruit(regimeMoteurRef, emissionSonoreRef, regimeMoteur, emissionSonore, appareil);

				// Puis on affiche le prochain écran via le MoteurPve
				MoteurPve.demandeEcran(MoteurPve.RELEVE_BRUIT, ReleveBruitActivity.this);
			}
		});
	}

	// Affichage de la ligne courante depuis l'objet Blockdata
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void afficheBlockdata() {
		// The values are shown with their decimals, so a stored 92.7 is saved as 92.7 again.
		txtRegimeMoteurRef.setText(PveToolkit.valeurMesure(BlockData.bruit.getRegimeMoteurStabiliseReference().getValeur()));
		// Each getter maps back to the field it was read from, matching the argument order of the
		// Bruit constructor used on validation.
		txtEmissionSonoreRef.setText(PveToolkit.valeurMesure(BlockData.bruit.getEmissionSonoreReference().getValeur()));
		txtRegimeMoteur.setText(PveToolkit.valeurMesure(BlockData.bruit.getRegimeMoteurStabilise().getValeur()));
		txtEmissionSonore.setText(PveToolkit.valeurMesure(BlockData.bruit.getEmissionSonore().getValeur()));
		// The adapter is read back raw and cast, hence the suppressed unchecked and rawtypes
		// warnings.
		ArrayAdapter adap = (ArrayAdapter) spMoyenControle.getAdapter(); 
		// The saved device is matched by id. If it is no longer in the filtered list, the spinner
		// keeps its default selection; a device typed by hand is restored below.
		for (int pos = 0;pos<adap.getCount();pos++) {
			Controle controle = (Controle) adap.getItem(pos);
			// Entries are skipped when null; the first id equal to the stored device's id wins,
			// and the loop stops there.
			if ((controle!=null) && controle.getId().equals(BlockData.bruit.getAppareilControle().getId())) {
				spMoyenControle.setSelection(pos);
				break;
			}
		}
		// A device typed by hand comes back on "_NEW_" with its fields.
		PveToolkit.afficheAppareilSaisi(BlockData.bruit.getAppareilControle(), spMoyenControle, etMarqueAppareil, etTypeAppareil,
				etRefAppareil, etDateControleAppareil);
	}
}

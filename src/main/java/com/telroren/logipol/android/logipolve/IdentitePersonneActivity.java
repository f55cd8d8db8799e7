/*
 * Screen for entering a contrevenant's identity and home address, which hands the validated result
 * to the rest of the program through the static BlockData fields. onCreate builds the form,
 * pre-fills it from BlockData.contrevenant when one exists, and attaches the handlers. Fields can
 * also be filled by scanning an identity document with CaptureActivity; the result arrives in
 * onActivityResult, and any photo is processed in the background by TaskTraitementPhoto. The
 * address button runs the checks in a fixed order and stops at the first failure. When all pass,
 * it replaces BlockData.contrevenant and passes control to MoteurPve.demandeEcran.
 */
package com.telroren.logipol.android.logipolve;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.telroren.logipol.android.logipolve.objets.Contrevenant;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.AlerteText;
import com.telroren.logipol.android.logipolve.util.ConvertirPhoto;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.DateWatcher;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.util.scanPieceIdentite.ocr.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing is passed to the next screen through intent extras: the scan details, the photo counter
 * and the finished Contrevenant are all written to BlockData.
 */
public class IdentitePersonneActivity extends BaseActivityLVe {
	public static final String	TAG							= "LOGIPOL_ID_PERSONNE_PVE";

	private AutoCompleteTextView autoCompleteTextViewPays;
	private AutoCompleteTextView autoTextPaysNaissance;
	private AutoCompleteTextView autoTextNatureVoie;
	private Button								btnAdressePersonne, btnScanPI;
	private CheckBox					checkBoxFiliation;
	private RadioButton							btnMme, btnMr;
	private EditText							txtNom, txtNomUsage, txtPrenom, txtDateNaissance, txtLieuNaissance, txtMail, txtTel, txtCodePostal, txtRue, txtNbRue, txtVille;
	private LinearLayout						layoutScanPiece;
	private RadioGroup							radioGroupIdPersonne;
	private ScrollView							scrollViewIdPersonne;
	private Spinner								spBisTer, spTypePiece;

	/**
	 * Request code shared by the scan launch in onCreate and the test in onActivityResult; both
	 * must use this field for a scan result to be recognised.
	 */
	private final int							RESULTAT_SCAN_PI			= 5;

	/**
	 * Kept as a field: the form check sets it by parsing and reads it again for the filiation rule.
	 */
	private Date								dateNaissance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identite_personne);

		scrollViewIdPersonne = findViewById(R.id.scrollview_id_personne);
		layoutScanPiece = findViewById(R.id.layout_scan_piece);
		spTypePiece = findViewById(R.id.sp_type_piece);
		btnScanPI = findViewById(R.id.btn_scan_pi);
		radioGroupIdPersonne = findViewById(R.id.radiogroup_id_personne);
		txtNom = findViewById(R.id.txt_nom);
		txtNomUsage = findViewById(R.id.txt_nom_usage);
		txtPrenom = findViewById(R.id.txt_prenom);
		txtDateNaissance = findViewById(R.id.date_naissance);
		txtLieuNaissance = findViewById(R.id.txt_lieu_naissance);
		autoTextPaysNaissance = findViewById(R.id.autoCompleteTextViewPaysNaissance);
		checkBoxFiliation = findViewById(R.id.checkbox_filiation);
		btnMr = findViewById(R.id.btn_mr);
		btnMme = findViewById(R.id.btn_mme);
		txtCodePostal = findViewById(R.id.txt_code_postal);
		txtVille = findViewById(R.id.txt_ville_contrevenant);
		autoTextNatureVoie = findViewById(R.id.autoCompleteTextViewNatureVoie);
		txtRue = findViewById(R.id.txt_rue_contrevenant);
		txtNbRue = findViewById(R.id.txt_nb_rue_contrevenant);
		spBisTer = findViewById(R.id.sp_bis_ter);
		autoCompleteTextViewPays = findViewById(R.id.autoCompleteTextViewPays);
		txtTel = findViewById(R.id.txt_tel_contrevenant);
		txtMail = findViewById(R.id.txt_mail_contrevenant);
		btnAdressePersonne = findViewById(R.id.btn_adresse_personne);

		// The watched fields are exactly those the click handler requires. The name of use, phone,
		// mail and street number get no watcher, matching their optional handling during
		// validation.
		txtNom.addTextChangedListener(new AlerteText(this, txtNom, R.drawable.warning));
		txtPrenom.addTextChangedListener(new AlerteText(this, txtPrenom, R.drawable.warning));
		txtDateNaissance.addTextChangedListener(new AlerteText(this, txtDateNaissance, R.drawable.warning));
		txtLieuNaissance.addTextChangedListener(new AlerteText(this, txtLieuNaissance, R.drawable.warning));
		autoTextPaysNaissance.addTextChangedListener(new AlerteText(this, autoTextPaysNaissance, R.drawable.warning));
		txtCodePostal.addTextChangedListener(new AlerteText(this, txtCodePostal, R.drawable.warning));
		txtVille.addTextChangedListener(new AlerteText(this, txtVille, R.drawable.warning));
		autoTextNatureVoie.addTextChangedListener(new AlerteText(this, autoTextNatureVoie, R.drawable.warning));
		txtRue.addTextChangedListener(new AlerteText(this, txtRue, R.drawable.warning));

		autoCompleteTextViewPays.addTextChangedListener(new AlerteText(this, autoCompleteTextViewPays, R.drawable.warning));

		// This is a second listener on the date field, so the AlerteText watcher above and this
		// DateWatcher both run on every change.
		txtDateNaissance.addTextChangedListener(new DateWatcher((txtDateNaissance)));

		// Adapteur pays
		ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_1, Constants.listePays);
		autoCompleteTextViewPays.setAdapter(adapter);
		// Suggestions from Constants.listePays appear once two characters are typed.
		autoCompleteTextViewPays.setThreshold(2);
		// Default country. It is replaced below when a contrevenant already exists.
		autoCompleteTextViewPays.setText("France");

		// A separate adapter over the same list lets the birth country field filter its
		// suggestions without disturbing the residence country field.
		ArrayAdapter<Item> adapter2 = new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_1, Constants.listePays);
		autoTextPaysNaissance.setAdapter(adapter2);
		autoTextPaysNaissance.setThreshold(2);
		autoTextPaysNaissance.setText("France");

		// Adapteur nature de voie
		ArrayAdapter<String> adapterNatureVoie = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ListesPve.listeNaturesVoie);
		autoTextNatureVoie.setAdapter(adapterNatureVoie);
		autoTextNatureVoie.setThreshold(2);

		// adapt bis ter

		ArrayAdapter<String> adapterBis = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ListesPve.listeBisTer);
		adapterBis.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spBisTer.setAdapter(adapterBis);

		// The piece-type spinner has a single CNI entry; onActivityResult reads the selected
		// Item's id back into BlockData.pieceScannee.
		ArrayList<Item> list = new ArrayList<Item>(Arrays.asList(new Item("CNI", "CNI")));
		
		/** Création de l'adapteur */
		ArrayAdapter<Item> adapterTypePiece = new ArrayAdapter<Item>(this, android.R.layout.simple_spinner_item, list);
		/** Layout à utiliser pour la liste déroulante, lorsqu'on clique dessus */
		adapterTypePiece.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		/** On remplit la liste déroulante */
		spTypePiece.setAdapter(adapterTypePiece);
		
		// Affichage du contrevenant
		if (BlockData.contrevenant != null) {
			// The stored civility is compared with the same "M." string the click handler writes;
			// any other value selects Mme.
			if (BlockData.contrevenant.getCivilite().equals("M.")) {
				radioGroupIdPersonne.check(R.id.btn_mr);

			} else {
				radioGroupIdPersonne.check(R.id.btn_mme);
			}

			txtNom.setText(BlockData.contrevenant.getNom());
			if (BlockData.contrevenant.getNomUsage() != null && !BlockData.contrevenant.getNomUsage().equals("")) {
				txtNomUsage.setText(BlockData.contrevenant.getNomUsage());
			}
			txtPrenom.setText(BlockData.contrevenant.getPrenom());
			// The date is shown with Constants.DATE_FORMAT, the same format the click handler uses
			// to parse it, so a stored date survives the round trip.
			txtDateNaissance.setText(Constants.DATE_FORMAT.format(BlockData.contrevenant.getDateNaissance()));
			txtLieuNaissance.setText(BlockData.contrevenant.getLieuNaissance());
			autoTextPaysNaissance.setText(BlockData.contrevenant.getPaysNaissance());
			checkBoxFiliation.setChecked(BlockData.contrevenant.isFiliation());
			txtCodePostal.setText(BlockData.contrevenant.getCodePostal());
			txtVille.setText(BlockData.contrevenant.getCommune());
			autoTextNatureVoie.setText(BlockData.contrevenant.getNatureVoie());
			txtRue.setText(BlockData.contrevenant.getVoie());
			// -1 is the "no street number" value the form check stores. Note that afficheBlockdata tests > 0
			// instead, so a 0 is shown here but not there.
			if (BlockData.contrevenant.getnVoie() != -1) {
				txtNbRue.setText(String.valueOf(BlockData.contrevenant.getnVoie()));
			}
			autoCompleteTextViewPays.setText(BlockData.contrevenant.getPays());
		}

		// Scan
		if (Constants.PEUT_SCANNER_PI) {
			// The scan row is only shown when Constants.PEUT_SCANNER_PI is set, but the scan
			// button's listener is attached either way.
			layoutScanPiece.setVisibility(View.VISIBLE);
		}

		btnScanPI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanner's answer comes back through onActivityResult with RESULTAT_SCAN_PI
				// as its request code.
				Intent intentScan = new Intent(IdentitePersonneActivity.this, CaptureActivity.class);
				startActivityForResult(intentScan, RESULTAT_SCAN_PI);
			}
		});

		// When resuming, this runs after the contrevenant block above and fills the same fields again. It also
		// restores bis/ter, phone and mail, which that block leaves untouched.
		if (BlockData.bRepriseSaisie) {
			if (BlockData.contrevenant != null) {
				afficheBlockdata();
			}
		}

		txtNom.requestFocus(); // Pas de candidat mieux placé pour avoir le focus
		
		btnAdressePersonne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked button id is read once and used twice: to require a civility here
				// and to build the civility string further down.
				int idRadio = radioGroupIdPersonne.getCheckedRadioButtonId();

				// Vérif selection une civilité
				if (idRadio == View.NO_ID) {
					// A RadioButton is a TextView, so the error icon can be shown on it; the view
					// then scrolls to the top of the form.
					btnMme.setError("Veuillez sélectionner une civilité");
					radioGroupIdPersonne.requestFocus();
					scrollViewIdPersonne.fullScroll(ScrollView.FOCUS_UP);
					return;
				}

				// Vérification format date
				int nbPlaceDate = txtDateNaissance.getText().toString().trim().replace("J", "").replace("M", "").replace("A", "").length();
				if (nbPlaceDate < 10) {
					txtDateNaissance.setError("Veuillez renseigner une date complète");
					txtDateNaissance.requestFocus();
					return;
				}

				try {
					// The parsed date is kept in the field because the future-date check, the age
					// check, the filiation rule and the new Contrevenant all read it.
					dateNaissance = Constants.DATE_FORMAT.parse(txtDateNaissance.getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// vérification de la date de naissance
				if (dateNaissance.after(new Date())) {
					txtDateNaissance.setError("La date ne peut être dans le futur");
					txtDateNaissance.requestFocus();
					return;
				}

				if (dateNaissance.after(new Date())) {
					txtDateNaissance.setError("La date ne peut être dans le futur");
					txtDateNaissance.requestFocus();
					return;
				}

				// A adapter si c'est un bac ou autre
				if (DateUtil.getAge(dateNaissance) < 13) {
					txtDateNaissance.setError("Le contrevenant ne peut-être un mineur de moins de 13 ans");
					txtDateNaissance.requestFocus();
					return;
				}

				// Controle Prenom/Nom/ville différent de vide
				if (txtPrenom.getText().toString().trim().equals("") || txtNom.getText().toString().trim().equals("") || txtLieuNaissance.getText().toString().trim().equals("")
						|| autoTextPaysNaissance.getText().toString().trim().equals("") || txtDateNaissance.getText().toString().trim().equals("") || txtCodePostal.getText().toString().trim().equals("")
						|| txtVille.getText().toString().trim().equals("") || txtRue.getText().toString().trim().equals("") || autoCompleteTextViewPays.getText().toString().trim().equals("")
						|| (autoCompleteTextViewPays.getText().toString().trim().equals("France") && autoTextNatureVoie.getText().toString().trim().equals(""))) {

					// The combined condition above only decides whether to enter this block.
					// Inside, the fields are tested one at a time in a fixed order (name, first
					// name, date, birth place, birth country, road type, street, postal code,
					// town, country), so only the first empty one gets the error and the focus.
					String prenom = txtPrenom.getText().toString().trim();
					String nom = txtNom.getText().toString().trim();
					String dateNaiss = txtDateNaissance.getText().toString().trim();
					String lieuNaissance = txtLieuNaissance.getText().toString().trim();
					String paysNaissance = autoTextPaysNaissance.getText().toString().trim();
					String codePostal = txtCodePostal.getText().toString().trim();
					String villeResidence = txtVille.getText().toString().trim();
					String natureVoie = autoTextNatureVoie.getText().toString().trim();
					String voie = txtRue.getText().toString().trim();
					String paysResidence = autoCompleteTextViewPays.getText().toString().trim();

					if (TextUtils.isEmpty(nom)) {
						txtNom.setError("Veuillez renseigner le nom");
						txtNom.requestFocus();
						return;
					}

					if (TextUtils.isEmpty(prenom)) {
						txtPrenom.setError("Veuillez renseigner le prénom");
						txtPrenom.requestFocus();
						return;
					}

					if (TextUtils.isEmpty(dateNaiss)) {
						txtDateNaissance.setError("Veuillez renseigner la date de naissance");
						txtDateNaissance.requestFocus();
						return;
					}

					if (TextUtils.isEmpty(lieuNaissance)) {
						txtLieuNaissance.setError("Veuillez renseigner le lieu de naissance");
						txtLieuNaissance.requestFocus();
						return;
					}

					if (TextUtils.isEmpty(paysNaissance)) {
						autoTextPaysNaissance.setError("Veuillez renseigner le pays de naissance");
						autoTextPaysNaissance.requestFocus();
						return;
					}

					// The road type is only required when the residence country reads exactly
					// "France"; other countries may leave it empty.
					if (TextUtils.isEmpty(natureVoie) && autoCompleteTextViewPays.getText().toString().trim().equals("France")) {
						autoTextNatureVoie.setError("Veuillez renseigner la nature de la voie de résidence");
						autoTextNatureVoie.requestFocus();
						return;
					}

					if (TextUtils.isEmpty(voie)) {
						txtRue.setError("Veuillez renseigner le libellé de la voie de résidence");
						txtRue.requestFocus();
						return;
					}

					if (TextUtils.isEmpty(codePostal)) {
						txtCodePostal.setError("Veuillez renseigner le code postal de la ville de résidence");
						txtCodePostal.requestFocus();
						return;
					}

					if (TextUtils.isEmpty(villeResidence)) {
						txtVille.setError("Veuillez renseigner la ville de résidence");
						txtVille.requestFocus();
						return;
					}

					if (TextUtils.isEmpty(paysResidence)) {
						autoCompleteTextViewPays.setError("Veuillez renseigner le pays");
						autoCompleteTextViewPays.requestFocus();
						return;
					}
				}

				// Contrôle des champs texte
				if (PveToolkit.isStringContainsNumber(txtNom.getText().toString().trim())) {
					// A adapter
					txtNom.setError("Le nom ne peut contenir de chiffres");
					txtNom.requestFocus();
					return;
				}

				// The digit checks use trimmed text and cover the name, the first name, the birth
				// place and the town; the name of use and the street are not checked.
				if (PveToolkit.isStringContainsNumber(txtPrenom.getText().toString().trim())) {
					// A adapter
					txtPrenom.setError("Le prénom ne peut contenir de chiffres");
					txtPrenom.requestFocus();
					return;
				}

				if (PveToolkit.isStringContainsNumber(txtLieuNaissance.getText().toString().trim())) {
					txtLieuNaissance.setError("Le nom de la ville ne peut contenir de chiffres");
					txtLieuNaissance.requestFocus();
					return;
				}

				if (PveToolkit.isStringContainsNumber(txtVille.getText().toString().trim())) {
					txtVille.setError("Le nom de la ville ne peut contenir de chiffres");
					txtVille.requestFocus();
					return;
				}

				// PveToolkit.listHas receives lowercased text; the label lookup loops below then
				// apply a second, case-insensitive test against each Item's label.
				if (!PveToolkit.listHas(Constants.listePays, autoTextPaysNaissance.getText().toString().trim().toLowerCase())) {
					autoTextPaysNaissance.setError("Ce pays n'appartient pas à la liste");
					autoTextPaysNaissance.requestFocus();
					return;
				}

				if (!PveToolkit.listHas(Constants.listePays, autoCompleteTextViewPays.getText().toString().trim().toLowerCase())) {
					autoCompleteTextViewPays.setError("Ce pays n'appartient pas à la liste");
					autoCompleteTextViewPays.requestFocus();
					return;
				}

				// Recherche du pays de naissance
				String idPaysNaissance = "";
				// The loop does not stop at the first match, so if two labels match the text, the
				// last Item's id is kept.
				for (Item item : Constants.listePays) {
					if (autoTextPaysNaissance.getText().toString().trim().equalsIgnoreCase(item.getLibelle())) {
						idPaysNaissance = item.getId();
					}
				}

				// An empty id means no label in Constants.listePays matched the typed birth
				// country, so the form is refused.
				if (idPaysNaissance.equals("")) {
					autoTextPaysNaissance.setError("Ce pays n'appartient pas à la liste");
					autoTextPaysNaissance.requestFocus();
					return;
				}

				// Recherche du pays de résidence
				String idPaysRes = "";
				// The same label lookup is applied to the residence country; an unmatched name
				// leaves idPaysRes empty and is refused just below.
				for (Item item : Constants.listePays) {
					if (autoCompleteTextViewPays.getText().toString().trim().toLowerCase().equalsIgnoreCase(item.getLibelle())) {
						idPaysRes = item.getId();
					}
				}

				// controle suite
				if (idPaysRes.equals("")) {
					autoCompleteTextViewPays.setError("Ce pays n'appartient pas à la liste");
					autoCompleteTextViewPays.requestFocus();
					return;
				}

				// The France-only rules here and for the postal code compare with an exact,
				// case-sensitive "France". The country list check above lowercases the text, so other
				// casings pass it but skip these rules.
				if (autoCompleteTextViewPays.getText().toString().trim().equals("France") && !PveToolkit.stringListHas(ListesPve.listeNaturesVoie, autoTextNatureVoie.getText().toString().trim())) {
					autoTextNatureVoie.setError("Cette nature de voie n'appartient pas à la liste");
					autoTextNatureVoie.requestFocus();
					return;
				}

				// Code postal
				if (autoCompleteTextViewPays.getText().toString().trim().equals("France") && txtCodePostal.getText().toString().trim().length() != 5) {
					txtCodePostal.setError("Veuillez renseigner un code postal valide");
					txtCodePostal.requestFocus();
					return;
				}

				if (autoCompleteTextViewPays.getText().toString().trim().equals("France") && !PveToolkit.isStringNumeric(txtCodePostal.getText().toString().trim())) {
					txtCodePostal.setError("Veuillez renseigner un code postal valide");
					txtCodePostal.requestFocus();
					return;
				}

				// Téléphone
				if ((!txtTel.getText().toString().trim().equals("") && !PveToolkit.checkTel(txtTel.getText().toString().trim())) || (!txtTel.getText().toString().trim().equals("") && txtTel.getText().toString().trim().replace("+", "").length() >= 15)) {
					txtTel.setError("Veuillez renseigner un numéro de téléphone valide");
					txtTel.requestFocus();
					return;
				}

				// Adresse mail
				if (!txtMail.getText().toString().trim().equals("") && !PveToolkit.checkMail(txtMail.getText().toString().trim())) {
					txtMail.setError("Veuillez renseigner une adresse de messagerie valide");
					txtMail.requestFocus();
					return;
				}

				// Numéro de voie
				int nbRue = -1;
				if (!txtNbRue.getText().toString().trim().equals("")) {
					nbRue = Integer.parseInt(txtNbRue.getText().toString());
				}

				// Civilité
				String sCivilite = "";
				// These are the same strings that onCreate and afficheBlockdata compare with "M."
				// when they reload the form.
				if (idRadio == R.id.btn_mr) {
					sCivilite = "M.";
				} else if (idRadio == R.id.btn_mme) {
					sCivilite = "Mme";
				}

				// bis ter
				String bisTer = "";
				// The dashed entry of ListesPve.listeBisTer means no suffix and is stored as an
				// empty string.
				if (!spBisTer.getSelectedItem().toString().equals("---------------")) {
					bisTer = spBisTer.getSelectedItem().toString();
				}

				// Est ce qu'il y a une filiation
				boolean filiationType = false;
				// Filiation is forced on for anyone under 18 at the time of entry, even with the
				// box unchecked. The age check above already rejects anyone under 13, so this covers
				// ages 13 to 17.
				if (checkBoxFiliation.isChecked() || IdentitePersonneActivity.getDiffYears(dateNaissance, new Date()) < 18) {
					filiationType = true;
				}

				// Each successful validation builds a fresh object in place of
				// BlockData.contrevenant, so the values read here are what later screens and a
				// resumed entry see.
				BlockData.contrevenant = new Contrevenant(sCivilite,
						txtPrenom.getText().toString().trim(),
						txtNom.getText().toString().trim(),
						dateNaissance,
						txtLieuNaissance.getText().toString().trim(),
						autoTextPaysNaissance.getText().toString().trim(),
						filiationType,
						autoTextNatureVoie.getText().toString().trim(),
						txtRue.getText().toString().trim(),
						txtCodePostal.getText().toString().trim(),
						txtVille.getText().toString().trim(),
						nbRue,
						bisTer,
						autoCompleteTextViewPays.getText().toString().trim(),
						txtTel.getText().toString().trim(),
						txtMail.getText().toString().trim(),
						false);
				// The name of use is only set when non-blank; otherwise it stays whatever the
				// constructor leaves.
				if(!txtNomUsage.getText().toString().trim().equals("")){
					BlockData.contrevenant.setNomUsage(txtNomUsage.getText().toString().trim());
				}
				// Control passes to MoteurPve with this screen's identifier, and only after
				// BlockData.contrevenant is fully set.
				MoteurPve.demandeEcran(MoteurPve.SAISIE_IDENTITE_PERSONNE,IdentitePersonneActivity.this);	
			}
		});
	}

	/***************************************************************************************/

	public static int getDiffYears(Date first, Date last) {
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);
		int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
				(a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
			diff--;
		}
		return diff;
	}

	/**
	 * The locale only changes week rules, not the YEAR, MONTH and DATE fields that getDiffYears
	 * reads; the default time zone applies.
	 */
	public static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance(Locale.FRANCE);
		cal.setTime(date);
		return cal;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the scan request is handled, and only with RESULT_OK; a cancelled scan leaves the
		// form as it was.
		if (requestCode == RESULTAT_SCAN_PI) {
			if (resultCode == RESULT_OK) {
				JSONObject json = null;
				byte[] photo = null;
				try {
					// The photo is read in the same try block, so if the JSON fails to parse, the
					// photo is skipped as well.
					json = new JSONObject(data.getStringExtra("json"));
					photo = data.getByteArrayExtra("photo");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (json != null) {
					// optString returns an empty string for a missing key, so any value other than
					// "M", including a missing one, selects Mme.
					if (json.optString("genre").equals("M")) {
						radioGroupIdPersonne.check(R.id.btn_mr);
					} else {
						radioGroupIdPersonne.check(R.id.btn_mme);
					}
					txtNom.setText(json.optString("nom"));

					// Nom d'usage à faire si c'est une femme

					if(!json.optString("genre").equals("M")){

						// For any gender other than "M", the scanned name is also copied into the
						// name of use.
						txtNomUsage.setText(json.optString("nom"));
					}



					txtPrenom.setText(json.optString("prenom"));
					// The scanner's date arrives as "yyMMdd" and is converted by DateUtil, then
					// written in the display format that the click handler parses.
					txtDateNaissance.setText(Constants.DATE_FORMAT.format(DateUtil.getDateAvecFormat(json.optString("dateNaissance"),"yyMMdd")));
					// The document number from the scan goes straight to BlockData.nbPiece and is
					// not shown on the form.
					BlockData.nbPiece = json.optString("idCarte");
					Item item = (Item) spTypePiece.getSelectedItem();
					// Records the id of whichever piece type is selected. The list built in onCreate
					// has a single CNI entry.
					BlockData.pieceScannee = item.getId();    
				}

				if (photo != null) {
					try {
						// The photo is always written to the same temporary path, replacing any
						// earlier scan; TaskTraitementPhoto reads from that path.
						File fileTemp = new File(Constants.DIR_TEMP + "/photo_pve.png");
						fileTemp.createNewFile();
						FileOutputStream fos = new FileOutputStream(fileTemp);
						fos.write(photo);
						fos.flush();
						fos.close();
						// Traitement de la photo
						new TaskTraitementPhoto().execute();
					} catch (IOException e) {
						/* Gestion de l'erreur d'écriture */
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Runs the photo work off the main thread: conversion into a second PNG, a text encoding of
	 * that PNG, and the photo counter increment. Its pre and post hooks do nothing.
	 */
	private class TaskTraitementPhoto extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			ConvertirPhoto cp = new ConvertirPhoto();

			// The scanned file and the target path are passed to ConvertirPhoto.convertPhoto; the
			// encoding below reads that same target path.
			cp.convertPhoto(new File(Constants.DIR_TEMP + "/photo_pve.png"), new File(Constants.DIR_TEMP + "/photo_pve_pi.png"));
			FileOutputStream fos;
			File photo = new File(Constants.DIR_TEMP + "/photo_pve_pi.png");
			File fichier = new File(Constants.DIR_TEMP + "/photo_pve_pi_code.txt");
			try {
				fos = new FileOutputStream(fichier);
				fos.write(cp.encodePhoto(photo).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The counter is incremented outside the try, so it goes up even when writing the text
			// file throws.
			BlockData.compteurPhoto++;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Reloads the form from BlockData.contrevenant, which must not be null. The caller in onCreate
	 * checks this.
	 */
	private void afficheBlockdata() {
		// Here the buttons are checked directly rather than through the group, which has the same
		// effect inside a RadioGroup.
		if (BlockData.contrevenant.getCivilite().equals("M.")) {
			btnMr.setChecked(true);
		}
		else {
			btnMme.setChecked(true);
		}

		txtNom.setText(BlockData.contrevenant.getNom());
		// Unlike onCreate, the name of use is set even when it is null or empty.
		txtNomUsage.setText(BlockData.contrevenant.getNomUsage());
		txtPrenom.setText(BlockData.contrevenant.getPrenom());

		txtDateNaissance.setText(Constants.DATE_FORMAT.format(BlockData.contrevenant.getDateNaissance()));
		txtLieuNaissance.setText(BlockData.contrevenant.getLieuNaissance());
		autoTextPaysNaissance.setText(BlockData.contrevenant.getPaysNaissance());
		if (BlockData.contrevenant.getnVoie() > 0) {
			txtNbRue.setText(String.valueOf(BlockData.contrevenant.getnVoie()));
		}
		// Bis ter
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spBisTer.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			String type = adapter.getItem(i);
			if (type != null) {
				if (BlockData.contrevenant.getBisTer().equals(type)) {
					spBisTer.setSelection(i);
					break;
				}
			}
		}
		autoTextNatureVoie.setText(BlockData.contrevenant.getNatureVoie());
		txtRue.setText(BlockData.contrevenant.getVoie());
		txtCodePostal.setText(BlockData.contrevenant.getCodePostal());
		txtVille.setText(BlockData.contrevenant.getCommune());
		autoCompleteTextViewPays.setText(BlockData.contrevenant.getPays());
		// Phone and mail are restored only here; the pre-fill block in onCreate does not touch
		// them.
		txtTel.setText(BlockData.contrevenant.getTel());
		txtMail.setText(BlockData.contrevenant.getMail());
		checkBoxFiliation.setChecked(BlockData.contrevenant.isFiliation());
	}

}

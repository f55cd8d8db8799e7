/*
 * Collects the identity and address of a responsible third party on one form. When the address
 * button is pressed, it checks each field in a fixed order, stores the result as a
 * TiersResponsable in the shared BlockData, and asks MoteurPve for the next screen. onCreate binds
 * the views, adds warning watchers to several fields and fills the country, civility, bis/ter and
 * street-type pickers from static lists. When entry is being resumed and BlockData already holds a
 * responsible party, afficheBlockdata copies its values back into the views. It reads the adapters
 * set earlier in onCreate, so it must run after them.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.TiersResponsable;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.AlerteText;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

public class IdentiteTRActivity extends BaseActivityLVe  {

	private Button btnAdresseTR;
	private Spinner spCiviliteTR;
	private EditText txtNomTR;
	private EditText txtSiretTR;
	private EditText txtRues;
	private EditText txtNbRue;
	private EditText txtCodePostal;
	private EditText txtVille;
	private EditText txtTel;
	private EditText txtMail;
	private Spinner spBisTer;
	private AutoCompleteTextView autoTextNatureVoieTr;
	private AutoCompleteTextView autoTextPays;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identite_tr);

		btnAdresseTR = findViewById(R.id.btn_adresse_tr);
		spCiviliteTR = findViewById(R.id.sp_civilite_tr);
		txtNomTR = findViewById(R.id.txt_nom_tr);
		txtSiretTR = findViewById(R.id.txt_siret_tr);
		txtCodePostal = findViewById(R.id.txt_code_postal);
		txtVille = findViewById(R.id.txt_villes_tr);
		autoTextNatureVoieTr = findViewById(R.id.autoCompleteTextViewNatureVoieTr);
		txtRues = findViewById(R.id.txt_rues_tr);
		txtNbRue = findViewById(R.id.txt_nb_rue_tr);
		spBisTer = findViewById(R.id.sp_bis_ter_tr);
		autoTextPays = findViewById(R.id.autoCompleteTextViewPays);
		txtTel = findViewById(R.id.txt_tel_tr);
		txtMail = findViewById(R.id.txt_mail_tr);

		// Watchers go on name, postal code, town, street and country, each given its own field and
		// the warning drawable.
		txtNomTR.addTextChangedListener(new AlerteText(this, txtNomTR, R.drawable.warning));
		txtCodePostal.addTextChangedListener(new AlerteText(this, txtCodePostal, R.drawable.warning));
		txtVille.addTextChangedListener(new AlerteText(this, txtVille, R.drawable.warning));
		txtRues.addTextChangedListener(new AlerteText(this, txtRues, R.drawable.warning));
		autoTextPays.addTextChangedListener(new AlerteText(this,autoTextPays, R.drawable.warning));
		
		// Création de l'adapteur Pays
		ArrayAdapter<Item> adapterPays = new ArrayAdapter<Item>(this,android.R.layout.simple_list_item_1, Constants.listePays);
		
		autoTextPays.setAdapter(adapterPays);
		// Suggestions appear once two characters are typed.
		autoTextPays.setThreshold(2);
		// Defaults to "France", which turns on the France-only postal code checks in the click
		// handler unless the user changes it.
		autoTextPays.setText("France");

		// Création de l'adapteur civilité
		ArrayAdapter<Item> adapterCivilite = new ArrayAdapter<Item>(this,android.R.layout.simple_spinner_item,ListesPve.listeCiviliteTR);
		adapterCivilite.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCiviliteTR.setAdapter(adapterCivilite);
		
		// Création de l'adapteur de bis/ter
		ArrayAdapter<String> adapterBisTer = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, ListesPve.listeBisTer);
		adapterBisTer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spBisTer.setAdapter(adapterBisTer);

		// Création de l'adapteur de nature de voie
		ArrayAdapter<String> adapterNatureVoie = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ListesPve.listeNaturesVoie);
		autoTextNatureVoieTr.setAdapter(adapterNatureVoie);
		autoTextNatureVoieTr.setThreshold(2);

		// Both conditions are needed: afficheBlockdata reads the stored party without a null
		// check.
		if (BlockData.bRepriseSaisie && BlockData.tiersResponsable != null) {
			afficheBlockdata();
		}

		btnAdresseTR.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {

								// Stays empty when the spinner shows its dashed placeholder.
								String bisTer = "";
								String numeroSiretTr;
								Item paysSelected = null;
								int numero;
								Item civiliteSelected;
								
								// Vérifications des données
								if (!txtSiretTR.getText().toString().equals("")&& txtSiretTR.getText().toString().length() < 14) {
									txtSiretTR.setError("Veuillez renseigner un numéro SIRET valide");
									txtSiretTR.requestFocus();
									return;
								}

								if (txtNomTR.getText().toString().trim().equals("") ) {
									txtNomTR.setError("Veuillez renseigner le nom du tiers responsable");
									txtNomTR.requestFocus();
									return;
								}

								if (autoTextNatureVoieTr.getText().toString().trim().equals("") ) {
									autoTextNatureVoieTr.setError("Veuillez renseigner une adresse complète");
									autoTextNatureVoieTr.requestFocus();
									return;
								} 

								// The typed street type, in lower case, is searched for in the
								// text form of the whole list rather than compared item by item.
								if (!ListesPve.listeNaturesVoie.toString().toLowerCase().contains(autoTextNatureVoieTr.getText().toString().trim().toLowerCase())){
									autoTextNatureVoieTr.setError("Cette nature de voie n'appartient pas à la liste");
									autoTextNatureVoieTr.requestFocus();
									return;
								}

								if (txtRues.getText().toString().trim().equals("")) {
									txtRues.setError("Veuillez renseigner une adresse complète");
									txtRues.requestFocus();
									return;
								}

								if (txtCodePostal.getText().toString().trim().equals("") ) {
									txtCodePostal.setError("Veuillez renseigner une adresse complète");
									txtCodePostal.requestFocus();
									return;
								}

								if (autoTextPays.getText().toString().trim().equals("")) {
									autoTextPays.setError("Veuillez renseigner une adresse complète");
									autoTextPays.requestFocus();
									return;
								}

								// Same text search as for the street type; the exact label match
								// is done further down.
								if (!Constants.listePays.toString().toLowerCase().contains(autoTextPays.getText().toString().trim().toLowerCase())){
									autoTextPays.setError("Ce pays n'appartient pas à la liste");
									autoTextPays.requestFocus();
									return;
								}

								// Only when the country text is exactly "France", case included.
								// For example, "750011" (6 characters) is refused here, while
								// "7501" passes this check.
								if ((autoTextPays.getText().toString().trim().equals("France")) && (txtCodePostal.getText().toString().trim().length() > 5)) {
									txtCodePostal.setError("Veuillez renseigner un code postal valide");
									txtCodePostal.requestFocus();
									return;
								}
								
								// For France, the postal code must also be numeric, so "75OO1"
								// with letters is refused.
								if ((autoTextPays.getText().toString().trim().equals("France")) && (!PveToolkit.isStringNumeric(txtCodePostal.getText().toString().trim()))) {
									txtCodePostal.setError("Veuillez renseigner un code postal valide");
									txtCodePostal.requestFocus();
									return;
								}
							
								if (txtVille.getText().toString().trim().equals("")) {
									txtVille.setError("Veuillez renseigner une adresse complète");
									txtVille.requestFocus();
									return;
								}

								// A town containing any digit is refused.
								if (PveToolkit.isStringContainsNumber(txtVille.getText().toString().trim())) {
									txtVille.setError("Le nom de la ville ne peut contenir de chiffres");
									txtVille.requestFocus();
									return;
								}

								// The phone is optional. A filled one is refused if checkTel
								// rejects it, or if its length without '+' is 15 or more;
								// "+33612345678" gives 11 and passes the length test.
								if ((!txtTel.getText().toString().trim().equals("") && !PveToolkit.checkTel(txtTel.getText().toString().trim())) || 
									(!txtTel.getText().toString().trim().equals("") && txtTel.getText().toString().trim().replace("+", "").length() >= 15)) {
									txtTel.setError("Veuillez renseigner un numéro de téléphone valide");
									txtTel.requestFocus();
									return;
								}
								
								if (!txtMail.getText().toString().trim().equals("") && !PveToolkit.checkMail(txtMail.getText().toString().trim())) {
									txtMail.setError("Veuillez renseigner une adresse de messagerie valide");
									txtMail.requestFocus();
									return;
								}

								// Trimmed here, whereas the length check above used the untrimmed
								// text.
								if (!txtSiretTR.getText().toString().trim().equals("")) {
									numeroSiretTr = txtSiretTR.getText().toString().trim();
								} else {
									numeroSiretTr = "";
								}

								// An empty street number becomes -1. afficheBlockdata only shows
								// numbers above 0, so the field comes back empty on resume.
								if (!txtNbRue.getText().toString().trim().equals("")) {
									numero = Integer.parseInt(txtNbRue.getText().toString()
											.trim());
								} else {
									numero = -1;
								}

								// The dashed placeholder means no bis/ter, leaving bisTer empty.
								if (!spBisTer.getSelectedItem().toString().equals("---------------")) {
									bisTer = spBisTer.getSelectedItem().toString();
								}

								// The civility adapter holds Item objects, so the selection is
								// cast back to Item.
								civiliteSelected = (Item) spCiviliteTR.getSelectedItem();

								// Match on the trimmed text, ignoring case. With duplicate labels,
								// the last one wins. A partial name accepted above matches none and
								// is refused.
								for (Item item : Constants.listePays) {
									if (item.getLibelle().equalsIgnoreCase(autoTextPays.getText().toString().trim())) {
										paysSelected = item;
									}
								}
								if (paysSelected == null) {
									autoTextPays.setError("Ce pays n'appartient pas à la liste");
									autoTextPays.requestFocus();
									return;
								}

								// Replaces any earlier responsible party in BlockData, using
								// trimmed text for every field.
								BlockData.tiersResponsable = new TiersResponsable(civiliteSelected, txtNomTR.getText().toString().trim(), numeroSiretTr,
																				  autoTextNatureVoieTr.getText().toString().trim(), txtRues.getText().toString().trim(), 
																				  txtVille.getText().toString().trim(),numero, bisTer,
																				  txtCodePostal.getText().toString().trim(), paysSelected, 
																				  txtTel.getText().toString().trim(), txtMail.getText().toString().trim());

								// Hands control to MoteurPve with the responsible-party entry
								// code, so it can choose the next screen.
								MoteurPve.demandeEcran(MoteurPve.SAISIE_TIERS_RESPONSABLE, IdentiteTRActivity.this);
							}
		});

	}

	private void afficheBlockdata() {

		ArrayAdapter<Item> adapterCivilite = (ArrayAdapter<Item>) spCiviliteTR.getAdapter();
		ArrayAdapter<String> adapterBisTer = (ArrayAdapter<String>) spBisTer.getAdapter();
		
		// Selects the first civility whose id equals the stored one; with no match the spinner
		// keeps its current selection. The stored civility must be non-null here.
		for (int x = 0; x < adapterCivilite.getCount(); x++) {
			Item civilite = adapterCivilite.getItem(x);
			if (civilite != null) {
				if (BlockData.tiersResponsable.getCivilite().getId().equals(civilite.getId())) {
					spCiviliteTR.setSelection(x);
					break;
				}
			}
		}

		
		txtNomTR.setText(BlockData.tiersResponsable.getNom());
		txtSiretTR.setText(BlockData.tiersResponsable.getSiret());

		// Only positive numbers are shown, so the -1 stored for "no number" leaves the field
		// blank.
		if (BlockData.tiersResponsable.getnVoie() > 0)
			txtNbRue.setText(String.valueOf(BlockData.tiersResponsable.getnVoie()));

		for (int x = 0; x < adapterBisTer.getCount(); x++) {
			String bisTer = adapterBisTer.getItem(x);
			if (bisTer != null) {
				// Matched by exact text; a stored value found in no entry leaves the spinner where
				// it was.
				if (BlockData.tiersResponsable.getBisTer().equals(bisTer)) {
					spBisTer.setSelection(x);
					break;
				}
			}
		}

		autoTextNatureVoieTr.setText(BlockData.tiersResponsable.getNatureVoie());
		txtRues.setText(BlockData.tiersResponsable.getVoie());
		txtCodePostal.setText(BlockData.tiersResponsable.getCodePostal());
		txtVille.setText(BlockData.tiersResponsable.getCommune());
		// A stored party without a country clears the "France" default set in onCreate.
		autoTextPays.setText(BlockData.tiersResponsable.getPays() != null ? BlockData.tiersResponsable.getPays().getLibelle() : "");
		txtTel.setText(BlockData.tiersResponsable.getTel());
		txtMail.setText(BlockData.tiersResponsable.getMail());
	}
}

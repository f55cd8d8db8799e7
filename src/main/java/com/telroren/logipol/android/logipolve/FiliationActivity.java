/*
 * Collects the identity of one or two parents in a form and stores them as Parent objects in the
 * shared static list BlockData.parents. On creation the views are bound, field watchers are
 * attached and any parents already in BlockData.parents are copied into the fields. A button click
 * checks parent 1, rebuilds BlockData.parents with that parent, then checks and appends parent 2
 * if its checkbox is ticked, and finally calls MoteurPve.demandeEcran. The validation stops at the
 * first failing field, shows an error on it and keeps the screen open.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telroren.logipol.android.logipolve.objets.Parent;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.AlerteText;
import com.telroren.logipol.android.logipolve.util.DateWatcher;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Both parents use one set of fields each, with the same validation rules applied in the same
 * order.
 */
public class FiliationActivity extends BaseActivityLVe {

	private EditText txtIntituleParent1;
	private EditText txtNomParent1;
	private EditText txtPrenomParent1;
	private EditText txtDateNaissanceParent1;
	private EditText txtLieuNaissanceParent1;
	private AutoCompleteTextView autoCompletePaysParent1;
	
	private EditText txtIntituleParent2;
	private EditText txtNomParent2;
	private EditText txtPrenomParent2;
	private EditText txtDateNaissanceParent2;
	private EditText txtLieuNaissanceParent2;
	private AutoCompleteTextView autoCompletePaysParent2;
	
	/**
	 * RadioGroup has no error display of its own, so a missing civility is reported on the Mme
	 * button of the group.
	 */
	private RadioGroup radioGroupIdParent1;
	private RadioGroup radioGroupIdParent2;
	private RadioButton btnMrParent1;
	private RadioButton btnMmeParent1;
	private RadioButton btnMrParent2;
	private RadioButton btnMmeParent2;
	
	private CheckBox checkParent2;
	/**
	 * Shown or hidden by checkParent2; hidden fields are still bound and can still be filled from
	 * BlockData.
	 */
	private LinearLayout layoutParent2;
	
	private Button btnIdParents;

	/**
	 * Last successfully parsed birth dates; null until a parse succeeds, and kept on the instance
	 * across clicks rather than reset at each one.
	 */
	private Date dateNaissanceParent1;
	private Date dateNaissanceParent2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.activity_filiation);
		
		txtIntituleParent1 = findViewById(R.id.txt_intitule_parent1);
		txtNomParent1 = findViewById(R.id.txt_nom_parent1);
		txtPrenomParent1 = findViewById(R.id.txt_prenom_parent1);
		txtDateNaissanceParent1 = findViewById(R.id.date_naissance_parent1);
		txtLieuNaissanceParent1 = findViewById(R.id.txt_lieu_naissance_parent1);
		autoCompletePaysParent1 = findViewById(R.id.autoCompleteTextViewPays_parent1);
		radioGroupIdParent1 = findViewById(R.id.radiogroup_id_parent1);
		btnMrParent1 = findViewById(R.id.btn_mr_parent1);
		btnMmeParent1 = findViewById(R.id.btn_mme_parent1);
		
		txtIntituleParent2 = findViewById(R.id.txt_intitule_parent2);
		txtNomParent2 = findViewById(R.id.txt_nom_parent2);
		txtPrenomParent2 = findViewById(R.id.txt_prenom_parent2);
		txtDateNaissanceParent2 = findViewById(R.id.date_naissance_parent2);
		txtLieuNaissanceParent2 = findViewById(R.id.txt_lieu_naissance_parent2);
		autoCompletePaysParent2 = findViewById(R.id.autoCompleteTextViewPays_parent2);
		radioGroupIdParent2 = findViewById(R.id.radiogroup_id_parent2);
		btnMrParent2 = findViewById(R.id.btn_mr_parent2);
		btnMmeParent2 = findViewById(R.id.btn_mme_parent2);
		
		checkParent2 = findViewById(R.id.checkbox_parent2);
		layoutParent2 = findViewById(R.id.layout_parent2);
		
		btnIdParents = findViewById(R.id.btn_id_parents);
		
		
		// Title, first name and last name fields get the warning-icon watcher; birth place and
		// country fields get none.
		txtIntituleParent1.addTextChangedListener(new AlerteText(this, txtIntituleParent1, R.drawable.warning));
		txtNomParent1.addTextChangedListener(new AlerteText(this, txtNomParent1, R.drawable.warning));
		txtPrenomParent1.addTextChangedListener(new AlerteText(this, txtPrenomParent1, R.drawable.warning));
		txtIntituleParent2.addTextChangedListener(new AlerteText(this, txtIntituleParent2, R.drawable.warning));
		txtNomParent2.addTextChangedListener(new AlerteText(this, txtNomParent2, R.drawable.warning));
		txtPrenomParent2.addTextChangedListener(new AlerteText(this, txtPrenomParent2, R.drawable.warning));
		// The date fields get DateWatcher instead; the length check in the click handler relies on
		// the placeholder letters J, M and A that may appear in this text.
		txtDateNaissanceParent1.addTextChangedListener(new DateWatcher(txtDateNaissanceParent1));
		txtDateNaissanceParent2.addTextChangedListener(new DateWatcher(txtDateNaissanceParent2));
		
		// Default country for both parents; values loaded from BlockData below overwrite it only
		// when the stored country is non-null.
		autoCompletePaysParent1.setText("France");
		autoCompletePaysParent2.setText("France");
		
		// The box is ticked before its listener is attached, so this call does not run the
		// listener.
		checkParent2.setChecked(true);
		
		checkParent2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// GONE rather than INVISIBLE, so the hidden block also gives up its space in the
				// layout.
				if (isChecked)
					layoutParent2.setVisibility(View.VISIBLE);
				else
					layoutParent2.setVisibility(View.GONE);
			}
		});
		
		// Restores parents kept from an earlier pass; a civility equal to "M." ticks Mr, and any
		// other value, including an empty one, ticks Mme.
		if (BlockData.parents != null) {
			// btn civilité
			if (BlockData.parents.get(0).getCivilite().equals("M."))
				btnMrParent1.setChecked(true);
			else
				btnMmeParent1.setChecked(true);
			// intitulé
			txtIntituleParent1.setText(BlockData.parents.get(0).getIntitule());
			// nom
			txtNomParent1.setText(BlockData.parents.get(0).getNom());
			// prenom
			txtPrenomParent1.setText(BlockData.parents.get(0).getPrenom());
		    // date de naissance
			if (BlockData.parents.get(0).getDateNaissance() != null)
				txtDateNaissanceParent1.setText(Constants.DATE_FORMAT.format(BlockData.parents.get(0).getDateNaissance()));
			// lieu de naissance
			if (BlockData.parents.get(0).getLieuNaissance() != null)
				txtLieuNaissanceParent1.setText(BlockData.parents.get(0).getLieuNaissance());
			// pays de naissance
			if (BlockData.parents.get(0).getPaysNaissance() != null)
				autoCompletePaysParent1.setText(BlockData.parents.get(0).getPaysNaissance());
			
			// Parent 2 fields are filled only when the list holds a second entry; otherwise they
			// keep their defaults.
			if (BlockData.parents.size() > 1) {
				// btn civilité
				if (BlockData.parents.get(1).getCivilite().equals("M."))
					btnMrParent2.setChecked(true);
				else
					btnMmeParent2.setChecked(true);
				// intitulé
				txtIntituleParent2.setText(BlockData.parents.get(1).getIntitule());
				// nom
				txtNomParent2.setText(BlockData.parents.get(1).getNom());
				// prenom
				txtPrenomParent2.setText(BlockData.parents.get(1).getPrenom());
			    // date de naissance
				if (BlockData.parents.get(1).getDateNaissance() != null)
					txtDateNaissanceParent2.setText(Constants.DATE_FORMAT.format(BlockData.parents.get(1).getDateNaissance()));
				// lieu de naissance
				if (BlockData.parents.get(1).getLieuNaissance() != null)
					txtLieuNaissanceParent2.setText(BlockData.parents.get(1).getLieuNaissance());
				// pays de naissance
				if (BlockData.parents.get(1).getPaysNaissance() != null)
					autoCompletePaysParent2.setText(BlockData.parents.get(1).getPaysNaissance());
			}
			
		}
		
		// When input is being resumed, the same copy from BlockData.parents is applied again
		// through afficheBlockdata.
		if (BlockData.bRepriseSaisie && BlockData.parents != null) {
			afficheBlockdata();
		}
		
		btnIdParents.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// NO_ID means neither civility button of parent 1 is ticked; this is checked
				// before any text field.
				int radioButtonId = radioGroupIdParent1.getCheckedRadioButtonId();
				if (radioButtonId == View.NO_ID) {
					btnMmeParent1.setError("Veuillez sélectionner une civilité");
					return;
				}
				// date de naissance
				if (!txtDateNaissanceParent1.getText().toString().trim().equals("")) {
					
					// The placeholder letters are stripped before counting, so the date counts as
					// complete only with at least 10 other characters; for example, a 10-character
					// text with 2 letters left gives 8 and is rejected.
					if (txtDateNaissanceParent1.getText().toString().trim().replace("J", "").replace("M", "").replace("A", "").length() < 10) {
						txtDateNaissanceParent1.setError("Veuillez renseigner une date complète");
						txtDateNaissanceParent1.requestFocus();
						return; 
					} else {
						try {
							// On a ParseException the trace is printed and the field keeps
							// whatever date an earlier click stored.
							dateNaissanceParent1 = Constants.DATE_FORMAT.parse(txtDateNaissanceParent1.getText().toString());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						// A birth date is rejected if it lies in the future or after the birth
						// date of BlockData.contrevenant, so the parent may not be born later than
						// that person.
						if (dateNaissanceParent1.after(new Date()) || dateNaissanceParent1.after(BlockData.contrevenant.getDateNaissance())) {
							txtDateNaissanceParent1.setError("La date de naissance est incorrecte");
							txtDateNaissanceParent1.requestFocus();
							return;
						}
					}
				}
				
				// The outer test only decides whether any of the three fields is blank; the checks
				// inside then report the first blank one in the order title, first name, last
				// name.
				if (txtIntituleParent1.getText().toString().trim().equals("") || txtPrenomParent1.getText().toString().trim().equals("") ||
					txtNomParent1.getText().toString().trim().equals(""))
				{
					String intitule = txtIntituleParent1.getText().toString().trim();
					String prenom = txtPrenomParent1.getText().toString().trim();
					String nom = txtNomParent1.getText().toString().trim();
					
					if (TextUtils.isEmpty(intitule)) {
						txtIntituleParent1.setError("Veuillez renseigner l'intitulé");
						txtIntituleParent1.requestFocus();
						return;
					}
					if (TextUtils.isEmpty(prenom)) {
						txtPrenomParent1.setError("Veuillez renseigner le prénom");
						txtPrenomParent1.requestFocus();
						return;
					}
					if (TextUtils.isEmpty(nom)) {
						txtNomParent1.setError("Veuillez renseigner le nom");
						txtNomParent1.requestFocus();
						return;
					}
				}
				// Digits are refused in the first and last names only; the title, birth place and
				// country are not checked for them.
				if (PveToolkit.isStringContainsNumber(txtPrenomParent1.getText().toString().trim())) {
					txtPrenomParent1.setError("Le prénom ne peut contenir de chiffres");
					txtPrenomParent1.requestFocus();
					return;
				}
				if (PveToolkit.isStringContainsNumber(txtNomParent1.getText().toString().trim())) {
					txtNomParent1.setError("Le nom ne peut contenir de chiffres");
					txtNomParent1.requestFocus();
					return;
				}
				// The country must be found in Constants.listePays by PveToolkit.listHas after
				// trimming, so the "France" default passes only if that list contains it.
				if (!PveToolkit.listHas(Constants.listePays, autoCompletePaysParent1.getText().toString().trim())) {
					autoCompletePaysParent1.setError("Ce pays n'appartient pas à la liste");
					autoCompletePaysParent1.requestFocus();
					return;
				}
				
				// Civility is taken from the text shown on the ticked button, not from a fixed
				// code, so it matches the "M." comparison used when loading only if the button
				// text is exactly that.
				String civilite = "";
				if (radioButtonId == R.id.btn_mr_parent1)
			        civilite = btnMrParent1.getText().toString();
				else if (radioButtonId == R.id.btn_mme_parent1)
					civilite = btnMmeParent1.getText().toString();
				
				
				// The shared list is replaced here, before parent 2 is checked, so if a parent 2
				// check then returns, BlockData.parents already holds parent 1 alone.
				BlockData.parents = new ArrayList<Parent>();
				// Constructor arguments go in the order civility, title, first name, last name,
				// birth date, birth place, country; all text is trimmed.
				BlockData.parents.add(new Parent(civilite, 
												 txtIntituleParent1.getText().toString().trim(), 
												 txtPrenomParent1.getText().toString().trim(), 
												 txtNomParent1.getText().toString().trim(), 
												 dateNaissanceParent1, 
												 txtLieuNaissanceParent1.getText().toString().trim(),
												 autoCompletePaysParent1.getText().toString().trim()));
				
				
				// With the box unticked, parent 2 fields are ignored and the list ends with one
				// entry.
				if (checkParent2.isChecked()) {
					// The same variable is reused for parent 2; from here on it no longer refers
					// to parent 1's group.
					radioButtonId = radioGroupIdParent2.getCheckedRadioButtonId();
					if (radioButtonId == View.NO_ID) {
						btnMmeParent2.setError("Veuillez sélectionner une civilité");
						return;
					}
					// date de naissance
					if (!txtDateNaissanceParent2.getText().toString().trim().equals("")) {
						
						// Same completeness rule as for parent 1: at least 10 characters once J, M
						// and A are removed.
						if (txtDateNaissanceParent2.getText().toString().trim().replace("J", "").replace("M", "").replace("A", "").length() < 10) {
							txtDateNaissanceParent2.setError("Veuillez renseigner une date complète");
							txtDateNaissanceParent2.requestFocus();
							return; 
						} else {
							try {
								dateNaissanceParent2 = Constants.DATE_FORMAT.parse(txtDateNaissanceParent2.getText().toString());
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							// Parent 2 is held to the same limits: not in the future and not after
							// the birth date of BlockData.contrevenant.
							if (dateNaissanceParent2.after(new Date()) || dateNaissanceParent2.after(BlockData.contrevenant.getDateNaissance())) {
								txtDateNaissanceParent2.setError("La date de naissance est incorrecte");
								txtDateNaissanceParent2.requestFocus();
								return;
							}
						}
					}
					
					// Required fields for parent 2 are checked in the same order as for parent 1:
					// title, first name, then last name.
					if (txtIntituleParent2.getText().toString().trim().equals("") || txtPrenomParent2.getText().toString().trim().equals("") ||
						txtNomParent2.getText().toString().trim().equals(""))
					{
						String intitule = txtIntituleParent2.getText().toString().trim();
						String prenom = txtPrenomParent2.getText().toString().trim();
						String nom = txtNomParent2.getText().toString().trim();
						
						if (TextUtils.isEmpty(intitule)) {
							txtIntituleParent2.setError("Veuillez renseigner l'intitulé");
							txtIntituleParent2.requestFocus();
							return;
						}
						if (TextUtils.isEmpty(prenom)) {
							txtPrenomParent2.setError("Veuillez renseigner le prénom");
							txtPrenomParent2.requestFocus();
							return;
						}
						if (TextUtils.isEmpty(nom)) {
							txtNomParent2.setError("Veuillez renseigner le nom");
							txtNomParent2.requestFocus();
							return;
						}
					}
					if (PveToolkit.isStringContainsNumber(txtPrenomParent2.getText().toString().trim())) {
						txtPrenomParent2.setError("Le prénom ne peut contenir de chiffres");
						txtPrenomParent2.requestFocus();
						return;
					}
					if (PveToolkit.isStringContainsNumber(txtNomParent2.getText().toString().trim())) {
						txtNomParent2.setError("Le nom ne peut contenir de chiffres");
						txtNomParent2.requestFocus();
						return;
					}
					if (!PveToolkit.listHas(Constants.listePays, autoCompletePaysParent2.getText().toString().trim())) {
						autoCompletePaysParent2.setError("Ce pays n'appartient pas à la liste");
						autoCompletePaysParent2.requestFocus();
						return;
					}
				
					// Overwrites the civility computed for parent 1; that value is already stored
					// in the first Parent, so only parent 2 gets the new one.
					if (radioButtonId == R.id.btn_mr_parent2)
				        civilite = btnMrParent2.getText().toString();
					else if (radioButtonId == R.id.btn_mme_parent2)
						civilite = btnMmeParent2.getText().toString();
					
					// Appended as the second entry, giving index 1, which the loading code reads
					// when the list size is above 1.
					BlockData.parents.add(new Parent(civilite, 
							 txtIntituleParent2.getText().toString().trim(), 
							 txtPrenomParent2.getText().toString().trim(), 
							 txtNomParent2.getText().toString().trim(), 
							 dateNaissanceParent2, 
							 txtLieuNaissanceParent2.getText().toString().trim(),
							 autoCompletePaysParent2.getText().toString().trim()));
				}
				
				// Reached only when every check passed; control of the next screen goes to
				// MoteurPve with the SAISIE_FILIATION code and this activity.
				MoteurPve.demandeEcran(MoteurPve.SAISIE_FILIATION, FiliationActivity.this);
			}
		});
	}
	
	/**
	 * Copies BlockData.parents into the form fields; assumes the list is non-null and has at least
	 * one entry, as the caller checks only for null.
	 */
	private void afficheBlockdata() {
		// btn civilité
		if (BlockData.parents.get(0).getCivilite().equals("M."))
			btnMrParent1.setChecked(true);
		else
			btnMmeParent1.setChecked(true);
		// intitulé
		txtIntituleParent1.setText(BlockData.parents.get(0).getIntitule());
		// nom
		txtNomParent1.setText(BlockData.parents.get(0).getNom());
		// prenom
		txtPrenomParent1.setText(BlockData.parents.get(0).getPrenom());
	    // date de naissance
		if (BlockData.parents.get(0).getDateNaissance() != null)
			txtDateNaissanceParent1.setText(Constants.DATE_FORMAT.format(BlockData.parents.get(0).getDateNaissance()));
		// lieu de naissance
		if (BlockData.parents.get(0).getLieuNaissance() != null)
			txtLieuNaissanceParent1.setText(BlockData.parents.get(0).getLieuNaissance());
		// pays de naissance
		if (BlockData.parents.get(0).getPaysNaissance() != null)
			autoCompletePaysParent1.setText(BlockData.parents.get(0).getPaysNaissance());
		
		// Only a list with two or more entries fills parent 2; any entries past index 1 are not
		// shown.
		if (BlockData.parents.size() > 1) {
			// btn civilité
			if (BlockData.parents.get(1).getCivilite().equals("M."))
				btnMrParent2.setChecked(true);
			else
				btnMmeParent2.setChecked(true);
			// intitulé
			txtIntituleParent2.setText(BlockData.parents.get(1).getIntitule());
			// nom
			txtNomParent2.setText(BlockData.parents.get(1).getNom());
			// prenom
			txtPrenomParent2.setText(BlockData.parents.get(1).getPrenom());
		    // date de naissance
			if (BlockData.parents.get(1).getDateNaissance() != null)
				txtDateNaissanceParent2.setText(Constants.DATE_FORMAT.format(BlockData.parents.get(1).getDateNaissance()));
			// lieu de naissance
			if (BlockData.parents.get(1).getLieuNaissance() != null)
				txtLieuNaissanceParent2.setText(BlockData.parents.get(1).getLieuNaissance());
			// pays de naissance
			if (BlockData.parents.get(1).getPaysNaissance() != null)
				autoCompletePaysParent2.setText(BlockData.parents.get(1).getPaysNaissance());
		}
	}

}

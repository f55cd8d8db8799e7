/*
 * Lets the user choose who bears criminal liability for the offence: the driver, the order giver,
 * the registration holder or the employer. The choice is stored as an Item in
 * BlockData.responsabilitePenale. onCreate hides each option that the current offence from
 * MoteurPve.getNatinf does not allow, checks the first visible one, then counts the allowed
 * options. With zero or one option, it records the choice and requests the next screen at once.
 * With more than one, it moves on at once only when resuming with a stored choice; otherwise the
 * complements button records the checked option. getValeurImputation also sets
 * BlockData.bTiersResponsable.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;

public class ImputationActivity extends BaseActivityLVe {
	private Button btnComplements;
	private RadioButton btnConducteur;
	private RadioButton btnTci;//Titulaire carte grise
	private RadioButton btnDonneurOrdre;
	private RadioButton btnEmployeur;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imputation);

		btnComplements = findViewById(R.id.btn_complements);
		btnConducteur = findViewById(R.id.btn_conducteur);
		btnTci = findViewById(R.id.btn_tci);
		btnDonneurOrdre = findViewById(R.id.btn_donneur_ordre);
		btnEmployeur = findViewById(R.id.btn_employeur);

		// Masquage des boutons non concernés
		if (!MoteurPve.getNatinf().isImputableConducteur() || BlockData.contrevenant == null) {
			btnConducteur.setVisibility(View.GONE);
		}
		if (!MoteurPve.getNatinf().isImputableDonneurOrdres()) {
			btnDonneurOrdre.setVisibility(View.GONE);
		}
		if (!MoteurPve.getNatinf().isImputableTCG()) {
			btnTci.setVisibility(View.GONE);
		}
		if (!MoteurPve.getNatinf().isImputableEmployeur()) {
			btnEmployeur.setVisibility(View.GONE);
		}
		// The first visible choice is checked by default, so that a hidden choice is never the one
		// recorded.
		if (btnConducteur.getVisibility() == View.VISIBLE)
			btnConducteur.setChecked(true);
		else if (btnDonneurOrdre.getVisibility() == View.VISIBLE)
			btnDonneurOrdre.setChecked(true);
		else if (btnTci.getVisibility() == View.VISIBLE)
			btnTci.setChecked(true);
		else if (btnEmployeur.getVisibility() == View.VISIBLE)
			btnEmployeur.setChecked(true);
		
		// The count uses the same conditions as the hiding above, so it equals the number of
		// visible buttons.
		int nbImputations = 0;
		
		if(MoteurPve.getNatinf().isImputableConducteur()  && BlockData.contrevenant != null)
			nbImputations++;
		if(MoteurPve.getNatinf().isImputableDonneurOrdres())
			nbImputations++;
		if(MoteurPve.getNatinf().isImputableTCG())
			nbImputations++;
		if(MoteurPve.getNatinf().isImputableEmployeur())
			nbImputations++;

		// With no allowed option, it falls back to the registration holder when nobody was
		// intercepted, and to the driver otherwise. That button is made visible and checked so
		// getValeurImputation finds it.
		if(nbImputations == 0){
			if(BlockData.contrevenant == null){
				btnTci.setVisibility(View.VISIBLE);
				btnTci.setChecked(true);
			}else{
				btnConducteur.setVisibility(View.VISIBLE);
				btnConducteur.setChecked(true);
			}
			BlockData.responsabilitePenale = getValeurImputation();
			MoteurPve.demandeEcran(MoteurPve.IMPUTATION, ImputationActivity.this);
		}
		
		// With one option, the single visible button is already checked above: move on.
		if(nbImputations == 1){
			BlockData.responsabilitePenale = getValeurImputation();
			MoteurPve.demandeEcran(MoteurPve.IMPUTATION, ImputationActivity.this);
		}
		
		// When resuming with a stored choice, this screen is skipped; with no or one choice it has
		// already moved on above.
		if (nbImputations > 1 && BlockData.bRepriseSaisie && BlockData.responsabilitePenale  != null) {
			MoteurPve.demandeEcran(MoteurPve.IMPUTATION, ImputationActivity.this);
		}
		
		btnComplements.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BlockData.responsabilitePenale = getValeurImputation();
								MoteurPve.demandeEcran(MoteurPve.IMPUTATION, ImputationActivity.this);
							}
		});
		
	}
	
	/**
	 * Turns the checked button into a fixed code and label. Driver and registration holder set
	 * bTiersResponsable to false; any other case sets it to true. Returns null when no button is
	 * checked.
	 */
	private Item getValeurImputation(){
		
		if (btnConducteur.isChecked() ||  btnTci.isChecked() ) {
			BlockData.bTiersResponsable = false;
			if (btnConducteur.isChecked()) 
				return new Item("PERSONNE_INTERCEPTEE", "Personne interceptée");
			else if (btnTci.isChecked()) 
				return new Item("TITULAIRE_CARTE_GRISE", "Titulaire carte grise");
		} else {
			BlockData.bTiersResponsable = true;
			if(btnDonneurOrdre.isChecked())
				return new Item("DONNEUR_ORDRES", "Donneur d'ordres");
			else if(btnEmployeur.isChecked())
				return new Item("EMPLOYEUR", "Employeur");
		}
		return null;
	}
}

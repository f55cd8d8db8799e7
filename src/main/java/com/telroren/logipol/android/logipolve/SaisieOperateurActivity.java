/*
 * Lets the user pick the operator for the record from the known agents, leaving out the issuing
 * agent, or enter a new one by hand. Both paths put the chosen Agent in BlockData.operateur and
 * finish with RESULT_OK, returning the launching intent unchanged. An agent entered by hand is
 * also appended to Constants.listeAgents, so it appears the next time the list is built.
 */
package com.telroren.logipol.android.logipolve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.util.ArrayList;
import java.util.List;

public class SaisieOperateurActivity extends BaseActivityLVe
{	
	private Spinner spOperateurs, spQualification, spCorpsOp;
	private Button btnSelectionOp;
	private EditText nomOp, prenomOp, matriculeOp;
	private Button btnAjoutOp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saisie_operateur);
		
		spOperateurs = findViewById(R.id.sp_liste_op);
		btnSelectionOp = findViewById(R.id.btn_selection_op);
		nomOp = findViewById(R.id.txt_nom_operateur);
		prenomOp = findViewById(R.id.txt_prenom_operateur);
		matriculeOp = findViewById(R.id.txt_matricule_op);
		spQualification = findViewById(R.id.sp_qualification_op);
		spCorpsOp = findViewById(R.id.sp_corps_op);
		btnAjoutOp = findViewById(R.id.btn_ajout_op);
		
		// Construit la liste des opérateurs en éliminant l'agent verbalisateur
		List<String> listeOp = new ArrayList<String>();
		// Agents are compared by matricule, so only the issuing agent's own entry is dropped; the
		// spinner shows each remaining agent's getNc() text.
		for (Agent agent : Constants.listeAgents)
		{
			if (!agent.getMatricule().equals(BlockData.agentVerbalisateur.getMatricule()) )
				listeOp.add(agent.getNc());
		}
		
		ArrayAdapter<String> dataAdapterListeOp = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listeOp);
		dataAdapterListeOp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spOperateurs.setAdapter(dataAdapterListeOp);
		
		// Adapter pour remplir le spinner des qualifications
		ArrayAdapter<String> dataAdapterQualification = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ListesPve.listeQualifications);
		dataAdapterQualification.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spQualification.setAdapter(dataAdapterQualification);
			
		// Adapter pour remplir le spinner des corps d'appartenance
		ArrayAdapter<Item> dataAdapterCorps = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ListesPve.listeCorpsAppartenance);
		dataAdapterCorps.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCorpsOp.setAdapter(dataAdapterCorps);
		
		btnSelectionOp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// The agent is found again by matching its getNc() text. If several agents share
				// that text, the last match wins. With nothing selected, no agent matches and null
				// is stored.
				Agent selected = null;
				for (Agent agent : Constants.listeAgents)
				{
					if (agent.getNc().equals(spOperateurs.getSelectedItem()))
						selected = agent;
				}
				
				BlockData.operateur = selected;
				
				Intent intent = getIntent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		btnAjoutOp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Contrôle que les champs obligatoires ont bien été saisis
				if (nomOp.getText().toString().trim().equals(""))
				{
					nomOp.setError("Veuillez renseigner le nom");
					nomOp.requestFocus();
					return;
				}
				else if (PveToolkit.isStringContainsNumber(nomOp.getText().toString().trim()))
				{
					nomOp.setError("Le nom ne peut contenir de chiffres");
					nomOp.requestFocus();
					return;
				}
				if (prenomOp.getText().toString().trim().equals(""))
				{
					prenomOp.setError("Veuillez renseigner le prénom");
					prenomOp.requestFocus();
					return;
				}
				else if (PveToolkit.isStringContainsNumber(prenomOp.getText().toString().trim()))
				{
					prenomOp.setError("Le prénom ne peut contenir de chiffres");
					prenomOp.requestFocus();
					return;
				}
				if (matriculeOp.getText().toString().trim().equals(""))
				{
					matriculeOp.setError("Veuillez renseigner le matricule");
					matriculeOp.requestFocus();
					return;
				}
				
				// Si aucune erreur n'a été rencontrée, la saisie de l'agent controlant peut se poursuivre
				String qualificationOp = (String)spQualification.getSelectedItem();
				String matriculeNouvelOp = matriculeOp.getText().toString().trim();
				// The name is upper-cased and joined to the first name with a space to form the
				// display name; for example, "nom" and "Prenom" give "NOM Prenom".
				String nomNouvelOp = nomOp.getText().toString().trim().toUpperCase();
				String prenomNouvelOp = prenomOp.getText().toString().trim();
				Item corpsAppartenenceOp = (Item)spCorpsOp.getSelectedItem();			
				
				Agent operateur = new Agent(qualificationOp, matriculeNouvelOp, nomNouvelOp + " " + prenomNouvelOp,
												nomNouvelOp, prenomNouvelOp, corpsAppartenenceOp);
				BlockData.operateur = operateur;
				// On ajoute l'agent dans la liste des agents existants
				Constants.listeAgents.add(operateur);
				
				// The result carries no extras; the chosen operator is passed through
				// BlockData.operateur.
				Intent intent = getIntent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}

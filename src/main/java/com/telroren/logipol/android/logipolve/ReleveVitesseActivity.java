/*
 * Collects a speed reading for the current record: road type, posted limit, measured speed, the
 * learner-driver flag and the measuring device. The device is either picked from the loaded device
 * list or typed in by hand. The retained speed is recomputed from the measure on every change and
 * is never edited directly. When a previous entry exists in BlockData, it is put back into the
 * form before the user edits it. The validate button checks the fields in a fixed order and stops
 * at the first error. It then stores a Vitesse in BlockData, sets the entry flag and hands control
 * to MoteurPve.
 */
package com.telroren.logipol.android.logipolve;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.objets.Controle;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Vitesse;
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

public class ReleveVitesseActivity extends BaseActivityLVe {
 	
	private Spinner spTypeRoute, spAppareil;
	private EditText txtLimite, txtMesure, txtRetenue;
	private CheckBox checkApprentis;
	private Button btnTypeVehicule;
	/**
	 * Holds the hand-entry fields for a device; it is shown only while the "_NEW_" entry is
	 * selected in the device spinner.
	 */
	private LinearLayout layoutNouvelAppareil;
	private EditText etMarqueAppareil, etTypeAppareil, etRefAppareil, etDateControleAppareil;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_releve_vitesse);
        spTypeRoute = findViewById(R.id.sp_type_route);
        txtLimite = findViewById(R.id.txt_limitation);
        txtMesure = findViewById(R.id.txt_mesure);
        txtRetenue = findViewById(R.id.txt_retenue);
        checkApprentis = findViewById(R.id.checkbox_apprentis);
        spAppareil = findViewById(R.id.sp_appareil);
        layoutNouvelAppareil = findViewById(R.id.layout_nouvel_appareil);

        etMarqueAppareil = findViewById(R.id.marque_appareil);
        etTypeAppareil = findViewById(R.id.type_appareil);
        etRefAppareil = findViewById(R.id.numero_serie_appareil);
        etDateControleAppareil = findViewById(R.id.et_derniere_verif_appareil);
        btnTypeVehicule = findViewById(R.id.btn_type_vehicule);
 
        // Each of these fields gets an AlerteText watcher with the warning drawable, and the date
        // field also gets a DateWatcher, so both react to every change of that field.
        txtLimite.addTextChangedListener(new AlerteText(this, txtLimite, R.drawable.warning));
        txtMesure.addTextChangedListener(new AlerteText(this, txtMesure, R.drawable.warning));
        etMarqueAppareil.addTextChangedListener(new AlerteText(this, etMarqueAppareil, R.drawable.warning));
        etTypeAppareil.addTextChangedListener(new AlerteText(this, etTypeAppareil, R.drawable.warning));
        etRefAppareil.addTextChangedListener(new AlerteText(this, etRefAppareil, R.drawable.warning));
        etDateControleAppareil.addTextChangedListener(new AlerteText(this, etDateControleAppareil, R.drawable.warning));
		etDateControleAppareil.addTextChangedListener(new DateWatcher(etDateControleAppareil));

        // Adapter pour remplir le spinner des types de route
		ArrayAdapter<Item> dataAdapterTypesRoute = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ListesPve.listeTypesRoute);
        dataAdapterTypesRoute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTypeRoute.setAdapter(dataAdapterTypesRoute);
        
        // Only devices whose last check is already past, whose validity end is still ahead and
        // whose use is "vitesse" are offered; each test compares against the current time when the
        // screen is created.
        List<Controle> listeAppareils = new ArrayList<Controle>();
		for(Controle controle : Constants.listeControles) 
		{
			if ((controle.getDateDernierControle().before(new Date())) && (controle.getFin().after(new Date())) && (controle.getUtilisation().equals("vitesse"))) 
			{
				listeAppareils.add(controle);
			}
		}
		// A sentinel entry with id "_NEW_" is appended last, so it is always the final choice in
		// the spinner; selecting it reveals the hand-entry fields, and the validate button builds
		// a new Controle from them.
		listeAppareils.add(new Controle("_NEW_", "- Saisir nouvel Appareil", new Date()));
		// Adapter pour remplir le spinner des appareils utilisés
		ArrayAdapter<Controle> dataAdapterAppareils = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listeAppareils);
		dataAdapterAppareils.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAppareil.setAdapter(dataAdapterAppareils);

        // The user cannot edit the retained speed; its value comes only from the watcher below,
        // and the validate button later reads it back.
        txtRetenue.setEnabled(false);
        txtMesure.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) 
			{
				// Up to 100 the margin is a flat 5, above it 5 percent, and the result is floored:
				// 90 gives 85, 120 gives 114, and 133 gives 126.35, then 126. A result that is not
				// positive leaves the field empty.
				if (txtMesure.length() != 0)
				{					
					int valMesure = Integer.parseInt(txtMesure.getText().toString());
					
					double dRetenue;
					if (valMesure <= 100)
						dRetenue = valMesure - 5;
					else
						dRetenue = valMesure * 0.95;
					
					int valRetenue = (int)Math.floor(dRetenue);
					
					if (dRetenue > 0)
						txtRetenue.setText(String.valueOf(valRetenue));
					else
						txtRetenue.setText("");
				}
				else
					txtRetenue.setText("");
			}
		});

        // Forces the soft keyboard open as soon as the screen is created.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        
        spAppareil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        	{
        		final Controle selected = (Controle)spAppareil.getSelectedItem();
        		
        		// Any chosen device whose validity end has already passed triggers an information
        		// dialog; the selection is kept, because the dialog only informs.
        		if (selected.getFin().before(new Date()))
        		{
        			new AlertDialog.Builder(ReleveVitesseActivity.this)
        			.setTitle("Information")
        			.setMessage("L'appareil n'a pas été contrôlé depuis un an ou plus").setPositiveButton("Fermer", null)
        			.setIcon(android.R.drawable.ic_dialog_info).show();
        		}
        		// The hand-entry block follows the selection: it is visible on the "_NEW_"
        		// sentinel and hidden for every listed device.
        		if (selected.getId().equals("_NEW_"))
        			layoutNouvelAppareil.setVisibility(View.VISIBLE);
        		else
        			layoutNouvelAppareil.setVisibility(View.GONE);
        	}
        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {}
        });
        
		// Restoring runs after the adapters and the device listener are set, so the restored
		// selections land in filled spinners and the "_NEW_" case can show its fields.
		if (BlockData.bRepriseSaisie && BlockData.vitesse != null)
			afficheBlockdata();
		
		btnTypeVehicule.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks run in this order: limit, measure, retained speed, threshold, device,
				// then the hand-entry fields. Each failure marks one field, focuses it and returns
				// without saving anything.
				if (txtLimite.getText().toString().trim().equals(""))
				{
					txtLimite.setError("Veuillez renseigner la limite de vitesse");
					txtLimite.requestFocus();
					return;
				}
				
				if (txtMesure.getText().toString().trim().equals(""))
				{
					txtMesure.setError("Veuillez renseigner la vitesse mesurée");
					txtMesure.requestFocus();
					return;
				}
				// A measure of 5 or less leaves the retained speed empty.
				if (txtRetenue.getText().toString().trim().equals(""))
				{
					txtMesure.setError("La vitesse mesurée ne donne pas de vitesse retenue");
					txtMesure.requestFocus();
					return;
				}
				
				// The threshold check applies only when the MoteurPve.getNatinf() unit is km/h. It
				// tests how far the retained speed exceeds the limit: for example, retained 114
				// with limit 90 gives 24, which must lie within the minimum and maximum inclusive.
				if (MoteurPve.getNatinf().getSeuilUniteMesure().equals("km/h"))
				{
					// Controle des seuils mini et maxi de la NATINF
					float valPlafond = Float.parseFloat(txtRetenue.getText().toString()) - Float.parseFloat(txtLimite.getText().toString());
					if (valPlafond < MoteurPve.getNatinf().getSeuilValeurMini() || valPlafond > MoteurPve.getNatinf().getSeuilValeurMaxi())
					{
						txtMesure.setError("La valeur doit être comprise entre " + MoteurPve.getNatinf().getSeuilValeurMini() + " et " + MoteurPve.getNatinf().getSeuilValeurMaxi());
						txtMesure.requestFocus();
						return;
					}
				}
				
				if (spAppareil.getSelectedItem() == null)
				{
					txtMesure.setError("Veuillez renseigner l'appareil de contrôle utilisé");
					txtMesure.requestFocus();
					return;
				}
				
				Controle controle;
				
				// For the "_NEW_" sentinel, brand, type and serial number must be non-blank and
				// the date must be complete and in range before a Controle is built; any other
				// selection is used as is.
				if (((Controle)spAppareil.getSelectedItem()).getId().equals("_NEW_"))
				{
					if (etMarqueAppareil.getText().toString().trim().equals(""))
					{
						etMarqueAppareil.setError("Veuillez renseigner la marque de l'appareil");
						etMarqueAppareil.requestFocus();
						return;
					}
					if (etTypeAppareil.getText().toString().trim().equals(""))
					{
						etTypeAppareil.setError("Veuillez renseigner le type de l'appareil");
						etTypeAppareil.requestFocus();
						return;
					}
					if (etRefAppareil.getText().toString().trim().equals(""))
					{
						etRefAppareil.setError("Veuillez renseigner le numéro de série de l'appareil");
						etRefAppareil.requestFocus();
						return;
					}

					// On vérifie que la saisie est bien complète (date sous la forme jj/mm/aaaa)
					// On retire les caractères de masque J, M et A afin de compter les caractères saisis
					// (le séparateur "/" est conservé)
					String sDatePasFormate = etDateControleAppareil.getText().toString().trim();
					// The mask letters are stripped so that only typed characters and slashes
					// count: a full jj/mm/aaaa entry keeps 10 characters, while "12/03/20AA" drops
					// to 8 and is rejected.
					if (sDatePasFormate.contains("M"))
						sDatePasFormate = sDatePasFormate.replace("M", "");
					if (sDatePasFormate.contains("A"))
						sDatePasFormate = sDatePasFormate.replace("A", "");
					if (sDatePasFormate.contains("J"))
						sDatePasFormate = sDatePasFormate.replace("J", "");

					if (etDateControleAppareil.getText().toString().trim().isEmpty() || sDatePasFormate.length() < 10)
					{
						etDateControleAppareil.setError("Veuillez renseigner une date complète");
						etDateControleAppareil.requestFocus();
						return;
					}
					if (etDateControleAppareil.getText().toString().trim().equals(""))
					{
						etDateControleAppareil.setError("Veuillez renseigner la date de dernier contrôle de l'appareil");
						etDateControleAppareil.requestFocus();
						return;
					}

					// Contrôle que la date de dernier contrôle n'est pas postérieure à la date du jour
					Date dDateDernierControle = null;
					try {
						dDateDernierControle = Constants.DATE_FORMAT.parse(etDateControleAppareil.getText().toString().trim());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// The future-date and one-year checks run only when the text parsed to a date.
					if (dDateDernierControle != null)
					{
						if (dDateDernierControle.after(new Date()))
						{
							etDateControleAppareil.setError("La date ne peut être dans le futur");
							etDateControleAppareil.requestFocus();
							return;
						}
						// Controle de la date plancher
						else if (dDateDernierControle.before(DateUtil.ajouteAnnees(new Date(), -1, true)))
						{
							etDateControleAppareil.setError("La date de dernier contrôle ne peut dépasser 1 an");
							etDateControleAppareil.requestFocus();
							return;
						}
					}

					// Built from the trimmed hand-entered values and the parsed date, in the
					// constructor's argument order of serial number, brand, date and type.
					controle = new Controle(etRefAppareil.getText().toString().trim(),
							etMarqueAppareil.getText().toString().trim(),
							dDateDernierControle,
							etTypeAppareil.getText().toString().trim());
				}
				else
					controle = (Controle)spAppareil.getSelectedItem();
				
				// The limit, measure and retained speed are parsed from text to float; all three
				// were checked as non-blank above.
				Item typeRoute = (Item)spTypeRoute.getSelectedItem();
				BlockData.vitesse = new Vitesse(typeRoute, Float.parseFloat(txtLimite.getText().toString()),
												Float.parseFloat(txtMesure.getText().toString()),
												Float.parseFloat(txtRetenue.getText().toString()),
												checkApprentis.isChecked(), controle);
				
				// The flag records that the speed step is done; MoteurPve then receives the
				// RELEVE_VITESSE screen id together with this activity to move on.
				BlockData.saisieVitesse = true;
				
				MoteurPve.demandeEcran(MoteurPve.RELEVE_VITESSE, ReleveVitesseActivity.this);
			}
		});
    }
	
	// Permet d'afficher les informations déjà saisies si ce n'est pas la première saisie de la fiche
	private void afficheBlockdata()
	{
		// Road type and device are matched by id rather than by position, since the device list is
		// rebuilt on each launch. If nothing matches, the spinner keeps its default selection; a
		// device typed by hand is restored at the end.
		ArrayAdapter<Item> spinnerTypeRouteAdapter = (ArrayAdapter<Item>)spTypeRoute.getAdapter();
		// The stored road type's id is compared with each adapter entry, and the first match is
		// selected.
		for (int i = 0; i < spinnerTypeRouteAdapter.getCount(); i++)
		{
			Item itemCourant = spinnerTypeRouteAdapter.getItem(i); 
			if (itemCourant != null && BlockData.vitesse.getTypeRoute().getId().equals(itemCourant.getId()))
				// Todo
				// lancer la méthode performClick via un Handler
			{
				spTypeRoute.setSelection(i);
				break;
			}
		}
		// Stored values are floats and are rounded back to whole numbers. Setting the measure also
		// fires its watcher, so the retained speed is recomputed rather than restored.
		txtLimite.setText(String.valueOf(Math.round(BlockData.vitesse.getLimitation())));
		txtMesure.setText(String.valueOf(Math.round(BlockData.vitesse.getMesure())));
		
		// The box starts unchecked, so only a true value needs setting.
		if (BlockData.vitesse.isApprentis())
			checkApprentis.setChecked(true);
		
		ArrayAdapter<Controle> spinnerAppareilAdapter = (ArrayAdapter<Controle>)spAppareil.getAdapter();
		// The first spinner entry whose id equals the stored device's id is selected.
		for (int i = 0; i < spinnerAppareilAdapter.getCount(); i++)
		{
			Controle itemCourant = spinnerAppareilAdapter.getItem(i); 
			if (itemCourant != null && itemCourant.getId().equals(BlockData.vitesse.getAppareil().getId()))
				// Todo
				// lancer la méthode performClick via un Handler
			{
				spAppareil.setSelection(i);
				break;
			}
		}
		// A device typed by hand comes back on "_NEW_" with its fields.
		PveToolkit.afficheAppareilSaisi(BlockData.vitesse.getAppareil(), spAppareil, etMarqueAppareil, etTypeAppareil,
				etRefAppareil, etDateControleAppareil);
	}
}

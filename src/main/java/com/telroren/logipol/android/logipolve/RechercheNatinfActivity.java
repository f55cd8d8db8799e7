/*
 * Lists NATINF entries for selection and starts an entry for the one chosen. The list comes from
 * one DataSource opened at creation: the favorites when the intent extra pourFavoris is true,
 * otherwise the NATINFs of BlockData.choixCategorie if it is set, or else all of them. Typing in
 * the search view filters the adapter with accents removed. A click looks up the entry's category
 * and stores it in BlockData.choixCategorie. It then either refuses the "Surcharge" category or
 * hands the entry to MoteurPve.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.ListViewNatinfAdapter;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class RechercheNatinfActivity extends BaseActivityLVe implements SearchView.OnQueryTextListener {

	private static final String	TAG					= "LOGIPOL_PVE_NATINF";

	private SearchView searchViewNatinf;
	private ListView listViewNatinf;
	private ListViewNatinfAdapter adapter;
	
	// true => Si l'on veut seulement les Natinfs favoris
	private boolean	pourFavoris	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_recherche_natinf);
		
		searchViewNatinf = findViewById(R.id.searchview_natinf);
		listViewNatinf = findViewById(R.id.listview_natinf);
		// Opens the search field expanded so the user can type at once.
		searchViewNatinf.setIconified(false);
		
		pourFavoris = getIntent().getBooleanExtra("pourFavoris", false);
		
		// The source stays open for the click handler, which queries it for each selection.
		final DataSource datasource = new DataSource(this);
		datasource.open();
				
		List<Natinf> natinfs = null;
		if (pourFavoris) {
			natinfs = datasource.getAllNatinfsFavoris(PveToolkit.getListeNatinfFavoris());
		} else {
			if (BlockData.choixCategorie != null)
				natinfs = datasource.getNatinfsDansCategories(BlockData.choixCategorie.getCode());
			else
				natinfs = datasource.getAllNatinfs();
		}
		
		adapter = new ListViewNatinfAdapter(this, natinfs);
		listViewNatinf.setAdapter(adapter);
		
		searchViewNatinf.setOnQueryTextListener(this);
		listViewNatinf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
				// The looked-up category overwrites the shared choice even when the entry is
				// refused below, so a later non-favorites listing is restricted to that category.
				BlockData.choixCategorie = datasource.getCategorie(adapter.getItem(position).getCodeNatinf());
				Log.d(TAG, "Catégorie : " + BlockData.choixCategorie.getLibelle());
				
				// Saisie impossible si cette NATINF fait partie de la catégorie "Surcharge"
				if (BlockData.choixCategorie.getLibelle().equals("Surcharge")) {
					PveToolkit.hideKeyboard(RechercheNatinfActivity.this);
					PveToolkit.afficheTopSnackbar(RechercheNatinfActivity.this, "Impossible de saisir avec cette NatInf", Snackbar.LENGTH_LONG, R.color.rouge);
				}
				else {
					MoteurPve m = new MoteurPve();
					m.start(adapter.getItem(position), RechercheNatinfActivity.this);
				}					
			}
		});
		
	}

	@Override
	public boolean onQueryTextChange(String text) {
		// Accents are stripped from the query before filtering; returning false leaves default
		// handling to the search view.
		adapter.filter(PveToolkit.enleveAccents(text));
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting adds nothing to the live filtering already done on each text change.
		return false;
	}

}

/*
 * Lists every NATINF entry that shares the code received in the "natinf" extra, and starts the PV
 * engine for the one tapped after storing its category in BlockData.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.ListViewNatinfAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChoixMultipleInfsActivity extends BaseActivityLVe {

    private ListView listViewNatinf;
    private ListViewNatinfAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choix_multiple_infs);

        listViewNatinf = findViewById(R.id.listview_natinf);
        // -1 is the default value when the extra is missing, and it sends the activity to the
        // error branch below.
        int codeNatinf = getIntent().getIntExtra("natinf", -1);

        final DataSource datasource = new DataSource(this);
        datasource.open();

        List<Natinf> values = new ArrayList<>();
        if (codeNatinf != -1)
            values = datasource.getAllNatinfsAvecCode(codeNatinf);
        else {
            Toast.makeText(this, "Une erreur s'est produite, veuillez réessayer", Toast.LENGTH_SHORT).show();
            // finish does not stop onCreate, so the adapter is still set up, here with the empty
            // list.
            finish();
        }

        adapter = new ListViewNatinfAdapter(this, values);
        listViewNatinf.setAdapter(adapter);
        listViewNatinf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The category is looked up from the code of the tapped entry itself before
                // MoteurPve starts, as ChoixInfActivity does for a single match.
                BlockData.choixCategorie = datasource.getCategorie(adapter.getItem(position).getCodeNatinf());
                MoteurPve moteur = new MoteurPve();
                moteur.start(adapter.getItem(position), ChoixMultipleInfsActivity.this);
            }
        });
    }
}

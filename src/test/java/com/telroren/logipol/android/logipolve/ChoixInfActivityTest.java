package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.util.draggableRecyclerView.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class ChoixInfActivityTest {

    @Test
    public void sansReferentielLaBaseEstRefaiteDepuisLeCntPuisLesCategoriesAffichees() throws Exception {
        Contexte.prepare();

        ChoixInfActivity vide = Robolectric.buildActivity(ChoixInfActivity.class).setup().get();
        Intent[] relance = new Intent[1];
        attend(() -> (relance[0] = shadowOf(vide).getNextStartedActivity()) != null);
        ChoixInfActivity choix = Robolectric.buildActivity(ChoixInfActivity.class, relance[0]).setup().get();

        DataSource base = new DataSource(choix);
        base.open();
        assertEquals(9, base.getNbNatinfs());
        assertEquals("Alcoolémie", base.getNatinf(21601).getCategorie());
        RecyclerView categories = choix.findViewById(R.id.recycler_view_categories);
        attend(() -> categories.getChildCount() > 0);
        assertEquals("Favoris", ((TextView) categories.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        RecyclerViewAdapter lignes = (RecyclerViewAdapter) categories.getAdapter();
        List<String> libelles = new ArrayList<>();
        for (int i = 0; i < lignes.getItemCount(); i++) libelles.add(lignes.getItem(i).getLibelle());
        assertEquals(List.of("Favoris", "Alcoolémie", "Arrêtés locaux", "Bruit", "Circulation", "Pollution", "Tranquillité publique", "Vitesse"), libelles);
        assertTrue(BackOffice.journal().contains("getFile refJustice"));
    }
}

/*
 * Drives the natinf choice screen under Robolectric. The first test starts with no reference base
 * and waits for the screen to start its follow-up. It then checks the base filled from the back
 * office and the category list, and shows an old base version being dropped. The second test picks
 * natinfs by category, search, favorite and history, then drags a category row. It checks that the
 * order survives a rebuild and a saved order that names a missing category.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static com.telroren.logipol.android.logipolve.Contexte.suivant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.draggableRecyclerView.RecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class ChoixInfActivityTest {

    @Test
    public void sansReferentielLaBaseEstRefaiteDepuisLeCntPuisLesCategoriesAffichees() throws Exception {
        Contexte.prepare();

        ChoixInfActivity vide = Robolectric.buildActivity(ChoixInfActivity.class).setup().get();
        Intent[] relance = new Intent[1];
        // The empty screen starts another activity; the test waits for that intent and rebuilds
        // the screen from it.
        attend(() -> (relance[0] = shadowOf(vide).getNextStartedActivity()) != null);
        ChoixInfActivity choix = Robolectric.buildActivity(ChoixInfActivity.class, relance[0]).setup().get();

        DataSource base = new DataSource(choix);
        base.open();
        // The rebuilt base holds 10 natinfs, with 21601 in the Alcoolémie category.
        assertEquals(10, base.getNbNatinfs());
        assertEquals("Alcoolémie", base.getNatinf(21601).getCategorie());
        RecyclerView categories = choix.findViewById(R.id.recycler_view_categories);
        // Rows appear only after layout, so the test waits for the first child before reading it.
        attend(() -> categories.getChildCount() > 0);
        assertEquals("Favoris", ((TextView) categories.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        RecyclerViewAdapter lignes = (RecyclerViewAdapter) categories.getAdapter();
        List<String> libelles = new ArrayList<>();
        for (int i = 0; i < lignes.getItemCount(); i++) libelles.add(lignes.getItem(i).getLibelle());
        // The adapter lists Favoris first, then the seven other categories in alphabetical order.
        assertEquals(List.of("Favoris", "Alcoolémie", "Arrêtés locaux", "Bruit", "Circulation", "Pollution", "Tranquillité publique", "Vitesse"), libelles);
        // The back-office journal must record the request for the referential file.
        assertTrue(BackOffice.journal().contains("getFile refJustice"));

        // Une mise à jour de l'application change la version de la base : elle est supprimée, à refaire depuis le CNT.
        SQLiteDatabase ancienne = SQLiteDatabase.openDatabase(choix.getDatabasePath("natinf.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ancienne.setVersion(23);
        ancienne.close();
        new DataSource(choix).open();
        assertFalse(Arrays.asList(choix.databaseList()).contains("natinf.db"));
    }

    @Test
    public void uneInfractionChoisieParCategorieRechercheFavorisEtHistoriqueLOrdreDesCategoriesGarde() throws Exception {
        Contexte.prepareSaisieSansCarte();
        ChoixInfActivity choix = Robolectric.buildActivity(ChoixInfActivity.class).setup().get();
        RecyclerView categories = choix.findViewById(R.id.recycler_view_categories);

        // Par catégorie : « Circulation » n'offre que ses natinfs ; en choisir une ouvre la constatation, validée.
        ligne(categories, "Circulation").performClick();
        ListView natinfs = suivant(RechercheNatinfActivity.class).findViewById(R.id.listview_natinf);
        // Circulation lists four rows, with code 10032 appearing twice.
        assertEquals(List.of(201, 10032, 10032, 20577), codes(natinfs));
        // Position 1 is the first of the two 10032 rows.
        natinfs.performItemClick(null, 1, 1);
        Contexte.constate(suivant(ConstatationInfActivity.class));
        assertEquals(10032, MoteurPve.getNatinf().getCodeNatinf());

        // Sans favori, « Favoris » le dit ; une recherche sans accents trouve l'éthylomètre, marqué favori.
        ligne(categories, "Favoris").performClick();
        // The empty-favorites message is awaited in the screen text rather than read at once.
        attend("« Aucune NatInf favorite »", () -> Contexte.textes(choix).contains("Aucune NatInf favorite"));
        choix.findViewById(R.id.btn_recherche_natinf).performClick();
        RechercheNatinfActivity recherche = suivant(RechercheNatinfActivity.class);
        ((SearchView) recherche.findViewById(R.id.searchview_natinf)).setQuery("Éthylomètre", false);
        natinfs = recherche.findViewById(R.id.listview_natinf);
        assertEquals(List.of(21601), codes(natinfs));
        // The row is built through the adapter's getView and its favorite button is clicked, which
        // marks 21601 as a favorite.
        natinfs.getAdapter().getView(0, null, natinfs).findViewById(R.id.btn_favoris).performClick();
        ligne(categories, "Favoris").performClick();
        natinfs = suivant(RechercheNatinfActivity.class).findViewById(R.id.listview_natinf);
        assertEquals(List.of(21601), codes(natinfs));
        natinfs.performItemClick(null, 0, 0);
        suivant(ConstatationInfActivity.class);
        assertEquals(21601, MoteurPve.getNatinf().getCodeNatinf());

        // « Alcoolémie » glissée par sa poignée sous « Arrêtés locaux ».
        glisse(categories, "Alcoolémie", "Arrêtés locaux");
        // After the drag, Alcoolémie and Arrêtés locaux have swapped places; the other categories
        // keep theirs.
        assertEquals(List.of("Favoris", "Arrêtés locaux", "Alcoolémie", "Bruit", "Circulation", "Pollution", "Tranquillité publique", "Vitesse"), libelles(choix));

        // À l'ouverture suivante, à l'horizontale : le même ordre, et l'historique redonne le code constaté,
        // partagé par deux natinfs entre lesquelles choisir.
        RuntimeEnvironment.setQualifiers("+land");
        ChoixInfActivity ensuite = Robolectric.buildActivity(ChoixInfActivity.class).setup().get();
        assertEquals(libelles(choix), libelles(ensuite));
        // The history spinner shows the last code constated, 10032.
        assertEquals("10032", ((Spinner) ensuite.findViewById(R.id.sp_dernieres_saisies)).getSelectedItem());
        ensuite.findViewById(R.id.btn_dernieres_saisies).performClick();
        natinfs = suivant(ChoixMultipleInfsActivity.class).findViewById(R.id.listview_natinf);
        // Because two natinfs share that code, the history button opens the multiple-choice screen
        // with both of them.
        assertEquals(List.of(10032, 10032), codes(natinfs));
        natinfs.performItemClick(null, 1, 1);
        suivant(ConstatationInfActivity.class);
        // The two codes are equal, so the label of row 1 tells which natinf was chosen.
        assertEquals(((Natinf) natinfs.getItemAtPosition(1)).getLibelleNatinf(), MoteurPve.getNatinf().getLibelleNatinf());

        // Une catégorie de l'ordre enregistré qui n'est plus dans la base : les autres gardent leur ordre.
        FileUtil.serializeJSON(new File(Constants.DIR_PVE, "ordreCategories.txt"),
                new JSONObject().put("Favoris", 0).put("Disparue", 1).put("Vitesse", 2).put("Bruit", 3));
        // The saved order names Disparue plus only Vitesse and Bruit, and the screen shows
        // Favoris, Vitesse, Bruit. The missing name is dropped and the gap it leaves is closed.
        assertEquals(List.of("Favoris", "Vitesse", "Bruit"), libelles(Robolectric.buildActivity(ChoixInfActivity.class).setup().get()));
    }

    /**
     * Reads the current row labels straight from the category adapter, in adapter order.
     */
    private static List<String> libelles(ChoixInfActivity choix) {
        RecyclerViewAdapter lignes = (RecyclerViewAdapter) ((RecyclerView) choix.findViewById(R.id.recycler_view_categories)).getAdapter();
        List<String> libelles = new ArrayList<>();
        for (int i = 0; i < lignes.getItemCount(); i++) libelles.add(lignes.getItem(i).getLibelle());
        return libelles;
    }

    /**
     * Collects the natinf code of each list item, in list order.
     */
    private static List<Integer> codes(ListView natinfs) {
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < natinfs.getCount(); i++) codes.add(((Natinf) natinfs.getItemAtPosition(i)).getCodeNatinf());
        return codes;
    }

    private static View ligne(RecyclerView categories, String libelle) {
        // A label absent from the list gives -1, and the holder lookup below then fails.
        int position = libelles((ChoixInfActivity) categories.getContext()).indexOf(libelle);
        categories.scrollToPosition(position);
        // Idling the main looper runs the layout that the scroll requested, so the holder for the
        // position exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return categories.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Le doigt posé sur la poignée de la ligne, amené sur la ligne cible, puis levé ; ItemTouchHelper fait le reste. */
    private static void glisse(RecyclerView categories, String libelle, String cible) {
        View ligne = ligne(categories, libelle);
        View poignee = ligne.findViewById(R.id.imageView);
        View arrivee = ligne(categories, cible);
        // The coordinates are in the RecyclerView's frame: the row's offset plus the handle's
        // offset inside the row, aimed at the handle's center.
        float x = ligne.getLeft() + poignee.getLeft() + poignee.getWidth() / 2f;
        float y = ligne.getTop() + poignee.getTop() + poignee.getHeight() / 2f;
        // The target point is one pixel below the middle of the target row.
        float yCible = arrivee.getTop() + arrivee.getHeight() / 2f + 1;
        long debut = SystemClock.uptimeMillis();
        touche(categories, debut, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves cover the distance in equal steps, and the looper idles 20 ms after each so
        // ItemTouchHelper can react. For example, a 120 px gap gives 12 px per step.
        for (int pas = 1; pas <= 10; pas++) {
            touche(categories, debut, MotionEvent.ACTION_MOVE, x, y + (yCible - y) * pas / 10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        touche(categories, debut, MotionEvent.ACTION_UP, x, yCible);
        // One idle second lets the drop settle before the order is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void touche(RecyclerView vue, long debut, int action, float x, float y) {
        // Every event keeps the same down time, debut, so the down, move and up events read as one
        // gesture; each event is recycled after dispatch.
        MotionEvent evenement = MotionEvent.obtain(debut, SystemClock.uptimeMillis(), action, x, y, 0);
        vue.dispatchTouchEvent(evenement);
        evenement.recycle();
    }
}

/*
 * Walks the local-order step of a ticket. After natinf 4011 is validated, the list screen shows
 * the orders for the street and filters them by the search text. A picked or hand-entered order is
 * stored in BlockData before the vehicle screen opens.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.suivant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArreteLocalActivityTest {

    @Test
    public void larreteLocalChoisiDansLaListeDeLaRueOuSaisi() throws Exception {
        Contexte.prepareSaisieSansCarte();

        // Natinf 4011, constatée Rue de l'Eglise : seul l'arrêté de cette rue est proposé ; la recherche filtre sans accents.
        Contexte.constate(Contexte.choisitNatinf(4011));
        ArreteLocalActivity arretes = suivant(ArreteLocalActivity.class);
        ListView liste = arretes.findViewById(R.id.listview_arretes);
        // The counter reads "1 arrêtés" for a single order.
        assertEquals("1 arrêtés", ((TextView) arretes.findViewById(R.id.tv_nb_arretes)).getText().toString());
        ((SearchView) arretes.findViewById(R.id.sv_arretes)).setQuery("poids lourds", false);
        assertEquals(0, liste.getCount());
        ((SearchView) arretes.findViewById(R.id.sv_arretes)).setQuery("ÉGLISE", false);
        assertEquals(1, liste.getCount());
        // Clicking row 0 picks that order and moves on to VehiculeActivity.
        liste.performItemClick(null, 0, 0);
        suivant(VehiculeActivity.class);
        assertEquals("AM-2020-014 Municipal", BlockData.arreteInf.getRef() + " " + BlockData.arreteInf.getType());

        // Saisi à la main : sans référence il reste à l'écran, puis préfectoral AP-2024-031 du 15/03/2024.
        Contexte.constate(Contexte.choisitNatinf(4011));
        arretes = suivant(ArreteLocalActivity.class);
        EditText reference = arretes.findViewById(R.id.txt_reference_arrete);
        ((EditText) arretes.findViewById(R.id.txt_date_debut_arrete)).setText("15032024");
        arretes.findViewById(R.id.btn_valider_arrete).performClick();
        // Validating with an empty reference puts the error on the reference field.
        assertEquals("Veuillez renseigner la référence de l'arrêté", reference.getError().toString());
        // While the error is shown, no activity has been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        reference.setText("AP-2024-031");
        ((Spinner) arretes.findViewById(R.id.sp_type_arrete)).setSelection(1);
        arretes.findViewById(R.id.btn_valider_arrete).performClick();
        suivant(VehiculeActivity.class);
        // The flag is set once the hand-entered order is accepted.
        assertTrue(BlockData.arrete);
        assertEquals("AP-2024-031 Préfectoral 15/03/2024", BlockData.arreteInf.getRef() + " " + BlockData.arreteInf.getType()
                + " " + Constants.DATE_FORMAT.format(BlockData.arreteInf.getDateDebut()));
    }
}

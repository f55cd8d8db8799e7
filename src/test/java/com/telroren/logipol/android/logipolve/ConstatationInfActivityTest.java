package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.objets.Ville;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstatationInfActivityTest {

    @Test
    public void laPositionGpsChoisitLaCommuneEtLaRue() throws Exception {
        Contexte.prepareSaisie();
        Contexte.positionGps(49.4836, 1.6882);

        // La natinf 201 choisie dans la recherche, qui lance la saisie par MoteurPve.
        RechercheNatinfActivity recherche = Robolectric.buildActivity(RechercheNatinfActivity.class).setup().get();
        ListView natinfs = recherche.findViewById(R.id.listview_natinf);
        for (int i = 0; i < natinfs.getCount(); i++) {
            if (((Natinf) natinfs.getItemAtPosition(i)).getCodeNatinf() == 201) natinfs.performItemClick(null, i, i);
        }
        ConstatationInfActivity constatation = Robolectric.buildActivity(ConstatationInfActivity.class,
                shadowOf(recherche).getNextStartedActivity()).setup().get();
        Spinner villes = constatation.findViewById(R.id.spinnerVilles);
        TextView rue = constatation.findViewById(R.id.autoCompleteTextViewRues);
        TextView numero = constatation.findViewById(R.id.txt_nb_rue);

        // À l'ouverture : 12 Rue de l'Église, Ernemont-la-villette.
        attend(() -> numero.getText().toString().equals("12"));
        assertEquals("Ernemont-la-villette", ((Ville) villes.getSelectedItem()).getLibelle());
        assertEquals("Rue de l'Eglise", rue.getText().toString());

        // Le bouton GPS, ailleurs : 8 Place Nationale, Gournay-en-Bray.
        Contexte.positionGps(49.4825, 1.7250);
        constatation.findViewById(R.id.btn_gps).performClick();
        attend(() -> numero.getText().toString().equals("8"));
        assertEquals("Gournay-en-Bray", ((Ville) villes.getSelectedItem()).getLibelle());
        assertEquals("Place Nationale", rue.getText().toString());
    }
}

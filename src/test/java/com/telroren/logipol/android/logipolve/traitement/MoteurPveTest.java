package com.telroren.logipol.android.logipolve.traitement;

import static com.telroren.logipol.android.logipolve.Contexte.constate;
import static com.telroren.logipol.android.logipolve.Contexte.choisitNatinf;
import static com.telroren.logipol.android.logipolve.Contexte.jusquAuVehicule;
import static com.telroren.logipol.android.logipolve.Contexte.lance;
import static com.telroren.logipol.android.logipolve.Contexte.valideVehicule;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.ArreteLocalActivity;
import com.telroren.logipol.android.logipolve.BlockData;
import com.telroren.logipol.android.logipolve.ConstatationInfActivity;
import com.telroren.logipol.android.logipolve.Contexte;
import com.telroren.logipol.android.logipolve.IdentitePersonneActivity;
import com.telroren.logipol.android.logipolve.ImputationActivity;
import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.VehiculeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Le parcours que MoteurPve tire des drapeaux de la natinf et de BlockData, un cas par branche. */
@RunWith(RobolectricTestRunner.class)
public class MoteurPveTest {

    @Test
    public void lesBranchesDuParcours() throws Exception {
        Contexte.prepareSaisieSansCarte();

        // Arrêté local requis par la natinf (4011), ou demandé par l'agent (201) : l'écran de l'arrêté, puis le véhicule.
        constate(choisitNatinf(4011));
        lance(ArreteLocalActivity.class);
        ConstatationInfActivity constatation = choisitNatinf(201);
        ((CheckBox) constatation.findViewById(R.id.checkbox_arrete)).setChecked(true);
        constate(constatation);
        ListView arretes = Contexte.suivant(ArreteLocalActivity.class).findViewById(R.id.listview_arretes);
        arretes.performItemClick(null, 0, 0);
        lance(VehiculeActivity.class);

        // Sans véhicule (25061) : directement l'identité du contrevenant.
        constate(choisitNatinf(25061));
        lance(IdentitePersonneActivity.class);

        // Véhicule requis : contrevenant intercepté (10032) → identité ; contrevenant absent (201) → imputation.
        valideVehicule(jusquAuVehicule(10032), "EF-456-GH");
        lance(IdentitePersonneActivity.class);
        valideVehicule(jusquAuVehicule(201), "EF-456-GH");
        lance(ImputationActivity.class);
        // Reprise d'une saisie dont l'imputation est faite, sans choix possible : l'écran suivant une seule fois.
        BlockData.bRepriseSaisie = true;
        Contexte.ouvre(ImputationActivity.class);
        BlockData.bRepriseSaisie = false;
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Relevé de bruit non demandé (6126) : pas d'écran de relevé.
        VehiculeActivity vehicule = jusquAuVehicule(6126);
        ((CheckBox) vehicule.findViewById(R.id.checkbox_bruit)).setChecked(false);
        valideVehicule(vehicule, "EF-456-GH");
        lance(ImputationActivity.class);

        // Sans agent connecté (le système de la carte démarré, personne dessus) : la carte est demandée, aucun écran
        // n'est ouvert.
        constatation = choisitNatinf(201);
        Contexte.demarre();
        constate(constatation);
        AlertDialog demandeCarte = Contexte.dialogue("Veuillez présenter votre carte");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        demandeCarte.dismiss(); // la carte (singleton) ne doit pas la croire encore affichée au test suivant
    }
}

/*
 * Robolectric test that drives one infraction entry from the category list through to the agent's
 * signature, with automatic sending switched on. It then checks the transfer screen that gets
 * started and the encrypted file that screen is given. Each Contexte click or suivant call returns
 * the next screen, so the steps must follow screen order. Constants.TRANSFERT_AUTO is static
 * shared state that the test sets and the @After method resets.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static com.telroren.logipol.android.logipolve.Contexte.saisit;
import static com.telroren.logipol.android.logipolve.Contexte.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.logipolve.objets.Natinf;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaisieCompleteTest {

    /**
     * Runs after each test, including failed ones, so the static automatic-send flag set during
     * the test does not carry over to other tests that read it.
     */
    @After
    public void envoiManuel() {
        Constants.TRANSFERT_AUTO = false;
    }

    @Test
    public void uneInfractionDuChoixDeLaNatinfAuMifSigneEtChiffre() throws Exception {
        Contexte.demarre();
        Contexte.connecteAgent();
        Contexte.saisie();
        Contexte.configurationCnt();
        // Set before the recording click, so the end of the flow starts TransfertAutoActivity
        // instead of the new-entry screen.
        Constants.TRANSFERT_AUTO = true;

        // Catégorie « Circulation », natinf 201 : sens interdit, contrevenant absent.
        ChoixInfActivity choix = Contexte.ouvre(ChoixInfActivity.class);
        RecyclerView categories = choix.findViewById(R.id.recycler_view_categories);
        // The category list fills asynchronously, so the test waits for more than four children.
        // That makes getChildAt(4), the fifth category, exist before it is clicked.
        attend(() -> categories.getChildCount() > 4);
        categories.getChildAt(4).performClick();
        RechercheNatinfActivity recherche = Contexte.suivant(RechercheNatinfActivity.class);
        ListView natinfs = recherche.findViewById(R.id.listview_natinf);
        // Checks every row and clicks the one whose natinf code is 201. If no row matches, nothing
        // is clicked.
        for (int i = 0; i < natinfs.getCount(); i++) {
            if (((Natinf) natinfs.getItemAtPosition(i)).getCodeNatinf() == 201) natinfs.performItemClick(null, i, i);
        }
        ConstatationInfActivity constatation = Contexte.suivant(ConstatationInfActivity.class);
        // Waits until the street number is filled in with "12", so the vehicle screen is opened
        // only after the constatation screen has loaded its address.
        attend(() -> texte(constatation, R.id.txt_nb_rue).equals("12"));
        VehiculeActivity vehicule = Contexte.clic(constatation, R.id.btn_type_vehicule, VehiculeActivity.class);
        saisit(vehicule, R.id.txt_immat_vehicule, "AB-123-CD");
        saisit(vehicule, R.id.AutoCompleteTextViewMarques, "Renault");
        Contexte.clic(vehicule, R.id.btn_identite, ImputationActivity.class);
        // The screen after imputation is taken as ComplementsActivity, and its payment button
        // leads to the summary.
        RecapitulatifActivity recap = Contexte.clic(Contexte.suivant(ComplementsActivity.class), R.id.btn_paiement, RecapitulatifActivity.class);
        // With no offender present, the offender-signature button of the summary goes straight to
        // the agent signature screen.
        SignatureAgentActivity agent = Contexte.clic(recap, R.id.btn_signature_contrevenant, SignatureAgentActivity.class);
        Contexte.signe(agent, R.id.layout_signature);
        agent.findViewById(R.id.btn_enregistrement).performClick();

        // Le MIF signé et chiffré, passé à l'envoi automatique.
        attend(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent envoi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransfertAutoActivity.class.getName(), envoi.getComponent().getClassName());
        // The file in DIR_MIFS is named by the nomMif extra plus ".P7M".
        File p7m = new File(Constants.DIR_MIFS, envoi.getStringExtra("nomMif") + ".P7M");
        MimeMultipart parties = Contexte.partiesDuMif(p7m);
        assertEquals(2, parties.getCount());
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Part 0 holds the XML. It is read as ISO-8859-1 bytes before the natinf and plate
        // elements are searched.
        parties.getBodyPart(0).getDataHandler().writeTo(xml);
        assertTrue(xml.toString("ISO-8859-1").contains("<CodeNatInf>201</CodeNatInf>"));
        assertTrue(xml.toString("ISO-8859-1").contains("<Immatriculation>AB-123-CD</Immatriculation>"));
    }
}

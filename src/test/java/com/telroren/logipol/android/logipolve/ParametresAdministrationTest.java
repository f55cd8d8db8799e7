/*
 * Robolectric tests for the administration screen reached from ParametresActivity. The first test
 * taps the agent line six times to open a PIN dialog. A rejected PIN leaves an error and starts
 * nothing, while the accepted one starts ParametresAdministration, whose transfer button then
 * starts TransfertActivity. The second test generates a one-MIF test batch with a connected agent
 * and a CNT configuration. It then reads back the JSON and P7M files written under the Constants
 * directories and checks the signature and the signed content.
 */
package com.telroren.logipol.android.logipolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.carte.CarteLogicielle;

/**
 * The Robolectric runner lets ShadowDialog and shadowOf observe shown dialogs and started intents
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ParametresAdministrationTest {

    @Before
    public void setUp() throws Exception {
        Contexte.prepareSaisie();
        Contexte.demarre();
        // Constants.CODE_CLIENT is static and outlives a test, so it is put back to the context's
        // client code before each one.
        Constants.CODE_CLIENT = Contexte.CODE_CLIENT;
    }

    @Test
    public void leCodeDAdministrationOuvreLAdministrationQuiOuvreLeTransfert() {
        ParametresActivity parametres = Robolectric.buildActivity(ParametresActivity.class).setup().get();
        // setUp connects no agent, so the agent line shows "Carte absente".
        TextView carteAbsente = parametres.findViewById(R.id.txt_nom_agent);
        assertEquals("Carte absente", carteAbsente.getText().toString());
        // Counting the shown dialogs first lets the check after five taps prove that none of those
        // taps opened a dialog, whatever was shown before.
        int dialogues = ShadowDialog.getShownDialogs().size();
        // Five taps stay below the threshold; the sixth tap below is the one that opens the code
        // dialog.
        for (int i = 0; i < 5; i++) {
            carteAbsente.performClick();
        }
        assertEquals(dialogues, ShadowDialog.getShownDialogs().size());
        carteAbsente.performClick();
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();

        // "1234" is refused: the error is set on the dialog's first field and no activity is
        // started.
        Contexte.valide(code, "1234");
        assertEquals("Code PIN incorrect", Contexte.champ(code, 0).getError().toString());
        assertNull(shadowOf(parametres).getNextStartedActivity());
        // The accepted code makes ParametresActivity start an intent, and the administration
        // screen is built from that same intent.
        Contexte.valide(code, "2019");
        ParametresAdministration administration = Robolectric.buildActivity(ParametresAdministration.class,
                shadowOf(parametres).getNextStartedActivity()).setup().get();

        administration.findViewById(R.id.btn_transfert_mifs).performClick();
        assertEquals(TransfertActivity.class.getName(), shadowOf(administration).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leLotDeTestEcritDesMifsSignesParLaCartePourLeCnt() throws Exception {
        Contexte.connecteAgent();
        Contexte.configurationCnt();

        // The helper text reads "Valider sans nombre le demande": the count dialog is validated
        // empty to check its error, then the dialog is dismissed before the batch is generated.
        ParametresAdministration administration = Robolectric.buildActivity(ParametresAdministration.class).setup().get();
        // Valider sans nombre le demande
        administration.findViewById(R.id.btn_genere_mifs).performClick();
        AlertDialog nombre = (AlertDialog) ShadowDialog.getLatestDialog();
        Contexte.valide(nombre, "");
        assertEquals("Veuillez renseigner le nombre de mifs", Contexte.champ(nombre, 0).getError().toString());
        nombre.dismiss();
        Contexte.lotDeTest(administration, 1);

        // One MIF was generated, so the first JSON file names it. Stripping "_00.json" gives the
        // identifier, for example "X_00.json" gives "X", which then locates "X_00.P7M".
        String mif = new File(Constants.DIR_JSON).list()[0].replace("_00.json", "");
        assertEquals(201, FileUtil.deserializeJSON(new File(Constants.DIR_JSON, mif + "_00.json")).getJSONObject("mifJson").getInt("natinf"));
        SMIMESigned signe = Contexte.ouvreP7m(new File(Constants.DIR_MIFS, mif + "_00.P7M"));
        // The first signer must verify against the software card's signing certificate.
        assertTrue(signe.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(CarteLogicielle.get().certificatSignature)));
        ByteArrayOutputStream contenu = new ByteArrayOutputStream();
        signe.getContent().writeTo(contenu);
        // The content is decoded as ISO-8859-1 so that the accented fixed text can match; it must
        // also cite the MIF's _INIT.XML name.
        assertTrue(contenu.toString("ISO-8859-1").contains(mif + "_INIT.XML"));
        assertTrue(contenu.toString("ISO-8859-1").contains("Ceci est un mif généré automatiquement"));
    }
}

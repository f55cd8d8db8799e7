/*
 * Robolectric tests for the screen that lists MIFs waiting to be transferred, which is reached
 * through the card-connection screen. Before each test, Contexte.lotDeTest produces one MIF, and
 * its base name is kept in mif so the tests can build the _00.json and _00.P7M paths. The helper
 * liste() presents a card and enters the PIN to get the list's intent. The helper choisit() taps
 * the first row and then a dialog option, and returns the screen started next. One test checks
 * what a row shows and where its two options lead. The other checks that a saisine proposal is
 * signed and packed together with the original MIF in a single P7M.
 */
package com.telroren.logipol.android.logipolve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.carteUtil.ConnexionCarteActivity;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.carte.CarteLogicielle;

@RunWith(RobolectricTestRunner.class)
public class ListeInfsActivityTest {

    /** Nom du MIF du lot de test, sans "_00.json". */
    private String mif;

    @Before
    public void unMifSigneAttend() throws Exception {
        // The NFC feature is declared before any screen is built, so that
        // NfcAdapter.getDefaultAdapter returns an adapter both here and in liste().
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The shared environment is set up before the batch is produced from the administration
        // screen.
        Contexte.demarre();
        Contexte.connecteAgent();
        Contexte.prepareSaisie();
        Contexte.configurationCnt();
        Contexte.lotDeTest(Robolectric.buildActivity(ParametresAdministration.class).setup().get(), 1);
        // Only one MIF exists, so the order of File.list() does not matter here; a file named
        // X_00.json gives X.
        mif = new File(Constants.DIR_JSON).list()[0].replace("_00.json", "");
        // The adapter is switched on so that the card screen can receive the tag that liste()
        // dispatches.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** Le menu ouvre la liste par l'écran de la carte (extra versListeInf) : carte approchée, bon code. */
    private static ListeInfsActivity liste() {
        // The versListeInf extra makes the card screen go on to the list once the PIN is accepted,
        // not to another screen.
        ConnexionCarteActivity carte = Robolectric.buildActivity(ConnexionCarteActivity.class,
                new Intent().putExtra("versListeInf", true)).setup().get();
        // This is a mock tag that offers the ISO-DEP technology, which stands for the card being
        // brought close to the device.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        shadowOf(NfcAdapter.getDefaultAdapter(carte)).dispatchTagDiscovered(tag);
        EditText code = carte.findViewById(R.id.txt_code_carte);
        code.setText(Contexte.PIN);
        // The DONE editor action submits the PIN that was just typed, the same way the keyboard
        // key would.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The list is built from the intent the card screen started after the PIN was accepted.
        return Robolectric.buildActivity(ListeInfsActivity.class, shadowOf(carte).getNextStartedActivity()).setup().get();
    }

    /** Touche la ligne puis l'option du dialogue ; rend l'écran démarré ensuite. */
    private static Intent choisit(ListeInfsActivity liste, int option) {
        ListView lignes = liste.findViewById(R.id.liste_infs);
        // getView supplies a real row view so the click handler gets the same arguments a touch
        // would give.
        lignes.performItemClick(lignes.getAdapter().getView(0, null, lignes), 0, 0);
        // Option 0 opens the constat and option 1 opens the saisine, as the test below relies on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // getNextStartedActivity consumes the intent, so each call to choisit() returns only the
        // screen started by its own click.
        return shadowOf(liste).getNextStartedActivity();
    }

    @Test
    public void lesMifsEnAttenteSontListesPuisRepris() throws Exception {
        ListeInfsActivity liste = liste();

        assertEquals("1 élément en attente de transfert", ((TextView) liste.findViewById(R.id.txt_nb_infs)).getText().toString());
        View ligne = ((ListView) liste.findViewById(R.id.liste_infs)).getAdapter().getView(0, null, null);
        String horodate = FileUtil.deserializeJSON(new File(Constants.DIR_JSON, mif + "_00.json")).getJSONObject("mifJson").getString("horodate");
        assertEquals(horodate, ((TextView) ligne.findViewById(R.id.nom_item)).getText().toString());
        // The description starts with the natinf code, here 201, followed by " - ".
        assertTrue(((TextView) ligne.findViewById(R.id.description_item)).getText().toString().startsWith("201 - "));
        // The info line joins plate, category, make and model with " - ".
        assertEquals("AA-111-AA - VP - Ferrari - 458", ((TextView) ligne.findViewById(R.id.infos_item)).getText().toString());

        assertEquals(ConstatationInfActivity.class.getName(), choisit(liste, 0).getComponent().getClassName());
        // Taking the constat option also loads natinf 201 into MoteurPve.
        assertEquals(201, MoteurPve.getNatinf().getCodeNatinf());

        Intent saisine = choisit(liste, 1);
        assertEquals(SaisineActivity.class.getName(), saisine.getComponent().getClassName());
        // The NOM_MIF extra carries the full JSON file name, suffix included.
        assertEquals(mif + "_00.json", saisine.getStringExtra("NOM_MIF"));

        // Un MIF dont l'horodate n'a pas la forme attendue est listé tel quel
        FileUtil.serializeJSON(new File(Constants.DIR_JSON, "autre_00.json"), new JSONObject().put("mifJson",
                new JSONObject().put("horodate", "12/05/2024").put("natinf", "201").put("qualification", "Stationnement")));
        // A fresh pass through liste() reads the directory again, so the second file is picked up.
        ListView lignes = liste().findViewById(R.id.liste_infs);
        assertEquals(2, lignes.getCount());
        List<String> horodates = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            horodates.add(((TextView) lignes.getAdapter().getView(i, null, null).findViewById(R.id.nom_item)).getText().toString());
        }
        // contains is used because the test does not fix the order of the two rows.
        assertTrue(horodates.contains("12/05/2024"));
    }

    @Test
    public void laSaisineEstSigneeEtEnveloppeeAvecLeMifDansLeMemeP7m() throws Exception {
        File p7m = new File(Constants.DIR_MIFS, mif + "_00.P7M");
        // The original bytes are read before the saisine rewrites the P7M, so they can be compared
        // with its first embedded part.
        byte[] mifInitial = Files.readAllBytes(p7m.toPath());
        // La carte retirée au moment où l'agent valide : l'attente se ferme et l'erreur est dite ; la carte revenue, la saisine part.
        CarteLogicielle.get().retire();
        // The test waits until the card reads as invalid, so the saisine is validated with no card
        // present.
        Contexte.attend("carte retirée", () -> Constants.CARTE.getSerialNumber().equals("Carte invalide"));
        // The flag is forced so the saisine screen opens as if the agent were still connected.
        Constants.AGENT_CONNECTE = true;
        SaisineActivity sansCarte = Robolectric.buildActivity(SaisineActivity.class, choisit(liste(), 1)).setup().get();
        ((EditText) sansCarte.findViewById(R.id.txt_description_saisine)).setText("Plaque mal relevée");
        sansCarte.findViewById(R.id.btn_valider_saisine).performClick();
        Contexte.attend("erreur dite", () -> Contexte.textes(sansCarte).contains("Une erreur s'est produite"));
        // The progress spinner must be closed after the error, not left showing.
        assertFalse(SaisineActivity.progressSpinner.isShowing());
        Contexte.connecteAgent();

        SaisineActivity saisine = Robolectric.buildActivity(SaisineActivity.class, choisit(liste(), 1)).setup().get();
        ((Spinner) saisine.findViewById(R.id.sp_motifs_saisine)).setSelection(1);
        ((EditText) saisine.findViewById(R.id.txt_description_saisine)).setText("Plaque mal relevée, cœur du problème");
        saisine.findViewById(R.id.btn_valider_saisine).performClick();

        // Saving runs asynchronously, so the test polls; peek does not consume the intent, which
        // leaves it for the next line.
        Contexte.attend("retour à la liste", () -> shadowOf(saisine).peekNextStartedActivity() != null);
        Intent liste = shadowOf(saisine).getNextStartedActivity();
        assertEquals(ListeInfsActivity.class.getName(), liste.getComponent().getClassName());
        assertTrue(liste.getBooleanExtra("saisineEnregistre", false));
        assertEquals("Proposition de saisine enregistrée", ShadowToast.getTextOfLatestToast());
        // The MIF's JSON is marked with saisine=true.
        assertTrue(FileUtil.deserializeJSON(new File(Constants.DIR_JSON, mif + "_00.json")).getJSONObject("mifJson").getBoolean("saisine"));

        SMIMESigned signe = Contexte.ouvreP7m(p7m);
        // The first signer is checked against the signature certificate of the software card.
        assertTrue(signe.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(CarteLogicielle.get().certificatSignature)));
        // The signed content is a two-part multipart: the untouched original MIF renamed
        // _INIT.P7M, then the _COMPL.XML.
        MimeMultipart parties = (MimeMultipart) signe.getContent().getContent();
        assertEquals(mif + "_INIT.P7M", parties.getBodyPart(0).getFileName());
        assertArrayEquals(mifInitial, lit(parties.getBodyPart(0).getInputStream()));
        assertEquals(mif + "_COMPL.XML", parties.getBodyPart(1).getFileName());
        // The XML is decoded as ISO-8859-1 so that the accented characters compare correctly.
        String xml = new String(lit(parties.getBodyPart(1).getInputStream()), "ISO-8859-1");
        assertTrue(xml, xml.contains("<MIFVAOInfoComplementaire>"));
        assertTrue(xml, xml.contains("<ReferenceMIF>" + mif + "_INIT.P7M</ReferenceMIF>"));
        // Spinner position 1 is written as motif code 01.
        assertTrue(xml, xml.contains("<MotifSaisine>01</MotifSaisine>"));
        // ISO-8859-1 has no œ, so the ligature typed as "cœur" is expected back as "coeur".
        assertTrue(xml, xml.contains("<CommentaireSaisine>Plaque mal relevée, coeur du problème</CommentaireSaisine>"));
    }

    /**
     * Reads the whole stream into memory; InputStream.transferTo needs Java 9 or later.
     */
    private static byte[] lit(InputStream in) throws Exception {
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        in.transferTo(octets);
        return octets.toByteArray();
    }
}

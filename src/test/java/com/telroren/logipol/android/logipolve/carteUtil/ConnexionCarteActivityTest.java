/*
 * Robolectric tests of the NFC PIN screen. Each test starts the screen with a boolean extra that
 * names the destination, then sends it a mock ISO-DEP tag. A correct PIN, entered through the
 * keyboard's Done action or the Valider button, starts the matching screen and writes the card's
 * certificates to DIR_DATA. Wrong PINs count down until the card is blocked. The setup declares
 * the NFC feature before start-up and enables the adapter after it.
 */
package com.telroren.logipol.android.logipolve.carteUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.ChoixInfActivity;
import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.Contexte;
import com.telroren.logipol.android.logipolve.ListeInfsActivity;
import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.TransfertActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.carte.CarteLogicielle;

@RunWith(RobolectricTestRunner.class)
public class ConnexionCarteActivityTest {

    @Before
    public void nfcActif() {
        // The NFC feature must be declared before start-up; the adapter is enabled afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Contexte.demarre();
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** The screen started with its extra, and the card tapped. */
    private ConnexionCarteActivity carteApprochee(String extra) {
        // The true value stored under the given key chooses which screen follows a correct PIN.
        ConnexionCarteActivity ecran = Robolectric.buildActivity(ConnexionCarteActivity.class,
                new Intent().putExtra(extra, true)).setup().get();
        // A mock tag with the ISO-DEP technology and an empty extras bundle, sent to the screen's
        // adapter as a discovered tag.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        shadowOf(NfcAdapter.getDefaultAdapter(ecran)).dispatchTagDiscovered(tag);
        return ecran;
    }

    private String saisit(ConnexionCarteActivity ecran, String code) {
        EditText champ = ecran.findViewById(R.id.txt_code_carte);
        champ.setText(code);
        // The Done action submits the code as the keyboard would. The method returns the info line
        // shown afterwards.
        champ.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return ((TextView) ecran.findViewById(R.id.txt_view_info)).getText().toString();
    }

    @Test
    public void leBonCodeMeneALEcranDemande() throws Exception {
        // Parallel arrays: each extra at index i must lead to the screen class at the same index.
        String[] extras = {"versChoixInf", "versListeInf", "versTransfert"};
        Class<?>[] ecrans = {ChoixInfActivity.class, ListeInfsActivity.class, TransfertActivity.class};
        for (int i = 0; i < extras.length; i++) {
            ConnexionCarteActivity ecran = carteApprochee(extras[i]);
            assertEquals("Code correct", saisit(ecran, Contexte.PIN));
            assertEquals(ecrans[i].getName(), shadowOf(ecran).getNextStartedActivity().getComponent().getClassName());
        }
        // le bouton Valider mène aux infractions enregistrées comme la touche du clavier
        File certificat1 = new File(Constants.DIR_DATA + "/certif_1.der");
        ConnexionCarteActivity ecran = valideParLeBouton("versListeInf");
        assertEquals(ListeInfsActivity.class.getName(), shadowOf(ecran).getNextStartedActivity().getComponent().getClassName());
        // The button path writes the card's authentication certificate to certif_1.der.
        assertArrayEquals(CarteLogicielle.get().certificatAuthentification.getEncoded(), Files.readAllBytes(certificat1.toPath()));

        // et lit les certificats comme elle : le premier pour le choix de la natinf, les deux pour l'enregistrement
        certificat1.delete();
        valideParLeBouton("versChoixInf");
        assertArrayEquals(CarteLogicielle.get().certificatAuthentification.getEncoded(), Files.readAllBytes(certificat1.toPath()));
        certificat1.delete();
        // The recording extra starts no screen: the PIN screen finishes itself. It also writes the
        // signature certificate to certif_2.der.
        assertTrue(valideParLeBouton("versEnregistrement").isFinishing());
        assertArrayEquals(CarteLogicielle.get().certificatAuthentification.getEncoded(), Files.readAllBytes(certificat1.toPath()));
        assertArrayEquals(CarteLogicielle.get().certificatSignature.getEncoded(),
                Files.readAllBytes(new File(Constants.DIR_DATA + "/certif_2.der").toPath()));
    }

    private ConnexionCarteActivity valideParLeBouton(String extra) {
        ConnexionCarteActivity ecran = carteApprochee(extra);
        ((EditText) ecran.findViewById(R.id.txt_code_carte)).setText(Contexte.PIN);
        ecran.findViewById(R.id.btn_valider_code).performClick();
        return ecran;
    }

    @Test
    public void codesFauxPuisCarteBloquee() {
        ConnexionCarteActivity ecran = carteApprochee("versListeInf");
        // Three wrong codes block the card, so even the correct PIN then gets "Carte à puce
        // bloquée".
        assertEquals("Code incorrect, 2 essais restants", saisit(ecran, "0000"));
        saisit(ecran, "0000");
        saisit(ecran, "0000");
        assertEquals("Carte à puce bloquée", saisit(ecran, Contexte.PIN));
    }
}

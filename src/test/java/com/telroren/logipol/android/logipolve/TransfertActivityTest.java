/*
 * Robolectric tests of the manual transfer screen. Contexte queues MIF, JSON and photo files in
 * the data folders, and the screen sends them to the stub BackOffice. The stub records each call
 * in order in a journal that keeps earlier calls, so the tests read it from a saved offset or from
 * its last entry. A transfer counts as finished once the return-to-home button is visible.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class TransfertActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state Contexte.prepare sets up.
        Contexte.prepare();
    }

    /** Ouvre le transfert comme le bouton des paramètres d'administration et attend sa fin. */
    private TransfertActivity transfere() throws Exception {
        // Opens the administration screen and clicks its transfer button. TransfertActivity is
        // then built from the exact intent that click started, so its extras match real use.
        ParametresAdministration administration = Robolectric.buildActivity(ParametresAdministration.class).setup().get();
        administration.findViewById(R.id.btn_transfert_mifs).performClick();
        TransfertActivity transfert = Robolectric.buildActivity(TransfertActivity.class,
                shadowOf(administration).getNextStartedActivity()).setup().get();
        // The return button becomes visible only at the end, whether the transfer succeeded or
        // not.
        attend(() -> transfert.findViewById(R.id.btn_retour_accueil).getVisibility() == View.VISIBLE);
        return transfert;
    }

    private static String texte(TransfertActivity transfert) {
        // Reads the progress text at the moment of the call; later updates are not seen.
        return ((TextView) transfert.findViewById(R.id.txt_progression_transfert)).getText().toString();
    }

    @Test
    public void envoieLesMifsPuisLesPhotosEtEffaceCeQuiEstAccepte() throws Exception {
        String a = Contexte.mifEnAttente();
        String b = Contexte.mifEnAttente();
        // Each MIF gets one photo. The second name is not kept because the journal expects the
        // same photo name twice.
        String photo = Contexte.photoEnAttente(a);
        Contexte.photoEnAttente(b);
        // Journal size before the transfer, so only this run's calls are checked.
        int debut = BackOffice.journal().size();

        TransfertActivity transfert = transfere();

        assertTrue(texte(transfert), texte(transfert).contains("Transfert des photos réussi"));
        // la fin de transmission part sans attendre sa réponse
        attend(() -> BackOffice.journal().size() >= debut + 6);
        List<String> appels = BackOffice.journal().subList(debut, BackOffice.journal().size());
        assertEquals("initTerminal " + Contexte.CODE_CLIENT, appels.get(0));
        // The two MIF uploads are compared as a set because their order is not fixed. The photos
        // and the end call that follow are compared in order.
        assertEquals(new HashSet<>(Arrays.asList("putMIF " + a + ".P7M", "putMIF " + b + ".P7M")), new HashSet<>(appels.subList(1, 3)));
        assertEquals(Arrays.asList("putPhoto " + photo, "putPhoto " + photo, "finTransmition"), appels.subList(3, 6));
        // The stub keeps the uploaded bytes, which must equal the queued content "P7M de " plus
        // the name in UTF-8.
        assertArrayEquals(("P7M de " + a).getBytes("UTF-8"), BackOffice.mif(a + ".P7M"));
        assertEquals(b, BackOffice.detailMif(b + ".P7M").getJSONObject("pve").getJSONObject("detail").getString("idMif"));
        assertEquals(a, BackOffice.photo(a, photo).getString("mif"));
        assertEquals(b, BackOffice.photo(b, photo).getString("mif"));
        // Once everything is accepted, all three folders end up empty.
        for (String dossier : new String[]{Constants.DIR_JSON, Constants.DIR_MIFS, Constants.DIR_PHOTOS}) {
            assertEquals(dossier, 0, new File(dossier).listFiles().length);
        }
    }

    @Test
    public void desPhotosIllisiblesNArretentPasLeTransfert() throws Exception {
        Contexte.mifEnAttente();
        // Two photo records whose content is only "{", which is not valid JSON.
        for (int i = 0; i < 2; i++) Files.writeString(new File(Constants.DIR_PHOTOS, "illisible_" + i + ".json").toPath(), "{");

        TransfertActivity transfert = transfere();

        assertTrue(texte(transfert), texte(transfert).contains("Transfert des photos réussi"));
        // Despite the unreadable records, the run reaches its end call, which is the last journal
        // entry.
        attend(() -> BackOffice.journal().get(BackOffice.journal().size() - 1).equals("finTransmition"));
    }

    @Test
    public void unMifQueLeCntADejaEstTenuPourEnvoye() throws Exception {
        String nom = Contexte.mifEnAttente();
        transfere();
        // The same name is queued again after the first transfer has sent it, so the server
        // already holds it.
        Contexte.mifEnAttente(nom);

        TransfertActivity transfert = transfere();

        assertFalse(texte(transfert), texte(transfert).contains("erreur"));
        // The repeat counts as sent: there is no "erreur" in the progress text and no files are
        // left. The journal shows a second upload of the same name after the first.
        assertEquals(0, new File(Constants.DIR_MIFS).listFiles().length + new File(Constants.DIR_JSON).listFiles().length);
        assertTrue(BackOffice.journal().lastIndexOf("putMIF " + nom + ".P7M") > BackOffice.journal().indexOf("putMIF " + nom + ".P7M"));
    }

    @Test
    public void unCodeClientInconnuDuCntOuvreLeDialogueDuCodeClient() throws Exception {
        String nom = Contexte.mifEnAttente();
        // An unknown client code is set after queuing and before the screen starts.
        Constants.CODE_CLIENT = "ZZZ999";

        // Built directly, without the administration screen, because only the authentication
        // dialog is checked.
        Robolectric.buildActivity(TransfertActivity.class).setup();
        attend(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erreur d'authentification", shadowOf(dialogue).getTitle().toString());
        assertEquals("Modifier votre code client", dialogue.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The failed authentication leaves the queued MIF on disk.
        assertTrue(new File(Constants.DIR_MIFS, nom + ".P7M").exists());
    }
}

/*
 * Robolectric tests for the settings screen, run against the stub back office and the software
 * card. They cover the CNT status dot, forced and checked software updates, the support report
 * with its logs, downloading companion apps, and changing the card PIN. Setup prepares the shared
 * context and opens one settings screen. Helpers read the dot's drawable id, wait for the
 * package-installer intent, and filter the back-office journal down to update calls. The test that
 * stops the back office restarts it in a finally block, so the other tests find it running.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import stubs.backoffice.BackOffice;
import stubs.carte.CarteLogicielle;

@RunWith(RobolectricTestRunner.class)
public class ParametresActivityTest {

    private ParametresActivity parametres;
    private ShadowApplication application;

    @Before
    public void setUp() throws Exception {
        Contexte.prepare();
        application = shadowOf(RuntimeEnvironment.getApplication());
        parametres = Robolectric.buildActivity(ParametresActivity.class).setup().get();
    }

    private static int pastilleCnt(ParametresActivity parametres) {
        // The shadow gives the resource id the drawable was created from, so the test can compare
        // it with rond_vert or rond_rouge.
        return shadowOf(((ImageView) parametres.findViewById(R.id.img_co_concentrateur)).getDrawable()).getCreatedFromResId();
    }

    /** Touche un bouton du dernier dialogue affiché. */
    private static void choisit(int bouton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(bouton).performClick();
    }

    /** L'installeur que l'application lance une fois le fichier téléchargé. */
    private Intent installeur() throws Exception {
        // A one-element array lets the polling lambda store the intent it found, since a lambda
        // cannot assign a local variable.
        Intent[] installeur = new Intent[1];
        attend(() -> (installeur[0] = application.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installeur[0].getAction());
        // This is the MIME type of an Android package, which sends the intent to the package
        // installer.
        assertEquals("application/vnd.android.package-archive", installeur[0].getType());
        return installeur[0];
    }

    private static List<String> appelsLogiciel() throws Exception {
        List<String> appels = new ArrayList<>();
        for (String appel : BackOffice.journal()) {
            // Only checkUpdate and getUpdate entries are kept, so calls made by other screens do
            // not shift the comparison.
            if (appel.startsWith("checkUpdate") || appel.startsWith("getUpdate")) appels.add(appel);
        }
        return appels;
    }

    @Test
    public void lePointDuCntEstVertQuandIlRepondEtRougeQuandIlNeRepondPas() throws Exception {
        attend(() -> pastilleCnt(parametres) == R.drawable.rond_vert);

        // With the back office stopped, a new settings screen cannot reach the CNT.
        BackOffice.arrete();
        try {
            ParametresActivity sansCnt = Robolectric.buildActivity(ParametresActivity.class).setup().get();
            attend(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Erreur d'authentification", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(R.drawable.rond_rouge, pastilleCnt(sansCnt));
        } finally {
            // The back office is restarted even if an assertion fails, so later tests are not
            // affected.
            BackOffice.demarre();
        }
    }

    @Test
    public void forcerInstalleLApkDuServeurPuisVerifierLaTrouveAJour() throws Exception {
        // The update calls already in the journal are counted first, so only this test's calls are
        // compared.
        List<String> avant = appelsLogiciel();

        parametres.findViewById(R.id.txt_version_lve).performClick();
        // The neutral button forces the download and install.
        choisit(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(installeur().getData().toString().endsWith("/LogipolPve.apk"));
        assertTrue(new File(Constants.DIR_TEMP, "LogipolPve.apk").length() > 0);
        // The test waits for the spinner to close before opening the dialog again.
        attend(() -> !ParametresActivity.progressSpinner.isShowing());

        parametres.findViewById(R.id.txt_version_lve).performClick();
        // The positive button only checks for an update.
        choisit(DialogInterface.BUTTON_POSITIVE);
        attend(() -> Contexte.textes(parametres).contains("L'application est à jour"));

        List<String> appels = appelsLogiciel().subList(avant.size(), appelsLogiciel().size());
        // Expected order: a check, the download, then a check that reports Constants.SOFTWARE_DL
        // as the version, which the server finds up to date.
        assertEquals(Arrays.asList("checkUpdate LogipolPve 1", "getUpdate LogipolPve", "checkUpdate LogipolPve " + Constants.SOFTWARE_DL), appels);
    }

    @Test
    public void leRapportEtLesJournauxAvecUnPlantageArriventAuSupport() throws Exception {
        // nanoTime makes the text unique, so the crash log found can only come from this run.
        String panne = "panne " + System.nanoTime();
        Thread plante = new Thread(() -> {
            throw new IllegalStateException(panne);
        });
        plante.start();
        // join waits until the thread has died of its uncaught exception, so the crash is recorded
        // before the report is sent.
        plante.join();

        parametres.findViewById(R.id.btn_envoi_support).performClick();

        List<JSONObject> rapports = BackOffice.rapports();
        // The newest report is the last one in the list.
        JSONObject rapport = rapports.get(rapports.size() - 1);
        assertEquals("Logipol PVE", rapport.getString("application"));
        assertEquals(Contexte.CODE_CLIENT, rapport.getJSONObject("configAppli").getString("codeClient"));
        boolean plantageRecu = false;
        boolean logcatRecu = false;
        for (Map.Entry<String, String> log : BackOffice.logs().entrySet()) {
            // Logs are told apart by name prefix: crash logs must hold the panic text and logcat
            // dumps must hold the sending message.
            plantageRecu |= log.getKey().startsWith("logipolPve_crash_") && log.getValue().contains(panne);
            logcatRecu |= log.getKey().startsWith("logipolPve_log_") && log.getValue().contains("Envoie du rapport au serveur");
        }
        assertTrue(plantageRecu);
        assertTrue(logcatRecu);
        // DIR_LOGS is emptied once the logs are sent.
        assertEquals(0, new File(Constants.DIR_LOGS).listFiles().length);
    }

    @Test
    public void lesApplicationsCompagnesSontTelechargeesPuisInstallees() throws Exception {
        int[] boutons = {R.id.btn_installe_l_mobile, R.id.btn_installe_fps, R.id.btn_installe_teamviewer};
        String[] fichiers = {"apk-l-mobile-release.apk", "apk-fps-release.apk", "apkTeamViewer.apk"};
        // The three arrays run in parallel: for each index, a button, the local file name, and the
        // path requested from the server.
        String[] chemins = {"release/logipolV5-release.apk", "release/logipolFps-release.apk", "TeamViewerQS.apk"};
        for (int i = 0; i < boutons.length; i++) {
            parametres.findViewById(boutons[i]).performClick();
            // The positive button confirms the download.
            choisit(DialogInterface.BUTTON_POSITIVE);

            assertTrue(installeur().getData().toString().endsWith("/" + fichiers[i]));
            assertTrue(new File(Constants.DIR_TEMP, fichiers[i]).length() > 0);
            assertTrue(BackOffice.journal().contains("GET " + chemins[i]));
        }
    }

    @Test
    public void changementDuCodePinDeLaCarte() {
        Contexte.demarre();
        Contexte.connecteAgent();
        ActivityController<ParametresActivity> ecran = Robolectric.buildActivity(ParametresActivity.class).setup();

        ecran.get().findViewById(R.id.tv_carte_a_puce).performClick();
        AlertDialog changement = Contexte.dialogue("Veuillez renseigner le code d'accès à la carte");
        Contexte.valide(changement, "0000", "4321", "4321");
        // A wrong current PIN leaves the dialog open with an error and two tries left.
        assertEquals("Code pin incorrect, 2 essais restants", Contexte.champ(changement, 0).getError().toString());
        Contexte.valide(changement, Contexte.PIN, "4321", "4321");
        // The right current PIN with a matching new PIN closes the dialog.
        assertFalse(changement.isShowing());

        // au retour sur l'écran, le code rejoué est le nouveau : l'agent reste connecté sans essai perdu
        ecran.pause().resume();
        // The main looper is drained so the PIN replayed on resume has been checked before the
        // flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Constants.AGENT_CONNECTE);

        AlertDialog pin = Contexte.presenteCarte();
        Contexte.valide(pin, Contexte.PIN);
        // The old PIN is now refused, with two tries left.
        assertEquals("Code pin incorrect, 2 essais restants", Contexte.champ(pin, 0).getError().toString());
        Contexte.valide(pin, "4321");
        // The new PIN is accepted and leads to the licence message.
        Contexte.dialogue(Contexte.MESSAGE_LICENCE);

        // l'agent tenu pour connecté, sans carte : le changement s'ouvre, et Valider dit la carte déconnectée
        CarteLogicielle.get().retire();
        // The test waits until the card reads as invalid.
        Contexte.attend("carte retirée", () -> Constants.CARTE.getSerialNumber().equals("Carte invalide"));
        Constants.AGENT_CONNECTE = true;
        Robolectric.buildActivity(ParametresActivity.class).setup().get().findViewById(R.id.tv_carte_a_puce).performClick();
        changement = Contexte.dialogue("Veuillez renseigner le code d'accès à la carte");
        Contexte.valide(changement, "4321", "1111", "1111");
        // With the card out, Valider still closes the dialog.
        assertFalse(changement.isShowing());
    }
}

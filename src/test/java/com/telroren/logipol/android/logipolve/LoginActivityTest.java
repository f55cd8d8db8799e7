/*
 * Robolectric tests for start-up: the launch screen, the menu screen LoginActivity, and the
 * provisioning it triggers against the stub back office. Setup starts the back office, supplies a
 * new card and resets BlockData. It also fakes a device with a charged battery, a granted
 * phone-state permission and a readable IMEI, already used, with the test client code and no
 * cached CNT key or lists. Each test then changes one thing: an unreadable IMEI, a first use or
 * blank client code, an unknown client code, or an unfinished entry saved earlier. Lists load
 * asynchronously, so the tests poll until Constants.listeArretes is non-null as the sign that
 * loading is done.
 */
package com.telroren.logipol.android.logipolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.carteUtil.ConnexionCarteActivity;
import com.telroren.logipol.android.logipolve.objets.AdresseInf;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Ville;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.util.ListeCodesErreurs;
import com.telroren.logipol.android.util.activities.Splash;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * This is the Robolectric application, used for system services and to read the intents
     * started from it.
     */
    private Application application;

    @Before
    public void terminalDejaUtilise() throws Exception {
        BackOffice.demarre();
        Contexte.carteNeuve();
        BlockData.reset();
        application = RuntimeEnvironment.getApplication();
        // une batterie chargée : pas d'alerte au démarrage
        shadowOf((BatteryManager) application.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // With READ_PHONE_STATE granted, the IMEI set on the next line can be read.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setImei("490154203237518");
        // Constants are static and outlive each test, so this state is reset here.
        Constants.DEJA_UTILISE = true;
        Constants.CODE_CLIENT = Contexte.CODE_CLIENT;
        // Clearing the CNT key and the stop list forces a full provisioning, and lets the tests
        // detect when loading is finished.
        Constants.CLE_CHIFFREMENT_CNT = null;
        Constants.listeArretes = null;
    }

    private LoginActivity demarre() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void sansImeiLisibleIlEstDemandeEtCollePuisLePressePapier() {
        // With no readable IMEI, start-up shows a dialog whose first field takes the IMEI by hand.
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setImei(null);
        demarre();
        android.app.AlertDialog imei = ShadowAlertDialog.getLatestAlertDialog();
        EditText champ = Contexte.champ(imei, 0);
        // The paste control is the first child of the field's parent layout.
        View coller = ((ViewGroup) champ.getParent()).getChildAt(0);
        ClipboardManager pressePapier = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);

        // un lien dans le presse-papier ne colle rien ; l'IMEI copié se colle
        pressePapier.setPrimaryClip(ClipData.newRawUri("lien", Uri.parse("content://contacts/1")));
        coller.performClick();
        // A URI clip has no plain text, so the field stays empty.
        assertEquals("", champ.getText().toString());
        pressePapier.setPrimaryClip(ClipData.newPlainText("IMEI", "490154203237518"));
        coller.performClick();
        assertEquals("490154203237518", champ.getText().toString());
    }

    @Test
    public void leLanceurOuvreLeMenuAvecLeTerminalProvisionne() throws Exception {
        // ACTION_MAIN starts the launcher screen the way the home screen would.
        Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowActivity.PermissionsRequest demande = shadowOf(splash).getLastRequestedPermission();
        int[] accordees = new int[demande.requestedPermissions.length];
        // Every permission the launcher asked for is granted.
        Arrays.fill(accordees, PackageManager.PERMISSION_GRANTED);
        // Any intent started before the permissions were granted is thrown away, so the one read
        // after the delay is the menu.
        shadowOf(splash).getNextStartedActivity();
        splash.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, accordees);
        // The main looper clock moves forward 1500 ms, which lets the delayed start of the menu
        // run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent menu = shadowOf(splash).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, menu).setup().get();

        Contexte.attend("listes chargées", () -> Constants.listeArretes != null);
        // CLE_CHIFFREMENT_CNT now names a file in DIR_CERTIFS that has content.
        assertTrue(new File(Constants.DIR_CERTIFS, Constants.CLE_CHIFFREMENT_CNT).length() > 0);
        assertTrue(new File(Constants.DIR_FVV).list().length > 0);
        // The service comes from the terminal configuration returned for client code LVE001.
        assertEquals("PM76242", Constants.SERVICE);
        assertEquals("123456", Constants.listeAgents.get(0).getMatricule());
        assertTrue(Constants.listePays.contains(new Item("FRA", null)));
        assertTrue(Constants.hRues.size() > 0 && Constants.listeControles.size() == 4);
        // The back-office journal records each call as "name argument", which lets the test check
        // that configuration and list downloads took place.
        assertTrue(BackOffice.journal().containsAll(Arrays.asList("configTerminal LVE001", "getListe listeAgents", "getListe listeArretes")));

        login.findViewById(R.id.btn_nouvelle_infraction).performClick();
        Intent carte = shadowOf(application).getNextStartedActivity();
        assertEquals(ConnexionCarteActivity.class.getName(), carte.getComponent().getClassName());
        // The versChoixInf extra sends the card screen on to infraction choice after the PIN.
        assertTrue(carte.getBooleanExtra("versChoixInf", false));

        // en ligne, un nouveau code client efface le service : le redémarrage redemande la configuration
        Constants.NETWORK_DISPONIBLE = true;
        ParametresActivity parametres = Robolectric.buildActivity(ParametresActivity.class).setup().get();
        parametres.findViewById(R.id.layout_code_client).performClick();
        // The new client code LVE002 is entered and validated in the settings dialog.
        Contexte.valide((AlertDialog) ShadowDialog.getLatestDialog(), "LVE002");
        // The list is cleared so the next wait can only pass once the restart has reloaded it.
        Constants.listeArretes = null;
        // The menu is restarted from the intent that the settings screen started.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(parametres).getNextStartedActivity()).setup();
        Contexte.attend("listes rechargées", () -> Constants.listeArretes != null);
        // The service changes to the value configured for LVE002.
        assertEquals("PM76300", Constants.SERVICE);
        assertTrue(BackOffice.journal().contains("configTerminal LVE002"));
    }

    @Test
    public void unePremiereUtilisationOuUnCodeClientAbsentOuvreLesParametres() {
        // A first use sends the user to settings whatever the client code is.
        Constants.DEJA_UTILISE = false;
        demarre();
        assertEquals(ParametresActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        Constants.DEJA_UTILISE = true;
        Constants.CODE_CLIENT = "";
        // The blank code is also saved to preferences, so both the field and the stored value are
        // empty.
        Constants.savePreferences();
        demarre();
        assertEquals(ParametresActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unProvisioningRefuseAfficheSonCode() {
        // The back office does not know this client code, so it refuses provisioning.
        Constants.CODE_CLIENT = "INCONNU";
        demarre();
        Contexte.attend("erreur de chargement", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog message is the text ListeCodesErreurs gives for CODE_ERR_SERVICE.
        assertEquals(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_SERVICE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void uneSaisieEnregistreeEstProposeeEtReprise() throws Exception {
        LoginActivity login = demarre();
        Contexte.attend("listes chargées", () -> Constants.listeArretes != null);
        // A natinf SQL file from the stub data is put in DIR_PVE, so the constat screen opened
        // later finds one.
        java.nio.file.Files.copy(new File("stubs/data/backoffice/natinf.sql").toPath(), new File(Constants.DIR_PVE, "fichierNatinf.sql").toPath());

        // une saisie laissée en cours : BaseActivityLVe l'enregistre en passant en pause
        Agent agent = Constants.listeAgents.get(0);
        Ville ville = Constants.listeVilles.get(0);
        Item rue = Constants.hRues.get(ville.getId()).get(0);
        Date constatation = Constants.DATE_TIME_FORMAT.parse("02/12/2026 10:30");
        BlockData.agentVerbalisateur = agent;
        BlockData.qualifNatinf = "CIRCULATION EN SENS INTERDIT";
        BlockData.dateConstatation = constatation;
        // The address is built from the first city and the first street of that city, taken from
        // the loaded lists.
        BlockData.adresseInf = new AdresseInf(false, true, false, "12", rue, ville, "", "", "", null);
        BlockData.bSaisieEnCours = true;
        Robolectric.buildActivity(BaseActivityLVe.class).setup().pause();
        // BlockData is cleared so that what comes back on resume can only come from the saved
        // entry.
        BlockData.reset();

        // Presents the card and validates the PIN, which leads to the licence message.
        Contexte.valide(Contexte.presenteCarte(), Contexte.PIN);
        Contexte.dialogue(Contexte.MESSAGE_LICENCE);
        // derrière le refus de la licence par le substitut de la carte : le test connecte l'agent
        Constants.AGENT_CONNECTE = true;
        // The menu is told the card is back, which makes it offer to resume the saved entry.
        login.carteRevenue(Constants.CARTE);
        Contexte.dialogue("Voulez-vous la reprendre").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The main looper is drained so the screen started by the positive button is queued.
        ShadowLooper.idleMainLooper();
        Intent suivant = shadowOf(application).getNextStartedActivity();
        ConstatationInfActivity constatation1 = Robolectric.buildActivity(ConstatationInfActivity.class, suivant).setup().get();
        // The constat screen shows the date and time that were saved.
        assertEquals("02/12/2026 10:30", ((EditText) constatation1.findViewById(R.id.date_constatation)).getText().toString());
        // The street field shows the label of the saved street.
        assertEquals(rue.getLibelle(), ((EditText) constatation1.findViewById(R.id.autoCompleteTextViewRues)).getText().toString());
    }
}

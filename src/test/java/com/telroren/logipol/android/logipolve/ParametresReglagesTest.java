/*
 * Tests for the settings screen ParametresActivity. Each test builds a fresh activity, acts
 * through view ids, then checks static Constants fields, files in the Constants directories and
 * started intents. The helpers wrap repeated gestures: reading a line, toggling a collapsible
 * section, changing the client code through its dialog, and confirming a reset. Changing the
 * client code and resetting are both refused while a MIF is pending, and the client change is also
 * refused offline. Constants.savePreferences and Constants.init are used to check what survives a
 * reload of the stored preferences.
 */
package com.telroren.logipol.android.logipolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.util.activities.Splash;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backoffice.BackOffice;
import stubs.carte.CarteLogicielle;

/** Les réglages de ParametresActivity, ouverte comme le menu l'ouvre, une fois les listes et le référentiel en place. */
@RunWith(RobolectricTestRunner.class)
public class ParametresReglagesTest {

    @Before
    public void setUp() throws Exception {
        // The same preparation as the administration tests. CODE_CLIENT is reset because one test
        // here changes it to "LVE002".
        Contexte.prepareSaisie();
        Contexte.demarre();
        Constants.CODE_CLIENT = Contexte.CODE_CLIENT;
    }

    private static ParametresActivity parametres() {
        // setup() takes the activity through create, start and resume, so its views are bound
        // before findViewById.
        return Robolectric.buildActivity(ParametresActivity.class).setup().get();
    }

    private static String texte(ParametresActivity ecran, int id) {
        // The view under the id must be a TextView or a subclass, otherwise the cast throws.
        return ((TextView) ecran.findViewById(id)).getText().toString();
    }

    /** Touche l'en-tête d'une section et laisse finir son animation : hauteur du tableau et flèche de l'en-tête. */
    private static String bascule(ParametresActivity ecran, int entete, int tableau) {
        // Returns the table height followed by the arrow state. For example, "1000 ouvert" means
        // the table is 1000 high and the header shows scroll_up.
        TextView titre = ecran.findViewById(entete);
        titre.performClick();
        // A second of main-looper time lets the section's animation finish before the height is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Index 2 of the relative compound drawables is the end drawable. Its shadow tells which
        // resource it was created from.
        int fleche = shadowOf(titre.getCompoundDrawablesRelative()[2]).getCreatedFromResId();
        return ecran.findViewById(tableau).getLayoutParams().height + (fleche == R.drawable.scroll_up ? " ouvert" : " fermé");
    }

    private static void changeCodeClient(ParametresActivity ecran, String code) {
        ecran.findViewById(R.id.layout_code_client).performClick();
        // Contexte.valide enters the code in the latest dialog and confirms it.
        Contexte.valide((AlertDialog) ShadowDialog.getLatestDialog(), code);
    }

    private static void reinitialise(ParametresActivity ecran) {
        ecran.findViewById(R.id.btn_supprime_config).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lesLignesViennentDesConstantesEtDesListesEtLesSectionsSeDeplient() throws Exception {
        Contexte.connecteAgent();
        // These are set before the screen is built, because the lines are filled from Constants
        // when it opens.
        Constants.TERMINAL_NOM_LOGIPOL = "LVE-ERNEMONT-01";
        Constants.DATE_EXP_CLE_CNT = Constants.DATE_FORMAT.parse("31/12/2027");
        ParametresActivity ecran = parametres();

        assertEquals("LVE-ERNEMONT-01", texte(ecran, R.id.txt_row_nom_term));
        assertEquals("DUPONT Jean - " + CarteLogicielle.matricule(), texte(ecran, R.id.txt_nom_agent));
        // The serial is shown as 16 upper-case hex digits padded with zeros; a serial of 255 reads
        // "00000000000000FF".
        assertEquals(String.format("%016X", CarteLogicielle.get().certificatAuthentification.getSerialNumber()), texte(ecran, R.id.tv_carte_a_puce));
        assertEquals(Constants.DATE_FORMAT.format(CarteLogicielle.get().certificatSignature.getNotAfter()), texte(ecran, R.id.txt_row_date_exp_agent));
        // No licence expiry is set here, so the line reads "N/A".
        assertEquals("N/A", texte(ecran, R.id.txt_row_date_exp_licence));
        assertEquals("31/12/2027", texte(ecran, R.id.txt_row_date_exp_cnt));
        assertEquals("1", texte(ecran, R.id.txt_nb_agents));
        // The expected counts come from the back-office lists themselves, so the test follows
        // whatever those lists hold.
        assertEquals(String.valueOf(BackOffice.liste("listeVilles").getJSONArray("liste").length()), texte(ecran, R.id.txt_nb_communes));
        assertEquals(String.valueOf(BackOffice.liste("listeArretes").getJSONArray("liste").length()), texte(ecran, R.id.txt_nb_arretes));
        assertEquals("SDF 2026-11", texte(ecran, R.id.txt_version_referentiel));

        // Each section opens on the first tap and closes on the second. Closed is shown by a
        // height of 1; open is 1000 for security and 700 for list versions.
        assertEquals("1000 ouvert", bascule(ecran, R.id.txt_parametres_securite, R.id.tableau_param_securite));
        assertEquals("1 fermé", bascule(ecran, R.id.txt_parametres_securite, R.id.tableau_param_securite));
        assertEquals("700 ouvert", bascule(ecran, R.id.txt_version_listes, R.id.tableau_version_listes));
        assertEquals("1 fermé", bascule(ecran, R.id.txt_version_listes, R.id.tableau_version_listes));
    }

    @Test
    public void leCodeClientNeChangeQueSansMifEnAttenteEtEnLigneAlorsLesListesTombentEtLAppliRedemarre() throws Exception {
        ParametresActivity ecran = parametres();
        // A pending MIF is marked by its .P7M file in DIR_MIFS, and deleting that file below lifts
        // the block.
        String mif = Contexte.mifEnAttente();
        changeCodeClient(ecran, "LVE002");
        assertTrue(Contexte.textes(ecran).contains("Veuillez d'abord transférer les MIFs de ce terminal"));

        new File(Constants.DIR_MIFS, mif + ".P7M").delete();
        // With NETWORK_DISPONIBLE false, the change is refused: CODE_CLIENT stays the same and no
        // activity starts.
        Constants.NETWORK_DISPONIBLE = false;
        changeCodeClient(ecran, "LVE002");
        assertTrue(Contexte.textes(ecran).contains("Réseau indisponible"));
        assertEquals(Contexte.CODE_CLIENT, Constants.CODE_CLIENT);
        assertNull(shadowOf(ecran).getNextStartedActivity());

        Constants.NETWORK_DISPONIBLE = true;
        changeCodeClient(ecran, "LVE002");
        // A change that succeeds starts LoginActivity and removes the four list files from
        // DIR_COMMUN.
        assertEquals(LoginActivity.class.getName(), shadowOf(ecran).getNextStartedActivity().getComponent().getClassName());
        for (String liste : new String[]{"listeAgents", "listeVilles", "listeArretes", "listeControles"}) {
            assertFalse(liste, new File(Constants.DIR_COMMUN, liste + ".dat").exists());
        }
        // Clearing the field before Constants.init proves that "LVE002" is read back from stored
        // preferences, not just left in memory.
        Constants.CODE_CLIENT = null;
        Constants.init(ecran);
        assertEquals("LVE002", Constants.CODE_CLIENT);
    }

    @Test
    public void enregistrerGardeLesReglagesEtMarqueLaPremiereUtilisationFaite() {
        // First use is saved as not done, so that the button's effect can be seen on reload.
        Constants.DEJA_UTILISE = false;
        Constants.savePreferences();
        ParametresActivity ecran = parametres();

        ecran.findViewById(R.id.btn_enregistrer).performClick();

        assertTrue(ecran.isFinishing());
        // The flag is cleared in memory only; it comes back true from init only if the button
        // saved it.
        Constants.DEJA_UTILISE = false;
        Constants.init(ecran);
        assertTrue(Constants.DEJA_UTILISE);
    }

    @Test
    public void laConfigurationNeSeReinitialiseQueSansMifEnAttente() throws Exception {
        // The terminal name is saved so that the reset can be seen erasing it.
        Constants.TERMINAL_NOM_LOGIPOL = "LVE-ERNEMONT-01";
        Constants.savePreferences();
        ParametresActivity ecran = parametres();
        String mif = Contexte.mifEnAttente();
        reinitialise(ecran);
        assertTrue(Contexte.textes(ecran).contains("Veuillez d'abord transférer les MIFs de ce terminal"));
        assertNull(shadowOf(ecran).getNextStartedActivity());

        new File(Constants.DIR_MIFS, mif + ".P7M").delete();
        reinitialise(ecran);

        // A reset starts Splash, finishes the screen and removes natinf.db. After a reload the
        // terminal name is gone, but the client code is kept.
        assertEquals(Splash.class.getName(), shadowOf(ecran).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ecran.isFinishing());
        assertFalse(ecran.getDatabasePath("natinf.db").exists());
        Constants.init(ecran);
        assertNull(Constants.TERMINAL_NOM_LOGIPOL);
        assertEquals(Contexte.CODE_CLIENT, Constants.CODE_CLIENT);
    }
}

/*
 * Robolectric tests that drive the offence-entry flow screen by screen from the identity of the
 * offender onwards, using the Contexte helpers to open screens, type into fields and wait for the
 * next screen. The first test fills the identity from a scanned document band and then types the
 * address. The second takes a 16-year-old through parents, identity document, imputation to the
 * employer, third party and the mandatory complement text, up to the summary. Results are read
 * back from the BlockData statics and from the texts shown on the screens. Both tests depend on
 * that shared static state, and the first also on a JVM-wide system property.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.saisit;
import static com.telroren.logipol.android.logipolve.Contexte.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.telroren.logipol.android.util.scanPieceIdentite.ocr.CaptureActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IdentitePersonneActivityTest {

    /**
     * Two-line band as the scan returns it; the invalid variant used below is this same text with
     * its last character replaced by '8'.
     */
    private static final String MRZ = "IDFRADUPONT<<<<<<<<<<<<<<<<<<<750123\n8806923102858MARIE<ANNE<<<<8001014F9";

    /**
     * System properties live for the whole JVM, so clearing this one stops a later test in the
     * sandbox from starting its capture screen with a text left over from this one.
     */
    @After
    public void rangeLaCamera() {
        System.clearProperty("camera.texte");
    }

    @Test
    public void leContrevenantEstLuSurLaBandeMrzDeSaCartePuisTape() throws Exception {
        // Tapage nocturne : sans véhicule, la constatation mène à l'identité.
        IdentitePersonneActivity identite = Contexte.clic(Contexte.constatation(25061), R.id.btn_type_vehicule, IdentitePersonneActivity.class);

        // Robolectric records a startActivityForResult both as a started activity and as a
        // for-result entry; the plain record is consumed so that only the request and its code are
        // read.
        identite.findViewById(R.id.btn_scan_pi).performClick();
        shadowOf(identite).getNextStartedActivity();
        ShadowActivity.IntentForResult scan = shadowOf(identite).getNextStartedActivityForResult();
        assertEquals(5, scan.requestCode);
        // Une bande mal lue (dernier chiffre de contrôle faux) n'est pas prise ; la lecture continue.
        System.setProperty("camera.texte", MRZ.substring(0, MRZ.length() - 1) + "8");
        // The capture screen is built from the scan's own intent, so its result goes back through
        // the same intent that the identity screen receives below.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // Two seconds of main-looper time give the capture screen several chances to read the bad
        // band; it must still be open afterwards, showing the band was refused.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(capture.isFinishing());
        System.setProperty("camera.texte", MRZ);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Hands the capture screen's result intent to the identity screen, as the platform would
        // on return, which fills civility, names and birth date.
        shadowOf(identite).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

        assertTrue(((RadioButton) identite.findViewById(R.id.btn_mme)).isChecked());
        assertEquals("DUPONT", texte(identite, R.id.txt_nom));
        assertEquals("DUPONT", texte(identite, R.id.txt_nom_usage));
        assertEquals("MARIE", texte(identite, R.id.txt_prenom));
        assertEquals("01/01/1980", texte(identite, R.id.date_naissance));

        // Le reste est tapé.
        saisit(identite, R.id.txt_lieu_naissance, "Rouen");
        saisit(identite, R.id.txt_code_postal, "76220");
        saisit(identite, R.id.txt_ville_contrevenant, "Gournay-en-Bray");
        saisit(identite, R.id.autoCompleteTextViewNatureVoie, "Rue");
        saisit(identite, R.id.txt_rue_contrevenant, "du Docteur Duchesne");
        saisit(identite, R.id.txt_nb_rue_contrevenant, "3");
        // Contexte.clic runs the looper before clicking and waits for the piece screen, so
        // BlockData.contrevenant is already built when the asserts below read it.
        PieceIdentiteActivity piece = Contexte.clic(identite, R.id.btn_adresse_personne, PieceIdentiteActivity.class);

        assertEquals("Mme", BlockData.contrevenant.getCivilite());
        assertEquals("DUPONT", BlockData.contrevenant.getNom());
        assertEquals("MARIE", BlockData.contrevenant.getPrenom());
        assertEquals("01/01/1980", Constants.DATE_FORMAT.format(BlockData.contrevenant.getDateNaissance()));
        assertEquals("du Docteur Duchesne", BlockData.contrevenant.getVoie());
        // The house number typed as text "3" is stored as the int 3.
        assertEquals(3, BlockData.contrevenant.getnVoie());
        // Le numéro de la carte lue est repris, la case « aucune pièce » verrouillée.
        assertEquals("880692310285", texte(piece, R.id.txt_numero_piece));
        assertFalse(((CheckBox) piece.findViewById(R.id.checkbox_piece_identite)).isEnabled());
    }

    @Test
    public void unMineurDonneSesParentsEtSaPiecePuisLEmployeurRepondDeLInfraction() throws Exception {
        // Transport de marchandises : conducteur, donneur d'ordres ou employeur ; compléments obligatoires.
        ConstatationInfActivity constatation = Contexte.constatation(20577);
        ((CheckBox) constatation.findViewById(R.id.checkbox_vehicule)).setChecked(false);
        IdentitePersonneActivity identite = Contexte.clic(constatation, R.id.btn_type_vehicule, IdentitePersonneActivity.class);
        Calendar naissance = Calendar.getInstance();
        // Birth date exactly 16 years before today, so the computed age is 16 on whatever day the
        // test runs, which is what makes the flow ask for the parents.
        naissance.add(Calendar.YEAR, -16);
        ((RadioButton) identite.findViewById(R.id.btn_mr)).setChecked(true);
        saisit(identite, R.id.txt_nom, "LEROY");
        saisit(identite, R.id.txt_prenom, "Hugo");
        saisit(identite, R.id.date_naissance, Constants.DATE_FORMAT.format(naissance.getTime()));
        saisit(identite, R.id.txt_lieu_naissance, "Rouen");
        saisit(identite, R.id.txt_code_postal, "76220");
        saisit(identite, R.id.txt_ville_contrevenant, "Gournay-en-Bray");
        saisit(identite, R.id.autoCompleteTextViewNatureVoie, "Rue");
        saisit(identite, R.id.txt_rue_contrevenant, "du Docteur Duchesne");

        // À 16 ans la filiation est demandée.
        FiliationActivity filiation = Contexte.clic(identite, R.id.btn_adresse_personne, FiliationActivity.class);
        ((RadioButton) filiation.findViewById(R.id.btn_mme_parent1)).setChecked(true);
        saisit(filiation, R.id.txt_intitule_parent1, "Mère");
        saisit(filiation, R.id.txt_nom_parent1, "LEROY");
        saisit(filiation, R.id.txt_prenom_parent1, "Anne");
        ((CheckBox) filiation.findViewById(R.id.checkbox_parent2)).setChecked(false);
        PieceIdentiteActivity piece = Contexte.clic(filiation, R.id.btn_id_parents, PieceIdentiteActivity.class);

        ((Spinner) piece.findViewById(R.id.sp_nature_piece)).setSelection(1);
        saisit(piece, R.id.txt_numero_piece, "180676310285");
        saisit(piece, R.id.txt_date_piece_identite, "02/03/2024");
        saisit(piece, R.id.txt_lieu_piece, "Rouen");
        ImputationActivity imputation = Contexte.clic(piece, R.id.btn_imputation, ImputationActivity.class);

        // Seuls les choix que la natinf permet.
        assertEquals(View.GONE, imputation.findViewById(R.id.btn_tci).getVisibility());
        // Choosing the employer leads, through the complements button, to the third-party identity
        // screen.
        imputation.findViewById(R.id.btn_employeur).performClick();
        IdentiteTRActivity tiers = Contexte.clic(imputation, R.id.btn_complements, IdentiteTRActivity.class);
        saisit(tiers, R.id.txt_nom_tr, "Transports du Bray");
        saisit(tiers, R.id.autoCompleteTextViewNatureVoieTr, "Rue");
        saisit(tiers, R.id.txt_rues_tr, "de la Mairie");
        saisit(tiers, R.id.txt_code_postal, "76220");
        saisit(tiers, R.id.txt_villes_tr, "Ernemont-la-villette");
        // Typed in lower case; the assert below expects the country to be resolved to id "FRA".
        saisit(tiers, R.id.autoCompleteTextViewPays, "france");
        ComplementsActivity complements = Contexte.clic(tiers, R.id.btn_adresse_tr, ComplementsActivity.class);

        // Le texte complémentaire obligatoire est refusé vide, même après une pause qui enregistre la saisie.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(complements);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(complements);
        complements.findViewById(R.id.btn_paiement).performClick();
        assertEquals("Le texte complémentaire est obligatoire", ((EditText) complements.findViewById(R.id.txt_complements)).getError().toString());
        // No screen started means the empty mandatory text stopped the move to the summary.
        assertNull(shadowOf(complements).getNextStartedActivity());
        saisit(complements, R.id.txt_complements, "Lettre de voiture absente");
        RecapitulatifActivity recap = Contexte.clic(complements, R.id.btn_paiement, RecapitulatifActivity.class);

        assertEquals("Mère", BlockData.parents.get(0).getIntitule());
        assertEquals("CNI", BlockData.pieceIdentite.getNature().getId());
        assertEquals("EMPLOYEUR", BlockData.responsabilitePenale.getId());
        assertEquals("FRA", BlockData.tiersResponsable.getPays().getId());
        // textes lists every TextView of the window one per line, so each block is matched with
        // its lines in order, separated by '\n'.
        String resume = Contexte.textes(recap);
        assertTrue(resume, resume.contains("Identité parent 1 :\nIntitulé : Mère\nCivilité : Mme\nNom : LEROY\nPrénom : Anne"));
        assertTrue(resume, resume.contains("Pièce d'identité :\nNature : CNI\nN° 180676310285"));
        assertTrue(resume, resume.contains("Identité du Tiers Responsable :\nCivilité : Commune\nNom : Transports du Bray"));
        assertTrue(resume, resume.contains("Lettre de voiture absente"));

        // Sans contrevenant, le choix retenu par défaut est le premier visible, pas le conducteur caché.
        BlockData.contrevenant = null;
        // A fresh imputation screen is opened without any extra, and the complements click records
        // whatever choice is selected by default at that point.
        Contexte.ouvre(ImputationActivity.class).findViewById(R.id.btn_complements).performClick();
        assertEquals("DONNEUR_ORDRES", BlockData.responsabilitePenale.getId());
    }
}

/*
 * One long test drives four measurement screens that MoteurPve places after the vehicle: speed,
 * alcohol, noise and pollution. Each pass reaches the vehicle screen for a natinf, validates a
 * plate, and triggers the screen's validation errors. It then enters valid values, checks that the
 * expected next screen was launched, and reads the stored values from BlockData. Finally it
 * reopens the screen with BlockData.bRepriseSaisie set, to see the values shown again. BlockData
 * is static shared state, so each resumed screen shows what the validation just before it stored.
 * The helpers set or read a text field, pick the manual-entry instrument, and open a screen in
 * resume mode.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.lance;
import static com.telroren.logipol.android.logipolve.Contexte.suivant;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Les relevés que MoteurPve place après le véhicule : chacun vérifié, rangé dans BlockData, puis l'écran suivant. */
@RunWith(RobolectricTestRunner.class)
public class RelevesTest {

    @Test
    public void vitesseAlcoolemieBruitEtPollutionReleves() throws Exception {
        // The entry is prepared without a card; every pass below starts from this state.
        Contexte.prepareSaisieSansCarte();

        // Vitesse (11207) : 80 km/h mesurés pour 50 dépassent le seuil de la natinf ; 65 km/h, retenus 60,
        // avec un cinémomètre saisi à la main ; puis l'imputation (véhicule non intercepté).
        Contexte.valideVehicule(Contexte.jusquAuVehicule(11207), "EF-456-GH");
        ReleveVitesseActivity vitesse = suivant(ReleveVitesseActivity.class);
        // With a limit of 50, a reading of 80 is refused with the range the error states. A
        // reading of 5 passes that check but gives no retained speed, so both errors appear before
        // 65 is accepted.
        texte(vitesse, R.id.txt_limitation, "50");
        texte(vitesse, R.id.txt_mesure, "80");
        vitesse.findViewById(R.id.btn_type_vehicule).performClick();
        assertEquals("La valeur doit être comprise entre 1.0 et 19.0", ((EditText) vitesse.findViewById(R.id.txt_mesure)).getError().toString());
        texte(vitesse, R.id.txt_mesure, "5");
        vitesse.findViewById(R.id.btn_type_vehicule).performClick();
        assertEquals("La vitesse mesurée ne donne pas de vitesse retenue", ((EditText) vitesse.findViewById(R.id.txt_mesure)).getError().toString());
        texte(vitesse, R.id.txt_mesure, "65");
        appareilSaisi(vitesse);
        vitesse.findViewById(R.id.btn_type_vehicule).performClick();
        lance(ImputationActivity.class);
        // Limit 50 and reading 65 give a retained speed of 60. The instrument's reference and
        // brand are the ones entered by appareilSaisi.
        assertEquals("50.0 65.0 60.0 MES-9 Mesta", BlockData.vitesse.getLimitation() + " " + BlockData.vitesse.getMesure() + " "
                + BlockData.vitesse.getRetenue() + " " + BlockData.vitesse.getAppareil().getRef() + " " + BlockData.vitesse.getAppareil().getMarque());
        // La saisie reprise réaffiche la mesure et le cinémomètre saisi à la main.
        ReleveVitesseActivity vitesseReprise = reprise(ReleveVitesseActivity.class);
        // The resumed screen shows the reading and the manually entered instrument number, both
        // taken from BlockData.
        assertEquals("65", texte(vitesseReprise, R.id.txt_mesure));
        assertEquals("MES-9", texte(vitesseReprise, R.id.numero_serie_appareil));

        // Alcoolémie (21601), dépistage demandé : 0,5 mg/l hors du seuil ; 0,3 à l'éthylomètre de la liste,
        // avec l'OPJ ; puis l'identité du contrevenant.
        VehiculeActivity vehicule = Contexte.jusquAuVehicule(21601);
        ((CheckBox) vehicule.findViewById(R.id.checkbox_depistage)).setChecked(true);
        Contexte.valideVehicule(vehicule, "EF-456-GH");
        ReleveAlcoolemieActivity alcool = suivant(ReleveAlcoolemieActivity.class);
        ((RadioButton) alcool.findViewById(R.id.radio_btn_non_consomme)).setChecked(true);
        texte(alcool, R.id.txt_valeur_premiere_mesure, "0.5");
        alcool.findViewById(R.id.btn_valider_alcoolemie).performClick();
        // 0.5 falls outside the 0.25 to 0.39 range that the error states, so the value is refused
        // before 0.3 is entered.
        assertEquals("La valeur doit être comprise entre 0.25 et 0.39", ((EditText) alcool.findViewById(R.id.txt_valeur_premiere_mesure)).getError().toString());
        texte(alcool, R.id.txt_valeur_premiere_mesure, "0.3");
        ((CheckBox) alcool.findViewById(R.id.check_ref_opj)).setChecked(true);
        texte(alcool, R.id.txt_nom_opj, "Bernard");
        texte(alcool, R.id.txt_grade_opj, "Lieutenant");
        // Un lieu de dépistage dont la rue n'a pas la casse de la liste est refusé, comme au constat.
        ((CheckBox) alcool.findViewById(R.id.check_lieu_depistage)).setChecked(true);
        // A street typed in a case that differs from the list is refused. The screening place is
        // then unticked so it does not block validation.
        texte(alcool, R.id.autoCompleteTextViewRues, "rue de l'eglise");
        alcool.findViewById(R.id.btn_valider_alcoolemie).performClick();
        assertEquals("La rue n'existe pas dans la liste, veuillez saisir la rue à nouveau",
                ((EditText) alcool.findViewById(R.id.autoCompleteTextViewRues)).getError().toString());
        ((CheckBox) alcool.findViewById(R.id.check_lieu_depistage)).setChecked(false);
        // Une seconde mesure, dix minutes après la première : sa date est gardée à la reprise.
        long maintenant = System.currentTimeMillis();
        // The first reading is set 30 minutes ago and the second 20 minutes ago, ten minutes
        // apart.
        texte(alcool, R.id.date_premiere_mesure, Constants.DATE_TIME_FORMAT.format(new Date(maintenant - 30 * 60000)));
        ((Spinner) alcool.findViewById(R.id.sp_seconde_mesure)).setSelection(1);
        // Spinner selection callbacks are delivered through the main looper, so idling runs them
        // before the second reading's fields are filled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String seconde = Constants.DATE_TIME_FORMAT.format(new Date(maintenant - 20 * 60000));
        texte(alcool, R.id.date_seconde_mesure, seconde);
        texte(alcool, R.id.txt_valeur_seconde_mesure, "0.3");
        alcool.findViewById(R.id.btn_valider_alcoolemie).performClick();
        lance(IdentitePersonneActivity.class);
        // No instrument was entered here; ARD-0142 is the one the screen took from its list,
        // stored with the mg/l unit.
        assertEquals("0.3 mg/l ARD-0142", BlockData.alcool.getValeurPremiereMesure() + " " + BlockData.alcool.getUnitePremiereMesure()
                + " " + BlockData.alcool.getAppareil().getRef());
        assertEquals("Bernard Lieutenant", BlockData.referenceOPJ.getNom() + " " + BlockData.referenceOPJ.getGrade());
        ReleveAlcoolemieActivity alcoolReprise = reprise(ReleveAlcoolemieActivity.class);
        // Idling runs the work posted while the screen opens, so the second reading's date field
        // is filled when it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(seconde, texte(alcoolReprise, R.id.date_seconde_mesure));

        // Bruit (6126) : l'émission mesurée manque ; puis 98 dBA pour 90 de référence, sonomètre saisi ; l'imputation.
        Contexte.valideVehicule(Contexte.jusquAuVehicule(6126), "EF-456-GH");
        ReleveBruitActivity bruit = suivant(ReleveBruitActivity.class);
        texte(bruit, R.id.txt_regime_moteur_ref, "3000");
        texte(bruit, R.id.txt_bruit_ref, "90.5");
        texte(bruit, R.id.txt_regime_moteur, "3000");
        // The emission is checked after the reference values: it is refused first when empty and
        // then when it is only ".".
        bruit.findViewById(R.id.btn_valider_bruit).performClick();
        assertEquals("Veuillez renseigner l'émission sonore", ((EditText) bruit.findViewById(R.id.txt_bruit)).getError().toString());
        texte(bruit, R.id.txt_bruit, ".");
        bruit.findViewById(R.id.btn_valider_bruit).performClick();
        assertEquals("Veuillez renseigner l'émission sonore", ((EditText) bruit.findViewById(R.id.txt_bruit)).getError().toString());
        texte(bruit, R.id.txt_bruit, "98");
        appareilSaisi(bruit);
        bruit.findViewById(R.id.btn_valider_bruit).performClick();
        lance(ImputationActivity.class);
        // The noise reading is stored as a double with the DBA unit, and the instrument is the one
        // entered by appareilSaisi.
        assertEquals("98.0 DBA MES-9", BlockData.bruit.getEmissionSonore().getValeur() + " " + BlockData.bruit.getEmissionSonore().getUnite()
                + " " + BlockData.bruit.getAppareilControle().getRef());
        ReleveBruitActivity bruitReprise = reprise(ReleveBruitActivity.class);
        assertEquals("98", texte(bruitReprise, R.id.txt_bruit));
        // The reference value is shown back exactly as typed, "90.5", not as a reformatted double.
        assertEquals("90.5", texte(bruitReprise, R.id.txt_bruit_ref));
        assertEquals("MES-9", texte(bruitReprise, R.id.numero_serie_appareil));

        // Pollution (9920) : 1200 ppm pour 800 de référence, opacimètre saisi ; l'identité du contrevenant.
        Contexte.valideVehicule(Contexte.jusquAuVehicule(9920), "EF-456-GH");
        RelevePollutionActivity pollution = suivant(RelevePollutionActivity.class);
        texte(pollution, R.id.txt_regime_moteur_ref, "2500");
        texte(pollution, R.id.txt_pollution_ref, "800.5");
        texte(pollution, R.id.txt_regime_moteur, "2500");
        pollution.findViewById(R.id.btn_valider_pollution).performClick();
        // Pollution has the same two refusals as noise, empty and ".", for the polluant emission.
        assertEquals("Veuillez renseigner l'émission de polluant", ((EditText) pollution.findViewById(R.id.txt_pollution)).getError().toString());
        texte(pollution, R.id.txt_pollution, ".");
        pollution.findViewById(R.id.btn_valider_pollution).performClick();
        assertEquals("Veuillez renseigner l'émission de polluant", ((EditText) pollution.findViewById(R.id.txt_pollution)).getError().toString());
        texte(pollution, R.id.txt_pollution, "1200");
        appareilSaisi(pollution);
        pollution.findViewById(R.id.btn_valider_pollution).performClick();
        lance(IdentitePersonneActivity.class);
        // The pollution reading is stored with the PPM unit and the manually entered instrument.
        assertEquals("1200.0 PPM MES-9", BlockData.pollution.getEmissionPolluant().getValeur() + " " + BlockData.pollution.getEmissionPolluant().getUnite()
                + " " + BlockData.pollution.getAppareilControle().getRef());
        RelevePollutionActivity pollutionReprise = reprise(RelevePollutionActivity.class);
        assertEquals("1200", texte(pollutionReprise, R.id.txt_pollution));
        // As with noise, the resumed screen shows the reading, the reference and the instrument
        // number again.
        assertEquals("800.5", texte(pollutionReprise, R.id.txt_pollution_ref));
        assertEquals("MES-9", texte(pollutionReprise, R.id.numero_serie_appareil));
    }

    private static void texte(Activity ecran, int id, String texte) {
        ((TextView) ecran.findViewById(id)).setText(texte);
    }

    private static String texte(Activity ecran, int id) {
        return ((TextView) ecran.findViewById(id)).getText().toString();
    }

    /** « Saisir nouvel Appareil » (la dernière entrée) : Mesta, numéro MES-9, vérifié aujourd'hui. */
    private static void appareilSaisi(Activity ecran) {
        // The speed screen lists instruments in sp_appareil; the other screens use
        // sp_moyen_controle.
        Spinner appareils = ecran.findViewById(ecran instanceof ReleveVitesseActivity ? R.id.sp_appareil : R.id.sp_moyen_controle);
        // The last entry is the manual-entry choice. Idling delivers the selection before the
        // instrument fields are filled.
        appareils.setSelection(appareils.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        texte(ecran, R.id.marque_appareil, "Mesta");
        texte(ecran, R.id.type_appareil, "Appareil");
        texte(ecran, R.id.numero_serie_appareil, "MES-9");
        // The last check date is today, written in the app's date format.
        texte(ecran, R.id.et_derniere_verif_appareil, Constants.DATE_FORMAT.format(new Date()));
    }

    /** L'écran rouvert sur une saisie reprise : il réaffiche ce que BlockData garde. */
    private static <T extends Activity> T reprise(Class<T> classe) {
        // The resume flag is on only while the screen is built. The finally block clears it even
        // if the build throws, so later passes do not start in resume mode.
        BlockData.bRepriseSaisie = true;
        try {
            return Robolectric.buildActivity(classe).setup().get();
        } finally {
            BlockData.bRepriseSaisie = false;
        }
    }
}

/*
 * Checks the place and date of a ticket. The first test sets GPS positions, picks natinf 201, and
 * watches the screen fill the commune, street and number from each position. The second test fills
 * the form wrongly and checks that each error keeps the screen open. It then records a PK/PR place
 * with a new operator, then a postal place, and reads the results from BlockData.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.objets.Ville;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstatationInfActivityTest {

    @Test
    public void laPositionGpsChoisitLaCommuneEtLaRue() throws Exception {
        Contexte.prepareSaisie();
        Contexte.positionGps(49.4836, 1.6882);

        // La natinf 201 choisie dans la recherche, qui lance la saisie par MoteurPve.
        RechercheNatinfActivity recherche = Robolectric.buildActivity(RechercheNatinfActivity.class).setup().get();
        ListView natinfs = recherche.findViewById(R.id.listview_natinf);
        // Natinf 201 is clicked wherever it sits in the list.
        for (int i = 0; i < natinfs.getCount(); i++) {
            if (((Natinf) natinfs.getItemAtPosition(i)).getCodeNatinf() == 201) natinfs.performItemClick(null, i, i);
        }
        // The constatation screen is built from the intent that the search started.
        ConstatationInfActivity constatation = Robolectric.buildActivity(ConstatationInfActivity.class,
                shadowOf(recherche).getNextStartedActivity()).setup().get();
        Spinner villes = constatation.findViewById(R.id.spinnerVilles);
        TextView rue = constatation.findViewById(R.id.autoCompleteTextViewRues);
        TextView numero = constatation.findViewById(R.id.txt_nb_rue);

        // À l'ouverture : 12 Rue de l'Église, Ernemont-la-villette.
        attend(() -> numero.getText().toString().equals("12"));
        assertEquals("Ernemont-la-villette", ((Ville) villes.getSelectedItem()).getLibelle());
        assertEquals("Rue de l'Eglise", rue.getText().toString());

        // Le bouton GPS, ailleurs : 8 Place Nationale, Gournay-en-Bray.
        Contexte.positionGps(49.4825, 1.7250);
        // The GPS button reads the new position and refills all three fields.
        constatation.findViewById(R.id.btn_gps).performClick();
        attend(() -> numero.getText().toString().equals("8"));
        assertEquals("Gournay-en-Bray", ((Ville) villes.getSelectedItem()).getLibelle());
        assertEquals("Place Nationale", rue.getText().toString());

        // Une rue dont le nom porte des chiffres : 5 Rue du 8 Mai 1945.
        Contexte.positionGps(49.4760, 1.7180);
        constatation.findViewById(R.id.btn_gps).performClick();
        attend(() -> numero.getText().toString().equals("5"));
        // The digits inside the street name stay in the street field and do not become the number.
        assertEquals("Rue du 8 Mai 1945", rue.getText().toString());
    }

    @Test
    public void laConstatationDateEtLieuPostalOuPkPrUnChampObligatoireVideLaRetient() throws Exception {
        Contexte.prepareSaisieSansCarte();
        ConstatationInfActivity constatation = Contexte.choisitNatinf(201);
        EditText date = constatation.findViewById(R.id.date_constatation);
        EditText rue = constatation.findViewById(R.id.autoCompleteTextViewRues);
        // Validation is done with the button that leads to the vehicle step.
        Button valider = constatation.findViewById(R.id.btn_type_vehicule);

        // La rue vide est signalée par AlerteText et garde la saisie à l'écran ; de même une date à venir.
        assertNotNull(rue.getCompoundDrawables()[2]);
        valider.performClick();
        assertEquals("Veuillez renseigner la rue", rue.getError().toString());
        rue.setText("Rue de la Mairie");
        assertNull(rue.getCompoundDrawables()[2]);
        Date dans2h = new Date(System.currentTimeMillis() + 2 * 3600 * 1000);
        // The date is typed as bare digits in ddMMyyyyHHmm; the next assertion shows the field
        // rewriting it in DATE_TIME_FORMAT.
        date.setText(new SimpleDateFormat("ddMMyyyyHHmm").format(dans2h));
        assertEquals(Constants.DATE_TIME_FORMAT.format(dans2h), date.getText().toString());
        valider.performClick();
        assertEquals("La date de constatation ne peut être dans le futur", date.getError().toString());
        // Neither error lets an activity start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Il y a deux heures, au PK/PR 012.345 vers Gournay, avec un opérateur créé à la volée.
        Date ilYa2h = Constants.DATE_TIME_FORMAT.parse(Constants.DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000)));
        date.setText(Constants.DATE_TIME_FORMAT.format(ilYa2h));
        // En GPS, une latitude réduite au signe moins est refusée.
        ((RadioButton) constatation.findViewById(R.id.radio_btn_gps)).setChecked(true);
        EditText latitude = constatation.findViewById(R.id.txt_latitude_gps);
        latitude.setText("-");
        ((EditText) constatation.findViewById(R.id.txt_longitude_gps)).setText("1.6882");
        valider.performClick();
        assertEquals("La latitude doit être comprise entre -89.99999 et 89.99999", latitude.getError().toString());
        ((RadioButton) constatation.findViewById(R.id.radio_btn_pk_pr)).setChecked(true);
        ((EditText) constatation.findViewById(R.id.txt_pk_pr)).setText("012.345");
        ((EditText) constatation.findViewById(R.id.txt_circ_vers)).setText("Gournay");
        // The operator button starts SaisieOperateurActivity for a result, and the request intent
        // is reused to build that screen.
        constatation.findViewById(R.id.btn_modifier_operateur).performClick();
        Intent demande = shadowOf(constatation).getNextStartedActivityForResult().intent;
        SaisieOperateurActivity operateur = Robolectric.buildActivity(SaisieOperateurActivity.class, demande).setup().get();
        ((EditText) operateur.findViewById(R.id.txt_nom_operateur)).setText("Leroy");
        ((EditText) operateur.findViewById(R.id.txt_prenom_operateur)).setText("Anne");
        ((EditText) operateur.findViewById(R.id.txt_matricule_op)).setText("654321");
        operateur.findViewById(R.id.btn_ajout_op).performClick();
        // The operator screen's result code and intent are handed back by hand through
        // receiveResult.
        shadowOf(constatation).receiveResult(demande, shadowOf(operateur).getResultCode(), shadowOf(operateur).getResultIntent());
        valider.performClick();
        Contexte.suivant(VehiculeActivity.class);
        assertEquals(ilYa2h, BlockData.dateConstatation);
        // The operator name comes back as the upper-case surname followed by the first name.
        assertEquals("LEROY Anne", BlockData.operateur.getNc());
        // In PK/PR mode, the typed street and the commune are kept along with the PK/PR value and
        // the direction.
        assertTrue(BlockData.adresseInf.isPkPr());
        assertEquals("012.345 Gournay Rue de la Mairie Ernemont-la-villette", BlockData.adresseInf.getPkPr() + " "
                + BlockData.adresseInf.getCircVers() + " " + BlockData.adresseInf.getVoie() + " " + BlockData.adresseInf.getCommune().getLibelle());

        // Une adresse postale : le 3 Rue de l'Eglise.
        Contexte.constate(Contexte.choisitNatinf(201));
        Contexte.suivant(VehiculeActivity.class);
        assertTrue(BlockData.adresseInf.isPostal());
        assertEquals("3 Rue de l'Eglise Ernemont-la-villette", BlockData.adresseInf.getnVoie() + " "
                + BlockData.adresseInf.getVoie() + " " + BlockData.adresseInf.getCommune().getLibelle());
    }
}

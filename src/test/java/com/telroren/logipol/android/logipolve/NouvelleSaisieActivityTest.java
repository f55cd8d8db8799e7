/*
 * A single Robolectric test of the screen offered after an infraction is recorded, going through
 * its four choices in turn: same vehicle, same person, same natinf, and back to the menu.
 * BlockData is static state shared by these screens; the test fills it directly to stand for what
 * earlier screens recorded. It then reopens the screen for each choice and checks which fields
 * survive. Contexte.clic taps a view and returns the next screen as the given class, so screens
 * can be chained.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static com.telroren.logipol.android.logipolve.Contexte.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.telroren.logipol.android.logipolve.objets.Contrevenant;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.PieceIdentite;
import com.telroren.logipol.android.logipolve.objets.Vehicule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NouvelleSaisieActivityTest {

    @Test
    public void laSaisieSuivanteGardeLeVehiculeOuLaPersonneOuLaNatinfOuRevientAuMenu() throws Exception {
        // Un sens interdit enregistré : le lieu constaté, puis ce que les écrans du véhicule et de l'identité ont rempli.
        Contexte.clic(Contexte.constatation(201), R.id.btn_type_vehicule, VehiculeActivity.class);
        Vehicule vehicule = new Vehicule(new Item("VP", "Véhicule particulier"), new Item("FRA", "France"), "AB-123-CD", "Renault", "Clio",
                true, true, false, false, false);
        BlockData.vehicule = vehicule;
        // This flag marks the vehicle as entered.
        BlockData.saisieVehicule = true;

        // Même véhicule : lui seul est gardé pour l'infraction suivante.
        NouvelleSaisieActivity suite = Contexte.ouvre(NouvelleSaisieActivity.class);
        // With no offender recorded yet, the same-person choice is hidden.
        assertEquals(View.GONE, suite.findViewById(R.id.btn_inf_meme_personne).getVisibility());
        Contexte.clic(suite, R.id.btn_inf_meme_vehicule, ChoixInfActivity.class);
        // assertSame checks that the same Vehicule object is kept, not a copy.
        assertSame(vehicule, BlockData.vehicule);
        assertNull(BlockData.adresseInf);
        // The cleared address and the bNouvelleSaisie flag show the choice started a new entry.
        assertTrue(BlockData.bNouvelleSaisie);

        // Même personne : la personne, sa pièce et son véhicule vont dans la saisie suivante, lancée depuis l'historique.
        BlockData.contrevenant = new Contrevenant("M.", "Luc", "MARTIN", Constants.DATE_FORMAT.parse("12/05/1985"), "Rouen", "France", false,
                "Rue", "du Docteur Duchesne", "76220", "Gournay-en-Bray", 3, "", "France", "", "", false);
        BlockData.pieceIdentite = new PieceIdentite(new Item("Sans", "Aucune pièce d'identité"));
        suite = Contexte.ouvre(NouvelleSaisieActivity.class);
        // With an offender recorded, the same-vehicle choice is hidden instead.
        assertEquals(View.GONE, suite.findViewById(R.id.btn_inf_meme_vehicule).getVisibility());
        // The header gives civility, surname and first name, then the birth date on a new line.
        assertTrue(texte(suite, R.id.txt_contrevenant).startsWith("M. MARTIN Luc\nNé(e) le : 12/05/1985"));
        ChoixInfActivity choix = Contexte.clic(suite, R.id.btn_inf_meme_personne, ChoixInfActivity.class);
        ConstatationInfActivity constatation = Contexte.clic(choix, R.id.btn_dernieres_saisies, ConstatationInfActivity.class);
        // The street number comes from the history asynchronously, so the test polls until it is
        // shown.
        attend(() -> texte(constatation, R.id.txt_nb_rue).equals("12"));
        VehiculeActivity vehiculeSuivant = Contexte.clic(constatation, R.id.btn_type_vehicule, VehiculeActivity.class);
        // The vehicle and then the identity screens come up filled from the carried-over data.
        assertEquals("AB-123-CD", texte(vehiculeSuivant, R.id.txt_immat_vehicule));
        IdentitePersonneActivity identite = Contexte.clic(vehiculeSuivant, R.id.btn_identite, IdentitePersonneActivity.class);
        assertEquals("MARTIN", texte(identite, R.id.txt_nom));
        assertEquals("12/05/1985", texte(identite, R.id.date_naissance));

        // Même natinf : retour au constat, tout le reste effacé, l'OPJ et le relevé de la saisie précédente compris.
        BlockData.referenceOPJ = Contexte.agent();
        // These two fields are set only to check that the same-natinf choice clears them.
        BlockData.mesurePollutionDemande = true;
        suite = Contexte.ouvre(NouvelleSaisieActivity.class);
        Contexte.clic(suite, R.id.btn_meme_natinf, ConstatationInfActivity.class);
        assertNull(BlockData.contrevenant);
        assertNull(BlockData.referenceOPJ);
        assertFalse(BlockData.mesurePollutionDemande);
        // Only the category is kept, so the constat reopens under the same category.
        assertEquals("Circulation", BlockData.choixCategorie.getLibelle());

        // Retour au menu.
        suite = Contexte.ouvre(NouvelleSaisieActivity.class);
        suite.findViewById(R.id.btn_retour_menu).performClick();
        // Back to menu starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(suite).getNextStartedActivity().getComponent().getClassName());
    }
}

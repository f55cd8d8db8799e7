/*
 * Robolectric tests of smart-card login through Carte, using the CarteLogicielle software card. A
 * correct PIN loads the agent and both certificates but ends on a licence-refusal message, so the
 * agent is never marked as connected. Each wrong PIN lowers a count of remaining tries, shown as
 * the error on the PIN field. The third wrong PIN blocks the card and disables that field.
 */
package com.telroren.logipol.android.logipolve.carteUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.BlockData;
import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.Contexte;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.carte.CarteLogicielle;

@RunWith(RobolectricTestRunner.class)
public class CarteTest {

    @Test
    public void connexionParLeCodePinJusquAuRefusDeLaLicence() throws Exception {
        Contexte.demarre();
        Constants.CARTE.demandeCarte();
        // Asking for the card shows the prompt to present it.
        Contexte.dialogue("Veuillez présenter votre carte");

        AlertDialog pin = Contexte.presenteCarte();
        Contexte.valide(pin, "0000");
        // One wrong code leaves 2 tries, and the correct PIN is still accepted afterwards.
        assertEquals("Code pin incorrect, 2 essais restants", Contexte.champ(pin, 0).getError().toString());
        Contexte.valide(pin, Contexte.PIN);

        Contexte.dialogue(Contexte.MESSAGE_LICENCE);
        assertEquals(Contexte.agent().getMatricule(), BlockData.agentVerbalisateur.getMatricule());
        // The certificates kept by Carte wrap the card's own: the signature one and the
        // authentication one.
        assertEquals(CarteLogicielle.get().certificatSignature, Carte.certificatSignature.getJCACertificate());
        // The agent key's expiry date is the signature certificate's notAfter.
        assertEquals(CarteLogicielle.get().certificatSignature.getNotAfter(), Constants.DATE_EXP_CLE_AGENT);
        assertEquals(CarteLogicielle.get().certificatAuthentification, Carte.certificatAuthentification.getJCACertificate());
        // The licence refusal leaves the agent not connected, even though the agent was found.
        assertFalse(Constants.AGENT_CONNECTE);
    }

    /**
     * The app started with the card already on the reader. The extra instrumented package gives
     * this test a sandbox of its own, where Carte is created here, with the card present.
     */
    @Test
    @Config(instrumentedPackages = "com.fenlelia.scmapiembed")
    public void carteDejaSurLeLecteurAuDemarragePuisRetiree() {
        // The card is presented before start-up, so start-up finds it already on the reader and
        // asks directly for the PIN.
        CarteLogicielle.get().presente();
        Contexte.demarre();
        Contexte.valide(Contexte.dialogue(Contexte.MESSAGE_PIN), Contexte.PIN);
        Contexte.dialogue(Contexte.MESSAGE_LICENCE);

        // Removing the card brings back the prompt, and the serial number then reads "Carte
        // invalide".
        CarteLogicielle.get().retire();
        Contexte.dialogue("Veuillez présenter votre carte");
        assertEquals("Carte invalide", Constants.CARTE.getSerialNumber());
    }

    @Test
    public void agentInconnuPuisCarteBloquee() {
        Contexte.demarre();
        // An empty agent list makes the card's matricule unknown, so no agent is set, and the
        // licence message still follows.
        Constants.listeAgents = new ArrayList<>();
        Contexte.valide(Contexte.presenteCarte(), Contexte.PIN);
        Contexte.dialogue("L'agent ayant pour matricule " + CarteLogicielle.matricule() + " n'a pas été trouvé");
        Contexte.dialogue(Contexte.MESSAGE_LICENCE);
        assertNull(BlockData.agentVerbalisateur);

        AlertDialog pin = Contexte.presenteCarte();
        Contexte.valide(pin, "0000");
        // Wrong codes count down 2, then 1. The third blocks the card, shows a "Carte bloquée"
        // message and disables the PIN field.
        Contexte.valide(pin, "0000");
        assertEquals("Code pin incorrect, 1 essais restants", Contexte.champ(pin, 0).getError().toString());
        Contexte.valide(pin, "0000");
        assertTrue(Contexte.message(pin).startsWith("Carte bloquée"));
        assertFalse(Contexte.champ(pin, 0).isEnabled());
        assertFalse(Constants.AGENT_CONNECTE);
    }
}

package com.telroren.logipol.android.logipolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParametresActivityTest {

    @Test
    public void changementDuCodePinDeLaCarte() {
        Contexte.demarre();
        Contexte.connecteAgent();
        ParametresActivity parametres = Robolectric.buildActivity(ParametresActivity.class).setup().get();

        parametres.findViewById(R.id.tv_carte_a_puce).performClick();
        AlertDialog changement = Contexte.dialogue("Veuillez renseigner le code d'accès à la carte");
        Contexte.valide(changement, "0000", "4321", "4321");
        assertEquals("Code pin incorrect, 2 essais restants", Contexte.champ(changement, 0).getError().toString());
        Contexte.valide(changement, Contexte.PIN, "4321", "4321");
        assertFalse(changement.isShowing());

        AlertDialog pin = Contexte.presenteCarte();
        Contexte.valide(pin, Contexte.PIN);
        assertEquals("Code pin incorrect, 2 essais restants", Contexte.champ(pin, 0).getError().toString());
        Contexte.valide(pin, "4321");
        Contexte.dialogue(Contexte.MESSAGE_LICENCE);
    }
}

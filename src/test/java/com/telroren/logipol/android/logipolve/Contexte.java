package com.telroren.logipol.android.logipolve;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.carteUtil.Carte;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.carte.CarteLogicielle;

/**
 * Shared setup of the screen tests (Robolectric, card stand-in of stubs/host running).
 * <ul>
 * <li>{@link #demarre()}: the app's start as the start screen does it: a BaseActivityLVe created
 * (it starts the card middleware stand-in), {@code Constants.init}, the agents list (one agent,
 * {@link #agent()}, with the card's matricule), {@code Constants.CARTE = Carte.getInstance(..)};
 * the card is fresh (PIN carte.pin with all its tries) and nobody is connected; the location
 * permission the card system asks for is already granted. Gives the created screen.</li>
 * <li>{@link #attend}: runs the paused main looper until a condition holds (work of Carte's threads
 * and of the stand-in server comes back to it), failing after 20 s.</li>
 * <li>{@link #dialogue(String)}: waits for a shown dialog whose message holds a text.
 * {@link #message}, {@link #champ}: its message and its i-th input field.</li>
 * <li>{@link #presenteCarte()}: the agent taps the card (taken away first if still there) and the
 * PIN dialog comes; {@link #valide} types a code in a dialog and presses "Valider".</li>
 * <li>{@link #connecteAgent()}: the whole login with the right PIN, up to the card licence refusal;
 * then, as every test does behind that licence check, {@code Constants.AGENT_CONNECTE = true}.</li>
 * </ul>
 * Statics (Constants, Carte and its card session, the stand-in's server) live on from test to test
 * in one Robolectric sandbox; these helpers start each test from the same state.
 */
public final class Contexte {

    public static final String PIN = CarteLogicielle.codePin();
    public static final String MESSAGE_PIN = "Veuillez renseigner le code d'accès à la carte";
    public static final String MESSAGE_LICENCE = "La licence de la carte est expirée";

    private Contexte() {
    }

    public static BaseActivityLVe demarre() {
        Constants.AGENT_CONNECTE = false;
        BlockData.agentVerbalisateur = null;
        CarteLogicielle.get().reinitialise();
        // Granted at an earlier run: the card system does not ask for it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BaseActivityLVe ecran = Robolectric.buildActivity(BaseActivityLVe.class).setup().get();
        Constants.init(ecran);
        Constants.listeAgents = new ArrayList<>();
        Constants.listeAgents.add(agent());
        Constants.CARTE = Carte.getInstance(ecran);
        // Carte looks for a card on AsyncTask's serial executor: the card is tapped after that.
        CountDownLatch fin = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fin::countDown);
        attend("démarrage de la carte", () -> fin.getCount() == 0);
        return ecran;
    }

    public static Agent agent() {
        return new Agent("1", "APM", CarteLogicielle.matricule(), "DUPONT Jean", "DUPONT", "Jean");
    }

    public static void attend(String quoi, BooleanSupplier condition) {
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                fail("attendu : " + quoi);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static AlertDialog dialogue(String texte) {
        AlertDialog[] trouve = new AlertDialog[1];
        attend("dialogue « " + texte + " »", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && message(d).contains(texte)) {
                    trouve[0] = (AlertDialog) d;
                }
            }
            return trouve[0] != null;
        });
        return trouve[0];
    }

    public static String message(Dialog d) {
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    public static EditText champ(Dialog d, int i) {
        List<EditText> champs = new ArrayList<>();
        cherche(d.getWindow().getDecorView(), champs);
        return champs.get(i);
    }

    private static void cherche(View v, List<EditText> champs) {
        if (v instanceof EditText) {
            champs.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                cherche(((ViewGroup) v).getChildAt(i), champs);
            }
        }
    }

    public static AlertDialog presenteCarte() {
        CarteLogicielle carte = CarteLogicielle.get();
        if (carte.estPresente()) {
            carte.retire();
            attend("carte retirée", () -> Constants.CARTE.getSerialNumber().equals("Carte invalide"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        carte.presente();
        return dialogue(MESSAGE_PIN);
    }

    public static void valide(AlertDialog d, String... codes) {
        for (int i = 0; i < codes.length; i++) {
            champ(d, i).setText(codes[i]);
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void connecteAgent() {
        valide(presenteCarte(), PIN);
        dialogue(MESSAGE_LICENCE);
        Constants.AGENT_CONNECTE = true;
    }
}

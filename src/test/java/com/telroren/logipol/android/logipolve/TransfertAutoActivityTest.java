/*
 * Robolectric test of automatic sending after a signature. One readable MIF, two MIFs with broken
 * JSON and two broken photo records are queued, and the device is made to report a connected Wi-Fi
 * network. The screen is started with the readable MIF's name as extra. The test checks that the
 * screen moves on to the new-entry screen with both flags set, and that the readable MIF is
 * uploaded and deleted. The broken MIFs must stay on disk, and the stub journal must end with the
 * end-of-transmission call.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backoffice.BackOffice;

@RunWith(RobolectricTestRunner.class)
public class TransfertAutoActivityTest {

    @Test
    public void leMifSigneEstEnvoyePuisUneNouvelleSaisieEstProposee() throws Exception {
        Contexte.prepare();
        String nom = Contexte.mifEnAttente();
        // Deux MIF dont le JSON est illisible et deux photos illisibles : comptés, gardés, le transfert va au bout.
        String[] illisibles = {Contexte.mifEnAttente(), Contexte.mifEnAttente()};
        // Replaces the JSON of the two extra MIFs with "{". Their P7M files are left as they are.
        for (String illisible : illisibles) Files.writeString(new File(Constants.DIR_JSON, illisible + ".json").toPath(), "{");
        for (int i = 0; i < 2; i++) Files.writeString(new File(Constants.DIR_PHOTOS, "illisible_" + i + ".json").toPath(), "{");
        ConnectivityManager reseau = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the connectivity manager report an active, connected Wi-Fi network.
        shadowOf(reseau).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Comme CryptoUtil après la signature : le nom du MIF en extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransfertAutoActivity.class).putExtra("nomMif", nom);
        TransfertAutoActivity transfert = Robolectric.buildActivity(TransfertAutoActivity.class, intent).setup().get();
        // A one-slot array lets the lambda keep the intent it reads. getNextStartedActivity
        // consumes the intent, so the first non-null value must be stored.
        Intent[] suivante = new Intent[1];
        attend(() -> (suivante[0] = shadowOf(transfert).getNextStartedActivity()) != null);

        assertEquals(NouvelleSaisieActivity.class.getName(), suivante[0].getComponent().getClassName());
        // Both flags must be true: the MIF was recorded and was sent.
        assertTrue(suivante[0].getBooleanExtra("mifEnregistre", false));
        assertTrue(suivante[0].getBooleanExtra("mifTransfere", false));
        assertArrayEquals(("P7M de " + nom).getBytes("UTF-8"), BackOffice.mif(nom + ".P7M"));
        // Both the P7M and the JSON of the sent MIF are gone.
        assertFalse(new File(Constants.DIR_MIFS, nom + ".P7M").exists() || new File(Constants.DIR_JSON, nom + ".json").exists());
        assertTrue(new File(Constants.DIR_MIFS, illisibles[0] + ".P7M").exists() && new File(Constants.DIR_MIFS, illisibles[1] + ".P7M").exists());
        // The end call may arrive after the next screen has started, so the test waits for it.
        attend(() -> BackOffice.journal().get(BackOffice.journal().size() - 1).equals("finTransmition"));
    }
}

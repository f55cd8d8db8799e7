/*
 * Robolectric test of plate entry on the vehicle screen. The FVV files are first fetched from the
 * provisioning stub and installed. It checks, in order: a rejected malformed plate, a plate read
 * by the camera screen, and a plate from the FVV files that raises an alert. Last comes a cycle
 * from an unlisted country. Each case reopens the screen through Contexte.jusquAuVehicule and
 * reads the result from static BlockData once the imputation screen is launched.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.attend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.util.FVV;
import com.telroren.logipol.android.logipolve.util.WsProvisioning;
import com.telroren.logipol.android.util.scanPlaque.ScanActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VehiculeActivityTest {

    @Test
    public void laPlaqueVerifieeSurveilleeOuLueParLaCamera() throws Exception {
        Contexte.prepareSaisieSansCarte();
        fvvDuServeur();
        VehiculeActivity vehicule = Contexte.jusquAuVehicule(201);
        EditText plaque = vehicule.findViewById(R.id.txt_immat_vehicule);

        // Une plaque mal formée est refusée avec son message.
        Contexte.valideVehicule(vehicule, "AB-12-CD");
        assertEquals("Le format de la plaque est incorrect ou celui-ci correspond à un plaque étrangère", plaque.getError().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // La caméra : tant que le texte lu n'a pas de plaque, elle cherche ; la plaque trouvée remplit le champ.
        vehicule.findViewById(R.id.btn_scan).performClick();
        // The scan button starts the camera screen for a result. The intent is kept so it can
        // build that screen and later deliver the result.
        Intent scan = shadowOf(vehicule).getNextStartedActivityForResult().intent;
        try {
            // The text the camera reads comes from the camera.texte system property. The finally
            // block clears it so later tests do not inherit it.
            System.setProperty("camera.texte", "RENAULT CLIO");
            ActivityController<ScanActivity> camera = Robolectric.buildActivity(ScanActivity.class, scan).setup();
            // Two seconds of main-looper time with text that holds no plate: the camera screen
            // keeps searching and is not finishing.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertFalse(camera.get().isFinishing());
            // One line of this text holds a plate. Within another second the screen returns
            // RESULT_OK, and only "CD-789-EF" reaches the field: the brand line and the trailing "
            // 76" are dropped.
            System.setProperty("camera.texte", "RENAULT\nCD-789-EF 76");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
            // The camera's result intent is handed to the vehicle screen by hand.
            shadowOf(vehicule).receiveResult(scan, Activity.RESULT_OK, shadowOf(camera.get()).getResultIntent());
        } finally {
            System.clearProperty("camera.texte");
        }
        assertEquals("CD-789-EF", plaque.getText().toString());
        Contexte.valideVehicule(vehicule, plaque.getText().toString());
        Contexte.lance(ImputationActivity.class);
        assertEquals("CD-789-EF", BlockData.vehicule.getImmatriculation());
        // The statistics record also keeps the value read by the scan.
        assertEquals("CD-789-EF", BlockData.statistique.getValeurLueScan());

        // Une plaque des fichiers FVV, tapée avec tirets et en minuscules : l'alerte, puis l'écran suivant.
        Contexte.valideVehicule(Contexte.jusquAuVehicule(201), "ab-123-cd");
        AlertDialog alerte = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alerte.isShowing());
        assertEquals("Veuillez contacter les services compétents", shadowOf(alerte).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        alerte.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Contexte.lance(ImputationActivity.class);
        assertEquals("AB-123-CD", BlockData.vehicule.getImmatriculation());

        // Un cycle d'un pays hors de la liste, avec sa plaque : pays inconnu (IGNORE), puis l'écran suivant.
        VehiculeActivity cycle = Contexte.jusquAuVehicule(201);
        Spinner genres = cycle.findViewById(R.id.sp_genre_vehicule);
        for (int i = 0; i < genres.getCount(); i++) {
            // Selects the spinner entry whose Item id is "CYCLE".
            if (((Item) genres.getItemAtPosition(i)).getId().equals("CYCLE")) genres.setSelection(i);
        }
        ((TextView) cycle.findViewById(R.id.txt_pays_vehicule)).setText("Atlantide");
        // "XY-12" is accepted for a cycle, while "AB-12-CD" was refused on the default vehicle
        // type. The unlisted country is stored as the IGNORE item.
        Contexte.valideVehicule(cycle, "XY-12");
        Contexte.lance(ImputationActivity.class);
        assertEquals("IGNORE", BlockData.vehicule.getPays().getId());
    }

    /** Les fichiers FVV que le démarrage range : l'archive fvv.zip du serveur de provisioning, intégrée par FVV. */
    private static void fvvDuServeur() throws Exception {
        // A one-slot array receives the JSON from the callback, which gets a step and a JSON
        // object. Only the JSON object is kept.
        JSONObject[] reponse = new JSONObject[1];
        new WsProvisioning(RuntimeEnvironment.getApplication(), (etape, json) -> reponse[0] = json, 1, Constants.CODE_CLIENT)
                .getRessource(new JSONArray().put("fvv.zip"));
        // getRessource answers asynchronously, so the test waits until the callback has filled the
        // slot.
        attend(() -> reponse[0] != null);
        File zip = new File(Constants.DIR_TEMP, "fvv.zip");
        // The first resource's fichierBin is Base64 text. It is decoded into DIR_TEMP/fvv.zip,
        // which FVV.integre then unpacks into DIR_FVV.
        Files.write(zip.toPath(), Base64.decode(reponse[0].getJSONArray("ressources").getJSONObject(0).getString("fichierBin"), Base64.DEFAULT));
        new FVV(new File(Constants.DIR_FVV)).integre(zip);
    }
}

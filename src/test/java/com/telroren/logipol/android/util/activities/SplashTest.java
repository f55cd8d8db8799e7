/*
 * Checks how the Splash launcher handles its permission request and what it starts next. Each test
 * builds the activity with Robolectric and lets demarre() run setup and return the request. It
 * then answers through onRequestPermissionsResult and advances the main looper's clock to see
 * whether LoginActivity starts and whether Splash finishes. Two tests change the package manager's
 * copy of the manifest first, either to name no startable class or to add background location.
 */
package com.telroren.logipol.android.util.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telroren.logipol.android.logipolve.LoginActivity;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Runs create, start and resume, asserts that CAMERA is among the permissions asked for, and
     * returns the request so the caller can answer it with its code.
     */
    private ShadowActivity.PermissionsRequest demarre(ActivityController<Splash> controller) {
        controller.setup();
        ShadowActivity.PermissionsRequest demande = shadowOf(controller.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(demande.requestedPermissions).contains(Manifest.permission.CAMERA));
        // the system's permission dialog is the first activity started
        shadowOf(controller.get()).getNextStartedActivity();
        return demande;
    }

    /**
     * Builds an answer as long as the request, with every entry set to one result. For example,
     * three permissions with PERMISSION_GRANTED give {0, 0, 0}.
     */
    private int[] resultats(String[] permissions, int resultat) {
        int[] r = new int[permissions.length];
        Arrays.fill(r, resultat);
        return r;
    }

    @Test
    public void cameraAccordeeDemarreLoginApresLeDelai() {
        // This is the intent a home-screen launcher sends.
        Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class, lanceur);
        ShadowActivity.PermissionsRequest demande = demarre(controller);
        Splash splash = controller.get();
        splash.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
                resultats(demande.requestedPermissions, PackageManager.PERMISSION_GRANTED));
        // At 1000 ms nothing has started; at 1600 ms LoginActivity has. So Splash's delay ends
        // between these two times.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent suivante = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), suivante.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Le manifeste de l'application, tel que le lanceur le lit. */
    private static PackageInfo manifeste() throws Exception {
        Context application = RuntimeEnvironment.getApplication();
        // This returns the package manager's own PackageInfo, so changes to it are seen by
        // activities built afterwards.
        return shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
    }

    @Test
    public void sansApplicationADemarrerLeLanceurSeFerme() throws Exception {
        Bundle classeInconnue = new Bundle();
        classeInconnue.putString("className", "com.telroren.logipol.android.logipolve.Inconnue");
        // le nom d'une classe qui n'existe pas, puis pas de meta-data du tout
        for (Bundle metaData : new Bundle[]{classeInconnue, null}) {
            // The first pass names a class that does not exist; the second removes the meta-data
            // entirely.
            manifeste().applicationInfo.metaData = metaData;
            ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class);
            ShadowActivity.PermissionsRequest demande = demarre(controller);
            Splash splash = controller.get();
            // The toast is already shown during setup, before any permission answer.
            assertEquals("L'application à démarrer n'a pas été trouvée", ShadowToast.getTextOfLatestToast());
            splash.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
                    resultats(demande.requestedPermissions, PackageManager.PERMISSION_GRANTED));
            // Two seconds is past the 1600 ms seen above, so any delayed start would have run by
            // now.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
    }

    @Test
    public void lArrierePlanDemandeAPartEtUneDemandeInterrompueFerme() throws Exception {
        PackageInfo info = manifeste();
        // The array is copied one element longer so background location can be appended as the
        // last permission.
        info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, info.requestedPermissions.length + 1);
        info.requestedPermissions[info.requestedPermissions.length - 1] = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class);
        ShadowActivity.PermissionsRequest demande = demarre(controller);
        // Background location is left out of the first request even though the manifest asks for
        // it.
        assertFalse(Arrays.asList(demande.requestedPermissions).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        // la demande interrompue rend des tableaux vides : rien ne démarre
        controller.get().onRequestPermissionsResult(demande.requestCode, new String[0], new int[0]);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cameraRefuseeTermineSansRienDemarrer() {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class);
        ShadowActivity.PermissionsRequest demande = demarre(controller);
        Splash splash = controller.get();
        splash.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
                resultats(demande.requestedPermissions, PackageManager.PERMISSION_DENIED));
        // Five seconds is well past the start delay, so a refused camera is shown not to start
        // anything late.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}

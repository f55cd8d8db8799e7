// Stand-in for the device that starts the app: the README's start command runs it (mvn -q test -Dtest=Lanceur).
package stubs.lanceur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telroren.logipol.android.util.activities.Splash;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.backoffice.BackOffice;

/**
 * Stand-in for the device that starts the app (the README's start command, not part of the test
 * run): starts the back-office stand-in (the card middleware's starts with the first screen),
 * launches Splash with the launcher intent, grants the permissions it asks for, lets its delay
 * pass, follows each activity started, then saves a screenshot of the current screen to
 * target/ecran.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Lanceur {

    @Test
    public void demarre() throws Exception {
        BackOffice.demarre();
        Application application = RuntimeEnvironment.getApplication();
        Intent lanceur = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity ecran = Robolectric.buildActivity(Splash.class, lanceur).setup().get();
        ShadowActivity.PermissionsRequest demande = shadowOf(ecran).getLastRequestedPermission();
        if (demande != null) {
            shadowOf(application).grantPermissions(demande.requestedPermissions);
            int[] accordees = new int[demande.requestedPermissions.length];
            Arrays.fill(accordees, PackageManager.PERMISSION_GRANTED);
            ecran.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, accordees);
        }
        for (int tour = 0; tour < 20; tour++) {
            laisseTourner(2000);
            Intent suivant = shadowOf(application).getNextStartedActivity();
            while (suivant != null && suivant.getComponent() == null) {
                suivant = shadowOf(application).getNextStartedActivity();
            }
            if (suivant == null) {
                break;
            }
            Class<? extends Activity> classe = Class.forName(suivant.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("écran : " + classe.getSimpleName());
            ecran = Robolectric.buildActivity(classe, suivant).setup().get();
        }
        View racine = ecran.getWindow().getDecorView().getRootView();
        Bitmap image = Bitmap.createBitmap(racine.getWidth(), racine.getHeight(), Bitmap.Config.ARGB_8888);
        racine.draw(new Canvas(image));
        try (FileOutputStream sortie = new FileOutputStream("target/ecran.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("écran courant : " + ecran.getClass().getSimpleName() + " (target/ecran.png)");
        textes(racine);
    }

    /** Le fil principal tourne pendant que les serveurs et les tâches de fond répondent. */
    private static void laisseTourner(long millis) throws InterruptedException {
        long fin = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void textes(View vue) {
        if (vue.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vue instanceof TextView && ((TextView) vue).getText().length() > 0) {
            System.out.println("  " + ((TextView) vue).getText());
        }
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                textes(((ViewGroup) vue).getChildAt(i));
            }
        }
    }
}

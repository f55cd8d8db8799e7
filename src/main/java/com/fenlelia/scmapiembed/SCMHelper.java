/*
 * Static lifecycle hooks that an activity calls to drive the shared card system and the embedded
 * server. On creation, it restores the native cache from a private file, sets up the card system
 * and starts the server, keeping the port. On pause, it writes the cache back to that file. The
 * other hooks delegate to the card system, so activityCreated must run before any of them.
 */
package com.fenlelia.scmapiembed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlelia.cardsystem.CardSystem;
import com.fenlelia.scmiddleware.SCWSSystem;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wrapper for {@link com.fenlelia.scmiddleware.SCWSSystem} methods
 *
 */
public class SCMHelper {

    private static CardSystem cardSystem;
    private static int port = -1;

    public static void activityCreated(Activity activity) {

        // Runs only on the first creation in a process, because cardSystem stays set afterwards.
        if (cardSystem == null) {
            try {
                FileInputStream in = activity.openFileInput("idossCache");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                in.close();
                SCWSSystem.restoreCache(bos.toByteArray());
            } catch (IOException e) {
                // A missing file, as on first run, ends here and setup continues without a cache.
                Log.i("idoss", "Failed to open cache file: " + e.getMessage());
            }

        }

        cardSystem = SCWSSystem.getCardSystem(activity.getApplicationContext());
        cardSystem.checkPermissions(activity);
        cardSystem.checkNfcTagIntent(activity.getIntent());

        try {
            // Returns the existing port if a server is already running.
            port = SCWSSystem.startServer(activity);
        } catch (IOException e) {
            // On failure, port keeps its earlier value, which is -1 before any successful start.
            Log.e("idoss", e.getMessage());
        }
    }

    public static void activityPaused(Activity activity) {
        cardSystem.pauseActivity(activity);

        try {
            // Saving on each pause lets the next process restore this cache. Write errors are
            // ignored.
            byte[] cache = SCWSSystem.extractCache();
            FileOutputStream fos = activity.openFileOutput("idossCache", Context.MODE_PRIVATE);
            fos.write(cache);
            fos.close();
        } catch (IOException e) {}
    }

    public static void activityResumed(Activity activity) {
        cardSystem.resumeActivity(activity);
    }

    public static void enableReaderMode(Activity activity) {
        cardSystem.enableReaderMode(activity);
    }

    public static void disableReaderMode(Activity activity) {
        cardSystem.disableReaderMode(activity);
    }

    public static void activityNewIntent(Intent intent) {
        cardSystem.checkNfcTagIntent(intent);
    }

    public static void reconnectNfc() {
        cardSystem.reconnectNfc();
    }

    /**
     * Returns -1 until a server has been started.
     */
    static int getServerPort() {
        return port;
    }
}

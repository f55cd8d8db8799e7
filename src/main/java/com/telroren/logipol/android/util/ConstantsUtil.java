/*
 * Holds process-wide static state that init fills once from an Activity. init picks a writable
 * base directory, on external storage or else under the data directory, and sets DIR_DATA to its
 * "data" subpath. It also stores the server URL, the device's Android ID, model and IMEI. Finally
 * it registers a connectivity receiver that keeps NETWORK_DISPONIBLE current and calls
 * WSQueue.run() whenever connectivity is reported. onStop unregisters that receiver.
 */
package com.telroren.logipol.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * les constantes de cette librairie
 */
public class ConstantsUtil {

    public final static String TAG = "LOGIPOL_CONSTANTS";

    static boolean CAN_WRITE = false;
    static String DIR_DATA;
    static boolean PHOTO_DISPONIBLE = false;
    static boolean NETWORK_DISPONIBLE = false;
    static String logonToken;
    static String ANDROID_ID;
    static String IMEI;
    static String TERMINAL_MODEL;
    static String LOGIPOL_SERVER = "https://www.serveur.example" ;
    private static BroadcastReceiver networkReceiver;

    /**
     * pActivity must be non-null, since its base context is read first.
     */
    public static void init(Activity pActivity, String pToken,String pUrl) {
        Context ctx = pActivity.getBaseContext();
        Log.d(TAG,"Init ConstantsUtil ---------------");
        // E.g. external storage "/sdcard" gives "/sdcard/logipolWeb"; if that directory cannot be
        // written, "<data dir>/logipolWeb" is tried instead.
        File base = new File(Environment.getExternalStorageDirectory()
                .getPath() + "/logipolWeb");
        creationRepertoire(base);
        if (!base.canWrite()) {
            base = new File(
                    Environment.getDataDirectory().getPath() + "/logipolWeb");
            creationRepertoire(base);
        }
        DIR_DATA = base.getAbsolutePath();
        // Only the path of the "data" subdirectory is stored; it is not created here.
        File dirData = new File(DIR_DATA + "/data");
        DIR_DATA = dirData.getAbsolutePath();
        LOGIPOL_SERVER = pUrl ;
        ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        GetAndroidVersion version = new GetAndroidVersion();
        TERMINAL_MODEL = MobileToolkit.getTelephoneModele() ;
        Log.d(TAG,"Version :" + version.getVersion());
        Log.d(TAG,"Build :" + version.getBuild());
        Log.d(TAG,"Release :" + version.getRelease());
        Log.d(TAG,"Base OS :" + version.getBaseOs());

        IMEI = MobileToolkit.getImei(ctx);

        // The flag is set to true at init, before any broadcast; the receiver then overwrites it
        // with each reported state.
        if (ctx != null){
            initReseau(ctx);
            NETWORK_DISPONIBLE = true ;
        }
    }

    /**
     * Creates a single level with mkdir, replacing a plain file of the same name. Results are not
     * checked, so init tests canWrite afterwards.
     */
    private static void creationRepertoire(File dir) {
        if (!dir.exists()) {
            dir.mkdir();
        } else {
            if (dir.isFile()) {
                dir.delete();
                dir.mkdir();
            }
        }
    }


    /**
     * Pour la gestion automatique du wifi
     *
     * @param ctx
     */
    private static void initReseau(Context ctx) {
        // On s'inscrit pour la réception des fins d'évènements réseau
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to false, so a broadcast without it counts as connected.
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                NETWORK_DISPONIBLE = !noConnectivity;
                if (NETWORK_DISPONIBLE) {
                    WSQueue.run();
                }
            }
        };
        ctx.registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Builds a multi-line text of the flags, token, device ids and server URL for logging.
     */
    public static String dump() {
        String dump = "";
        dump += "--- Dump des constantes de la librairie Util";
        dump += "\nOn peut écrire : " + CAN_WRITE;
        dump += "\nRéseau : " + NETWORK_DISPONIBLE;
        dump += "\nCaméra : " + PHOTO_DISPONIBLE;
        dump += "\n----------";
        dump += "\nToken : " + logonToken;
        dump += "" + ANDROID_ID;
        dump += "\nIMEI  : " + IMEI;
        dump += "\n----------";
        dump += "\nLOGIPOL_SERVER : " + LOGIPOL_SERVER;
        return dump;
    }

    public static boolean isLog() {
        return logonToken != null;
    }

    /**
     * Unregisters the receiver created by init; does nothing if init never registered one.
     */
    public static void onStop(Context pContext) {
        if (networkReceiver != null) {
            pContext.unregisterReceiver(networkReceiver);
        }
    }
}

/*
 * Runs an update check off the main thread, then installs a newer APK on the main thread.
 * doInBackground sends the running APK's timestamp, version number, name and dev flag to the
 * update service. If the answer says the version is not current, it downloads the APK into the
 * temp directory. onPostExecute starts the package installer when an update is wanted and the file
 * exists. It then hands the server's figures and an install flag to the optional callback. Any
 * failure in the background step cancels the install.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class CheckVersion extends AsyncTask<Void, Integer, Void> {
    final String TAG = "LOGIPOL_CHECK_VERSION";

    private Context context;
    private File apk;
    private String tempDir;
    private String nomApk ;


    /**
     * tsApkEnCours and versionEnCours describe the running APK and are sent to the server; tsApk,
     * minVersion and versionInstallee hold the server's answer and stay 0 when none arrives.
     */
    private long tsApkEnCours = 0 ;
    private int versionEnCours = 0 ;
    private boolean enDev ;
    private CheckVersionCallback callback ;
    private boolean necesiteUpdate = false ;
    private long tsApk = 0 ;
    private int minVersion = 0 ;
    private int versionInstallee = 0 ;
    private final static int PICK_CONTACT_REQUEST = 1;

    /**
     * The int timestamp is widened to long, and no callback is set.
     */
    public CheckVersion(Context ctx,String pApkNomApk,boolean pEnDev,int pApkTsApk,String pVersion,String pTempDir){
        init(ctx,pApkNomApk,pApkTsApk,pVersion,pEnDev,pTempDir,null) ;
    }

    public CheckVersion(Context ctx, String pApkNomApk, boolean pEnDev, long pApkTsApk, String pVersion, String pTempDir, CheckVersionCallback pCallback) {
        init(ctx,pApkNomApk,pApkTsApk,pVersion,pEnDev,pTempDir,pCallback) ;
    }

    private void init(Context ctx, String pApkNomApk, long pApkTsApk, String pVersion, boolean pEnDev, String pTempDir, CheckVersionCallback pCallback){
        context = ctx ;
        tempDir = pTempDir;
        nomApk = pApkNomApk;
        tsApkEnCours = pApkTsApk ;
        // Dots are removed before parsing, so "2.1.0" becomes 210; any other non-digit character
        // makes parseInt throw from the constructor.
        versionEnCours = Integer.parseInt(pVersion.replace(".","")) ;
        enDev = pEnDev ;
        callback = pCallback ;
        // E.g. tempDir "/tmp" and name "app" give "/tmp/app.apk", the file that is downloaded and
        // then installed.
        apk = new File(pTempDir + "/" + nomApk + ".apk");
    }


    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            WSServiceLogipol service = new WSServiceLogipol(context, "checkUpdate");
            service.checkUpdate(tsApkEnCours, versionEnCours, nomApk, enDev);
            JSONObject rep = service.execute().getObjet();
            Log.i(TAG,"retour ......... = " + (rep == null));
            if (rep != null) {
                Log.i(TAG,"retour ......... = ");
                Log.i(TAG,rep.toString());
                // An update is needed when versionOk is false; a missing key throws and ends in
                // the catch below.
                necesiteUpdate = !rep.getBoolean("versionOk");
                tsApk = rep.getInt("versionApk");
                minVersion = rep.getInt("versionMinimum");
                versionInstallee = rep.getInt("versionInstallee") ;
            }
            Log.i(TAG,"necesiteUpdate............ = " + necesiteUpdate);
            Log.i(TAG,"versionApk serveur........ = " + tsApk);
            // A negative current timestamp turns the update off, whatever the server answered.
            if (tsApkEnCours < 0){
                necesiteUpdate = false ;
            }
            if (necesiteUpdate) {
                Log.i(TAG, "-----------> On debute le DL de l'apk");
                URL url = new URL(WSServiceLogipol.URL + "/software?action=getUpdate&apk=" + nomApk + "&dev=" + enDev);
                URLConnection connexion = url.openConnection();
                connexion.connect();
                InputStream dl = new BufferedInputStream(url.openStream());
                // Any earlier copy is removed before writing; the download is then copied in
                // 1024-byte chunks.
                if (apk.exists()){
                    apk.delete();
                }
                OutputStream sortie = new FileOutputStream(apk);
                byte data[] = new byte[1024];
                int count;
                while ((count = dl.read(data)) != -1) {
                    sortie.write(data, 0, count);
                }
                sortie.flush();
                sortie.close();
                dl.close();
            }
        } catch (Exception e) {
            Log.e(TAG,"-----------> Well that didn't work out so well...");
            Log.w(TAG, e);
            // A download cut short leaves a partial apk: nothing is installed.
            necesiteUpdate = false;
        }
        return null;
    }



    @Override
    protected void onPostExecute(Void unused) {
                // Runs on the main thread after doInBackground; the installer starts only if an
                // update was wanted and the file is present.
                if (necesiteUpdate && apk.exists()){
                    Intent intent = new Intent();
                    // NEW_TASK lets startActivity work from a context that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);

                    Log.d(TAG,"Avant ..... com.telroren.logipol.android.provider");
                    Log.d(TAG,"     " + apk.getAbsolutePath() );
                    Log.d(TAG,"     " + context.getContentResolver().getType(Uri.fromFile(apk)));
                    Log.d(TAG,"     " + Environment.getExternalStorageDirectory());
                    // From Android 7 (N) a file:// URI in an intent throws, so a content URI is given.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The authority is the package name plus ".provider", and must match a
                        // FileProvider declared by the app whose paths cover tempDir.
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk);
                        Log.d(TAG,uri.toString());
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // ReadUri
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Log.d(TAG,"On installe le nouvel apk [" + tsApk + "]");
                        context.startActivity(intent);
                    }else{
                        Uri uri = Uri.fromFile(apk);
                        Log.d(TAG,uri.toString());
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        Log.d(TAG,"On installe le nouvel apk [" + tsApk + "]");
                        context.startActivity(intent);
                    }
                }
                // Pour le demarrage en auto. En appelant
                // CheckVersionCallback.onUpdateVersion(x,x,x,x,booleen)
                // un programme peut se mettre à l'écoute
                if (callback != null){
                    // The callback is told of every outcome; the last argument is true only on the
                    // path that started the installer.
                    callback.onUpdateVersion(tsApk,nomApk,minVersion,versionInstallee,(necesiteUpdate && apk.exists())) ;
                }
                Log.d(TAG,"------------> installation OK");
            }
}

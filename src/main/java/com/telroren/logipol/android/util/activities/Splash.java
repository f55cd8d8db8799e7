/*
 * Starts a target activity named in the application's manifest meta-data after a short delay, once
 * the runtime permissions are in place. onCreate resolves the class from the "className" meta-data
 * entry and builds a single Runnable that starts it and closes the splash. That Runnable is posted
 * with DELAY straight away when every permission is already granted, or from
 * onRequestPermissionsResult after the user answers. The permission list comes from the package's
 * own declared permissions, with a fixed list of five as fallback.
 */
package com.telroren.logipol.android.util.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.telroren.logipol.android.util.UtilPermissions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Splash extends Activity {

    private final String TAG = "Logipol_SPLASH";
    private static final int PERMISSION_ALL = 0;
    /**
     * Delay in milliseconds before the target activity starts, used on both the already-granted
     * path and the just-asked path.
     */
    private int DELAY = 1500;

    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Class<?> activityToRun;
            try {
                Bundle metaData = getPackageManager()
                        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                        .metaData;
                // metaData is null when the manifest declares no meta-data for the application,
                // which ends in the "not found" toast.
                String componentClass = metaData != null ? metaData.getString("className") : null;
                if (componentClass != null) {
                    // The value must be a fully qualified class name for Class.forName to find it.
                    activityToRun = Class.forName(componentClass);
                }else{
                    activityToRun = null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                activityToRun = null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                activityToRun = null;
            }
            if (activityToRun == null) {
                Toast.makeText(this, "L'application à démarrer n'a pas été trouvée", Toast.LENGTH_LONG).show();
            }
            // Created in onCreate, so it is bound to the main thread's Looper and the Runnable
            // runs there.
            handler = new Handler();
            // activityToRun is assigned in several branches, so a final copy is needed for the
            // anonymous Runnable to capture it.
            final Class<?> finalActivityToRun = activityToRun;
            runnable = new Runnable() {
                @Override
                public void run() {
                    // With no application found (toast above) the splash only closes.
                    if (finalActivityToRun != null) {
                        Intent intent = new Intent(Splash.this, finalActivityToRun);
                        startActivity(intent);
                    }
                    finish();
                }
            };
        PackageInfo info = null;
        try {
            // GET_PERMISSIONS is what fills requestedPermissions on the returned PackageInfo.
            info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String[] permissionsDemandees = null;
        if(info!=null){
            permissionsDemandees = info.requestedPermissions;
        }else {
            // Used only when this package's own info cannot be read.
            String [] listeDesPermissionsSup= {
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            };
            permissionsDemandees = listeDesPermissionsSup;
        }
        Log.d(TAG,"Liste des permissions pour "+getPackageName()+" : "+Arrays.toString(permissionsDemandees));
        // If any permission in the list is missing, the whole list is requested, apart from
        // background location.
        if (!UtilPermissions.hasPermissions(this, permissionsDemandees)) {
            String [] listeDesPermissions = permissionsDemandees;
            for(int i=0;i<listeDesPermissions.length;i++){
                // On API 29 and above, background location is removed from this request, because
                // Android requires it to be requested separately from foreground location. Only
                // the first occurrence is removed, from a copy of the array.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && listeDesPermissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                    String[] sansArrierePlan = new String[listeDesPermissions.length - 1];
                    System.arraycopy(listeDesPermissions, 0, sansArrierePlan, 0, i);
                    System.arraycopy(listeDesPermissions, i + 1, sansArrierePlan, i, sansArrierePlan.length - i);
                    listeDesPermissions = sansArrierePlan;
                    break;
                }
            }
            // The Runnable is not posted here, so nothing launches until the answer reaches
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, listeDesPermissions, PERMISSION_ALL);
        }else{
            handler.postDelayed(runnable,DELAY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // grantResults is parallel to permissions, so the same index pairs each name with its
        // result; requestCode is not checked.
        Map<String,Integer> perms = new HashMap<String,Integer>();
        int iPerm = 0;
        for(String perm:permissions){
            perms.put(perm,grantResults[iPerm]);
            iPerm++;
        }
          // Only the camera decides. Without it, or with no answer for it (an interrupted request),
          // the splash closes without launching anything. Other refusals are ignored.
          if(!Integer.valueOf(PackageManager.PERMISSION_GRANTED).equals(perms.get(Manifest.permission.CAMERA)))
            {
            Toast.makeText(this, "Camera are a must", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            handler.postDelayed(runnable,DELAY);
        }
    }
}

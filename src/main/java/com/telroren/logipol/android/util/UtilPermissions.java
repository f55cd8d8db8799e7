package com.telroren.logipol.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Vérification des permissions accordées à l'application.
 */
public class UtilPermissions {

    /**
     * Indique si toutes les permissions demandées sont accordées. Un tableau null ne demande
     * rien et renvoie donc true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}

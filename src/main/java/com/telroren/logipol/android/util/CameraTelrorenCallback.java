package com.telroren.logipol.android.util;

/**
 * Type du paramètre de CheckVersionCallback.setCallback ; il ne déclare aucune méthode.
 */
public interface CameraTelrorenCallback {
}

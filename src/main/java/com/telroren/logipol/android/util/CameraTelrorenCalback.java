package com.telroren.logipol.android.util;

/**
 * Type du paramètre de CheckVersionCallback.setCalback ; il ne déclare aucune méthode.
 */
public interface CameraTelrorenCalback {
}

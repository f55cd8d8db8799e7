package com.telroren.logipol.android.util.scanPieceIdentite;

import android.hardware.Camera;

/**
 * Caméra de lecture de la bande MRZ, avec la mise au point répétée d'AutoFocusManager.
 */
public final class CameraMrz {

    private Camera camera;
    private AutoFocusManager autoFocus;

    public void ouvre() {
        camera = Camera.open();
        autoFocus = new AutoFocusManager(camera);
    }

    public void ferme() {
        if (camera != null) {
            autoFocus.stop();
            camera.release();
            camera = null;
        }
    }
}

/*
 * Polls the camera text on the main thread every INTERVALLE_MS until PlaqueUtil.checkPlaqueScan
 * finds a plate in it. It then returns that plate in the "resultatScan" extra with RESULT_OK and
 * finishes; this screen opens no camera of its own.
 */
package com.telroren.logipol.android.util.scanPlaque;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.util.PlaqueUtil;

import stubs.camera.TexteCamera;

/**
 * Lecture d'une plaque d'immatriculation par la caméra : le texte lu est relu toutes les
 * INTERVALLE_MS jusqu'à ce qu'une plaque y soit trouvée, rendue dans "resultatScan".
 */
public class ScanActivity extends AppCompatActivity {

    private static final long INTERVALLE_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable lecture = new Runnable() {
        @Override
        public void run() {
            String texte = TexteCamera.lit();
            // A null read skips the check and counts as no plate, so the runnable is posted again.
            String plaque = texte == null ? null : PlaqueUtil.checkPlaqueScan(PlaqueUtil.TAB_PLAQUES_FPS, texte);
            if (plaque != null) {
                setResult(RESULT_OK, new Intent().putExtra("resultatScan", plaque));
                finish();
            } else {
                handler.postDelayed(this, INTERVALLE_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.post(lecture);
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable stops the polling when the screen closes before a plate is found.
        handler.removeCallbacks(lecture);
        super.onDestroy();
    }
}

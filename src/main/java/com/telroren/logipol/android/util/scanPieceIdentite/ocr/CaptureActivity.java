/*
 * Opens the camera, then polls the text it reads on the main thread until that text forms a valid
 * MRZ. It then returns the decoded result, as text, in the "json" extra with RESULT_OK and
 * finishes.
 */
package com.telroren.logipol.android.util.scanPieceIdentite.ocr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.util.scanPieceIdentite.CameraMrz;
import com.telroren.logipol.android.util.scanPieceIdentite.DecodeMRZUtil;

import stubs.camera.TexteCamera;

/**
 * Lecture de la bande MRZ d'une carte d'identité : le texte lu est relu toutes les
 * INTERVALLE_MS jusqu'à ce que DecodeMRZUtil l'accepte, puis rendu décodé dans "json".
 */
public class CaptureActivity extends AppCompatActivity {

    private static final long INTERVALLE_MS = 500;

    private final CameraMrz camera = new CameraMrz();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable lecture = new Runnable() {
        @Override
        public void run() {
            String texte = TexteCamera.lit();
            // A null text never reaches isValidMRZ. On any failed read the runnable reposts
            // itself, so polling lasts until a valid read or onDestroy.
            if (texte != null && DecodeMRZUtil.isValidMRZ(texte)) {
                setResult(RESULT_OK, new Intent().putExtra("json", DecodeMRZUtil.decodeMRZ(texte).toString()));
                finish();
            } else {
                handler.postDelayed(this, INTERVALLE_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        camera.ouvre();
        handler.post(lecture);
    }

    @Override
    protected void onDestroy() {
        // The pending read is removed before the camera is closed, so no further read is scheduled
        // once the camera is released.
        handler.removeCallbacks(lecture);
        camera.ferme();
        super.onDestroy();
    }
}

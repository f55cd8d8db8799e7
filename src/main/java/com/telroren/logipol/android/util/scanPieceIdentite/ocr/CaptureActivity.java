package com.telroren.logipol.android.util.scanPieceIdentite.ocr;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lecture de la bande MRZ d'une carte d'identité par la caméra.
 */
public class CaptureActivity extends AppCompatActivity {
}

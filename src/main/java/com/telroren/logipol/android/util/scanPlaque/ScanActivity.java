package com.telroren.logipol.android.util.scanPlaque;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lecture d'une plaque d'immatriculation par la caméra.
 */
public class ScanActivity extends AppCompatActivity {
}

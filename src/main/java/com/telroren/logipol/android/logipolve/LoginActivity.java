package com.telroren.logipol.android.logipolve;

import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;

/**
 * Démarrage de l'application et menu.
 */
public class LoginActivity extends BaseActivityLVe {
}

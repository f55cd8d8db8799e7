package com.telroren.logipol.android.util.topsnackbar;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar affichée en haut de l'écran. Elle s'appuie sur la Snackbar de Material, dont la vue
 * est placée en haut et apparaît en fondu au lieu de monter depuis le bas.
 */
public class TSnackbar {

    private final Snackbar snackbar;

    private TSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /**
     * Mêmes paramètres que Snackbar.make : duration vaut Snackbar.LENGTH_SHORT (-1),
     * LENGTH_LONG (0) ou LENGTH_INDEFINITE (-2). Le texte est dans la vue d'id snackbar_text.
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        View snackbarView = snackbar.getView();
        // Snackbar.make place sa vue dans un FrameLayout (le décor de la fenêtre pour
        // afficheTopSnackbar), en bas ; elle passe ici en haut.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        snackbarView.setLayoutParams(params);
        return new TSnackbar(snackbar);
    }

    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }
}

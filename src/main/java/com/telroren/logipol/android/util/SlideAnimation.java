package com.telroren.logipol.android.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fait passer la hauteur d'une vue de fromHeight à toHeight pour la déplier ou la replier.
 * L'appelant fixe la durée et l'interpolateur.
 */
public class SlideAnimation extends Animation {

    private View view;
    private int fromHeight;
    private int toHeight;

    public SlideAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

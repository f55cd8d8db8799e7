/*
 * Image view whose measured height is forced to equal its measured width, so it always lays out as
 * a square.
 */
package com.telroren.logipol.android.logipolve.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

	public SquareImageView(Context context) {
		super(context);
	}



	public SquareImageView(Context context, AttributeSet pAttrs) {
		super(context, pAttrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent measure runs first, so getMeasuredWidth already holds the width chosen from
		// the measure specs before it is reused as the height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Hauteur alignée sur la largeur pour garder une vue carrée
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}

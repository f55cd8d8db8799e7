package com.telroren.logipol.android.logipolve.traitement;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Application class: holds the activity in front, set by BaseActivityLVe, so that dialogs and
 * snackbars are shown on it.
 */
public class LVeManager extends Application {

	private AppCompatActivity currentActivity = null;

	public AppCompatActivity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * BaseActivityLVe passes null when the current activity is destroyed.
	 */
	public void setCurrentActivity(AppCompatActivity currentActivity) {
		this.currentActivity = currentActivity;
	}
}

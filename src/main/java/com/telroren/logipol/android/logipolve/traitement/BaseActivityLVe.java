/*
 * Base activity for the app's screens. On create and on resume it registers itself as the current
 * activity on the application object and reports each lifecycle step to SCMHelper. On resume it
 * asks the card to reconnect NFC when a card exists and an agent is connected. On pause it
 * serializes an entry in progress to a file named after the agent's matricule so the entry can be
 * resumed. onCreate must run first, because it sets the lveManager field that the other callbacks
 * use.
 */
package com.telroren.logipol.android.logipolve.traitement;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.BlockData;
import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.util.CustomExceptionHandler;
import com.fenlelia.scmapiembed.SCMHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class BaseActivityLVe extends AppCompatActivity {
	protected LVeManager lveManager;
	private static final String TAG = "BASE_ACTIVITY";

	public BaseActivityLVe(){
		super();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		//SCM
		SCMHelper.activityCreated(this);
		// The application object must be an LVeManager, or this cast throws ClassCastException.
		lveManager = (LVeManager) getApplicationContext();
		lveManager.setCurrentActivity(this);

		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
	}

	@Override
	protected void onResume() {        
		Log.d(TAG, "onResume");        
		super.onResume();  

		//SCM
		SCMHelper.activityResumed(this);
		lveManager.setCurrentActivity(this);
		if(Constants.CARTE != null && Constants.AGENT_CONNECTE){
			Constants.CARTE.reconnecteNFC();
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// Saved before super.onPause(). For example, matricule "A12" gives DIR_PVE +
		// "/blockdata_A12.ser". An IOException is only printed, and the pause goes on.
		if (BlockData.bSaisieEnCours) {
			//sauvegarder la saisie en cours pour pouvoir la reprendre
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(new File(Constants.DIR_PVE + "/blockdata_" + BlockData.agentVerbalisateur.getMatricule() + ".ser"));
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fos);
				objectOutputStream.writeObject(new BlockData());
				objectOutputStream.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onPause();        

		//SCM
		SCMHelper.activityPaused(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		//SCM
		SCMHelper.activityNewIntent(intent);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		clearReferences();
		super.onDestroy();
	}

	private void clearReferences(){
		// Cleared only if this is still the registered activity, so a newer activity that
		// registered itself in its own onCreate or onResume is not erased.
		if(this.equals(lveManager.getCurrentActivity())){
			lveManager.setCurrentActivity(null);
		}
	}
}

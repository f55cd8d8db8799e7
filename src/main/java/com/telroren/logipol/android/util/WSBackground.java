package com.telroren.logipol.android.util;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an AppelServeur off the UI thread and hands the JSON reply to its callback on the UI
 * thread.
 */
public class WSBackground extends AsyncTask<Object, Object, JSONObject> {
	private final String				TAG = "WS_BGK";
	private AppelServeur				ws;
	private String						user;
	private String						password;
	private JSONObject					reponse = new JSONObject();

	public WSBackground(AppelServeur pWS) {
		ws = pWS;
	}

	@Override
	protected JSONObject doInBackground(Object... params) {
		try {
			reponse = ws.execute();
			return reponse;
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			reponse = null;
		}
		// If execute() threw, null is returned, so onPostExecute hands on the error 10 object
		// built for a null reply.
		return reponse;
	}

	@Override
	protected void onPostExecute(JSONObject result) { 			// transmet la réponse au callback de l'appel
		try {
			if (result == null) {
				result = new JSONObject();
				result.put("error", 10);
				result.put("message", "Retour null dans onPostExecute().");
				Log.d(TAG, "Retour en erreur");
				Log.d(TAG, result.toString(3));
			}
			WSCallback vCallback = ws.getCallback();
			if(vCallback!=null){
				vCallback.onResultWS(ws.getCleCallback(), result);
			}

		} catch (JSONException e) {
			Log.e(TAG, "Exception", e);
		}
	}

}

/*
 * Keeps a list of pending WS calls in one static instance, me, and drains it on an AsyncTask
 * background thread. The list is written to wsQueue.ser under ConstantsUtil.DIR_DATA whenever an
 * element is added or removed. Each pass runs the first type-2 element if there is one, otherwise
 * the head, and removes it when its call returns code 0 or it has no action; it then sleeps two
 * seconds and repeats until the list is empty. init sets the Context and reloads the saved queue,
 * which replaces me, so stored calls survive a restart.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WSQueue implements Serializable {
	private static final long	serialVersionUID	= 2205215729145255971L;
	private static final String QUEUE_FILENAME = "wsQueue.ser";

	private List<QueueElement> lElements = new ArrayList<QueueElement>();
	private long id = System.currentTimeMillis();
	private long ts = 0;
	/**
	 * Transient flag set while a drain loop runs; runInternal and doInBackground both return early
	 * when it is set.
	 */
	private transient boolean running = false;
	private Context context;

	private static WSQueue me = new WSQueue();



	public static void init(Context pContext) {
		me.initInternal(pContext);
	}

	private void initInternal(Context pContext) {
		Log.i("LOGIPOL_CONSTANTS", "WSQueue init");
		context = pContext;
		load();
		// load() may have replaced me with the saved queue: that one is run.
		me.runInternal();
	}

	public static void ajouteCall(WS pWS) {
		me.ajouteCallInternal(pWS);
	}

	private void ajouteCallInternal(WS pWS) {
		QueueElement vET = new QueueElement(pWS);
		lElements.add(vET);
		// Saved before the run starts, so the call is on disk even if the process stops before it
		// is sent.
		save();
		runInternal();
	}

	public static void run() {
		me.runInternal();
	}

	private void runInternal() {
		if (running) return;
		new QueueThread().execute();
	}

	private class QueueThread extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (running) {
				return null;
			}
			// A call that keeps failing while it has a non-null action stays in the list and is
			// retried on later passes, so the loop ends only once every element is removed.
			while (lElements.size() != 0) {
				Log.i("LOGIPOL_CONSTANTS_run", "Run Queue --- " + lElements.size() + " [" + me.id + "]");

				running = true;
				// On recherche s'il y a des éléments de type 2 à traiter en priorité
				boolean vTraitementDecl = false;
				// One element is handled per pass and the scan restarts each time, so while any
				// type-2 element remains, even one that keeps failing, the others wait.
				for (int i = 0; i < lElements.size(); i++) {
					if (lElements.get(i).getType() == 2) {
						process(i);
						vTraitementDecl = true;
						break;
					}
				}
				if (! vTraitementDecl) {
					// 1ere opération de la file
					process(0);
				}

				if (lElements.size() != 0) {
					Log.i("LOGIPOL_CONSTANTS_run", "Run Queue --- dump [" + me.id + "]");
					Log.i("LOGIPOL_CONSTANTS_run", "TS = " + ts);
					Log.i("LOGIPOL_CONSTANTS_run", dump());
				}
				try {
					Log.i("LOGIPOL_CONSTANTS_run", "Run Queue --- Wait [" + me.id + "]");
					// The pause follows every call, successful or not, so three calls that all
					// succeed take at least six seconds.
					Thread.sleep(2000);
					Log.i("LOGIPOL_CONSTANTS_run", "Run Queue --- end Wait [" + me.id + "]");
				} catch (InterruptedException e) {
				}
			}
			running = false;
			Log.i("LOGIPOL_CONSTANTS_run", "Fin run --- [" + me.id + "]");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			running = false;
			Log.i("LOGIPOL_CONSTANTS_run", "Fin run onPostExecute --- [" + me.id + "]");
		}

		private void process(int i) {
			QueueElement vET = lElements.get(i);
			int vErrorCode = vET.getRunner(context).appelServeur().getCode();
			// An element with no action is dropped after one attempt whatever its code; a failed
			// one stays, and the file already holds it.
			if (vErrorCode == 0 || vET.getAction() == null) {
				lElements.remove(i);
				save();
			}
			ts = System.currentTimeMillis();
		}

	}


	public void load() {
		Log.i("LOGIPOL_CONSTANTS", "--- Loading WSQueue ---");
		try {
			File vFile = new File(ConstantsUtil.DIR_DATA + "/" + QUEUE_FILENAME);
			if (vFile.exists()) {
				// The context is read from the current instance because the stored form does not
				// carry it.
				Context vContext = me.context;
				FileInputStream vFIS = new FileInputStream(vFile);
				ObjectInputStream in = new ObjectInputStream(vFIS);
				me = (WSQueue) in.readObject();
				in.close();
				me.context = vContext;
			} else {
				save();
			}
		} catch (Exception e) {
			Log.w("LOGIPOL_CONSTANTS", e);
		}
		Log.i("LOGIPOL_CONSTANTS", me.dump());
	}

	public void save() {
		Log.i("LOGIPOL_CONSTANTS", "--- Saving WSQueue ----" + lElements.size());
		if (ConstantsUtil.DIR_DATA != null) {
			try {
				FileOutputStream vFOS = new FileOutputStream(ConstantsUtil.DIR_DATA + "/" + QUEUE_FILENAME);
				ObjectOutputStream out = new ObjectOutputStream(vFOS);
				out.writeObject(me);
				out.close();
			} catch (Exception e) {
				Log.w("LOGIPOL_CONSTANTS", e);
			}
		}
	}

	public String dump() {
		String vResult = "";
		for (int i = 0; i < lElements.size(); i++) {
			vResult += "\n" + lElements.get(i).toString();
		}
		if (vResult.startsWith("\n")) vResult = vResult.substring(1);
		return vResult;
	}

	public void dump(PrintStream out) {
		out.println("--- Dump TokenPostCache ---");
		out.println("  Nb éléments : " + lElements.size());
		out.println("  Dernier run : " + ts);
		out.println("---------------------------");
		out.println(dump());
		out.println("---------------------------");
	}

	/**
	 * Writes only the element count, as a boxed Integer, and then each element; id, ts and context
	 * are not stored, so after a load id and ts are 0.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.writeObject(lElements.size());
		for (int i = 0; i < lElements.size(); i++) {
			out.writeObject(lElements.get(i));
		}
    }
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reads in the order writeObject wrote: the Integer count, then that many elements.
		int vNb = (Integer) in.readObject();
    	lElements = new ArrayList<QueueElement>();
		for (int i = 0; i < vNb; i++) {
			QueueElement vET = (QueueElement) in.readObject();
			lElements.add(vET);
		}
    }
}

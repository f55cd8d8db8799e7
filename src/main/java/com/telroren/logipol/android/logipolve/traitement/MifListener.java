package com.telroren.logipol.android.logipolve.traitement;

import com.telroren.logipol.android.logipolve.objets.RapportErreur;

/**
 * Interface Listener pour les évènements de MifManager
 *
 */
public interface MifListener {
	/**
	 * Called with the error report when a MifManager operation fails.
	 */
	public void mifEnErreur(RapportErreur rapportErreur);
}

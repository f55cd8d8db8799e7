/*
 * Records how a plate value was entered, typed or scanned, plus the raw text a scan produced; all
 * three fields start as false or null and change only through the setters.
 */
package com.telroren.logipol.android.logipolve.objets;

public class Statistique {

	/**
	 * The two flags are independent, so setting one does not clear the other.
	 */
	private boolean plaqueTapee;
	private boolean plaqueScannee;
	private String valeurLueScan;
	
	public boolean isPlaqueTapee() {
		return plaqueTapee;
	}
	
	public void setPlaqueTapee(boolean plaqueTapee) {
		this.plaqueTapee = plaqueTapee;
	}
	
	public boolean isPlaqueScannee() {
		return plaqueScannee;
	}
	
	public void setPlaqueScannee(boolean plaqueScannee) {
		this.plaqueScannee = plaqueScannee;
	}
	
	public String getValeurLueScan() {
		return valeurLueScan;
	}
	
	public void setValeurLueScan(String valeurLueScan) {
		this.valeurLueScan = valeurLueScan;
	}
}

/*
 * Wraps an Android IsoDep tag as a card reader. setIsoDep closes any previous tag, connects the
 * new one, marks the card present and starts a half-second poll on the handler. The poll and
 * connect both go through isCardPresent. It reports false once presence is cleared; otherwise it
 * tries one reconnect when the link has dropped, and clears presence and notifies listeners if
 * that fails. The pres and dep fields are guarded by this object's monitor, while listener
 * notification runs outside it.
 */
package com.fenlelia.cardsystem;

import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

/**
 * NFC card reader interface.
 */
public class NfcCardReader extends CardReader {

    private IsoDep dep;
    /**
     * Set true only after a successful connect in setIsoDep; cleared when a reconnect fails or the
     * tag is set to null.
     */
    private boolean pres = false;

    private Handler handler = new Handler();

    // Polls the card presence every 500 ms while the card stays present
    private Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            // The poll stops rescheduling itself as soon as presence is false, so a lost card ends
            // the loop until setIsoDep starts it again.
            if (isCardPresent()) {
                handler.postDelayed(statusChecker, 500);
            }
        }
    };

    public NfcCardReader(CardSystem cs) {
        super(cs);
    }

    public void reconnect() {
        if (dep != null) {
            try {
                Log.i("idoss", "Try explicitly reconnecting NFC ISO-DEP");
                // A disconnected link is not reopened here; reopening it is left to isCardPresent.
                if (dep.isConnected()) {
                    dep.close();
                    dep.connect();
                }
                Log.i("idoss", "Reconnect successful");
            } catch (IOException e) {
                Log.i("idoss", "Reconnect failed: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean isCardPresent() {
        boolean ok = false;
        boolean notify = false;
        // The notify decision is made inside the lock and acted on after release, so listeners run
        // without holding this object's monitor.
        synchronized (this) {
            if (! pres) {
                return false;
            }

            if ((dep != null) && (dep.isConnected())) {
                ok = true;
            }

            if (ok == false) {
                try {
                    Log.i("idoss", "Try reconnecting NFC ISO-DEP");
                    dep.connect();
                    Log.i("idoss", "Reconnect successful");
                    ok = true;
                } catch (IOException e) {
                    Log.i("idoss", "Reconnect failed: " + e.getMessage());
                    pres = false;
                    notify = true;
                }
            }
        }
        if (notify) {
            notifyStatusChange();
        }
        return ok;
    }

    @Override
    public CardConnection connect() throws CardSystemException {
        if (! isCardPresent()) {
            throw new CardNotPresentException("Card not present");
        }
        return new NfcCardConnection(dep);
    }

    /**
     * Sets the NFC ISO-DEP interface for the NfcCardReader.
     *
     * @param isoDep an IsoDep instance, or null
     */
    void setIsoDep(IsoDep isoDep) {
        synchronized (this) {
            if (this.dep != null) {
                try {
                    this.dep.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            this.dep = isoDep;
            if (isoDep != null) {
                try {
                    Log.i("idoss", "Connecting NFC ISO-DEP");
                    isoDep.connect();
                    pres = true;
                    // The 10000 ms transceive timeout is applied only after the connection and the
                    // poll are in place.
                    handler.postDelayed(statusChecker, 500);
                    isoDep.setTimeout(10000);
                } catch (IOException e) {
                    Log.i("idoss", "Connection failed: " + e.getMessage());
                }
            } else {
                Log.i("idoss", "NFC ISO-DEP null");
                // The previous tag is closed and no new one replaces it: no card any more.
                pres = false;
            }
        }
        Log.i("idoss", "notify status change");
        // Listeners are notified after every call, whether the new tag connected, failed to
        // connect or was null.
        notifyStatusChange();
    }

    @Override
    public String getDeviceAddress() {
        return "NfcCardReader";
    }

    @Override
    public String getName() {
        return "NFC Interface";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

}

/*
 * Wraps an IsoDep tag from the embedded NFC reader as a CardConnection: commands go straight to
 * transceive, presence follows the tag's connection state, and transceive IOExceptions become
 * CardSystemException.
 */
package com.fenlelia.cardsystem;

import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;

public class NfcCardConnection extends CardConnection {

    private final IsoDep dep;

    public NfcCardConnection(IsoDep dep) {
        this.dep = dep;
    }

    @Override
    public boolean isPresent() {
        // Reports presence as the IsoDep connection state, so a tag that has left the field or was
        // never connected counts as absent.
        return dep.isConnected();
    }

    @Override
    public int getProtocol() {
        return CardConnection.PROTOCOL_T1;
    }

    @Override
    public byte[] sendCommand(byte[] apdu) throws CardSystemException {
        try {
            return dep.transceive(apdu);
        } catch (IOException e) {
            Log.e("idoss", "Transceive error", e);
            throw new CardSystemException(e.getMessage());
        }
    }

    @Override
    public void close() {
        // Nothing to release for an NFC connection
    }

    public boolean isKeepAliveRequired() {
        // NFC connections ask for keep-alive, unlike the CardConnection default of false.
        return true;
    }
}

package com.fenlelia.cardsystem;

import android.util.Log;

/**
 * Represents a smart card reader attached to the Android device.
 */
public abstract class CardReader {
    /**
     * Used only to forward status changes to the application.
     */
    private CardSystem system;

    public CardReader(CardSystem system) {
        this.system = system;
    }

    /**
     * Is the reader hardware attached to the Android device? Is used by Bluetooth reader to see if it is connected?
     */
    public abstract boolean isAvailable();

    /**
     * Is a smart card inserted into the reader?
     */
    public abstract boolean isCardPresent();

    /**
     * Names must be unique within a CardSystem, because adding a reader whose name is already used
     * throws CardSystemError.
     */
    public abstract String getName();

    public abstract String getDeviceAddress();

    /**
     * Connect to the card and return a connection which can be used for transactions with the card.
     */
    public abstract CardConnection connect() throws CardSystemException;

    /**
     * Called from subclasses when something changes in the reader, for instance if the card has been inserted.
     * The implementer of CardSystem can then update the user interface etc.
     */
    protected void notifyStatusChange() {
        // The CardSystem callback runs on whatever thread the subclass calls this from.
        Log.i("idoss", "Reader "+getName()+" status change");
        system.notifyStatusChange(this);
    }
}

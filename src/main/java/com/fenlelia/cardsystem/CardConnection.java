package com.fenlelia.cardsystem;

/**
 * Represents an active connection with a reader and a card.
 */
public abstract class CardConnection {

    /** The T=0 protocol : byte based and half duplex */
    public static final int PROTOCOL_T0 = 1;
    /** The T=1 protocol in transparent mode: block based and half duplex */
    public static final int PROTOCOL_T1 = 2;

    /**
     * The reader is connected and the card still there
     */
    public abstract boolean isPresent();

    /**
     * The protocol used for transmitting commands to the card.
     */
    public abstract int getProtocol();

    /**
     * Send a command to the card.
     * Note: In case this is a (ACS) Bluetooth reader then only one operation is valid at a time.
     */
    public abstract byte[] sendCommand(byte[] apdu) throws CardSystemException;

    /**
     * Close the connection with the card.
     */
    public abstract void close();

    /**
     * If a NFC reader this will return true so a applied management solution can facilitate 'keep alive' messages from the system to
     * keep the connection alive.
     */
    public boolean isKeepAliveRequired() { return false; }
}

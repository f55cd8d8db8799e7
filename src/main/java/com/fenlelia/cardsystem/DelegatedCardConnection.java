package com.fenlelia.cardsystem;

/**
 * Handle that forwards to its reader. It registers in the constructor so the reader can mark it
 * removed.
 */
class DelegatedCardConnection extends CardConnection {

    /** Reference to reader used for the connection */
    private CardReaderWithDelegatedConnection reader;

    /** marked true or false if card has been removed*/
    boolean removed;

    public DelegatedCardConnection(CardReaderWithDelegatedConnection reader) {
        this.reader = reader;
        removed = false;
        reader.connectionAdded(this);
    }

    @Override
    public boolean isPresent() {
        return !removed;
    }

    @Override
    public int getProtocol() {
        return reader.getProtocol();
    }

    @Override
    public byte[] sendCommand(byte[] apdu) throws CardSystemException {
        return reader.sendCardCommand(apdu);
    }

    @Override
    public void close() {
        // Only unregisters. Nothing is sent to the card.
        reader.connectionClosed(this);
    }
}

package com.fenlelia.cardsystem;

import java.util.LinkedList;
import java.util.List;

/**
 * Base class for all readers using a DelegatedCardConnection to link the connections with the reader.
 */
abstract class CardReaderWithDelegatedConnection extends CardReader {

    /** List is only create on first use */
    private List<DelegatedCardConnection> activeConnections;

    /**
     * Connections are registered here so it can be notified when the card is removed.
     */
    synchronized void connectionAdded(DelegatedCardConnection connection) {
        if (activeConnections == null) {
            activeConnections = new LinkedList<>();
        }
        activeConnections.add(connection);
    }

    synchronized void connectionClosed(DelegatedCardConnection connection) {
        // The list is never null here, because every DelegatedCardConnection registers in its
        // constructor. Closing one already dropped by cardRemoved() removes nothing.
        activeConnections.remove(connection);
    }

    public CardReaderWithDelegatedConnection(CardSystem system) {
        super(system);
    }

    /**
     * The card can be removed because the user removes it or for some other reason.
     * The active connections are marked as removed and dropped from the list.
     */
    synchronized void cardRemoved() {
        if (activeConnections != null) {
            for (DelegatedCardConnection connection : activeConnections) {
                // Marking makes isPresent() return false. The list is then cleared, so later
                // close() calls find nothing to remove.
                connection.removed = true;
            }
            activeConnections.clear();
        }
    }

    public abstract int getProtocol();

    public abstract byte[] sendCardCommand(byte[] apdu) throws CardSystemException;

}

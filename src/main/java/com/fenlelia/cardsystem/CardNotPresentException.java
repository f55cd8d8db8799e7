/*
 * Signals that an operation needs a card but none is present; it is a checked CardSystemException.
 */
package com.fenlelia.cardsystem;

@SuppressWarnings("serial")
class CardNotPresentException extends CardSystemException {
    public CardNotPresentException(String message) {
        super(message);
    }
}

package com.fenlelia.cardsystem;

/**
 * Represents an exception resulting from an unexpected response or absent response from a card reader
 * indicating something has gone wrong in performing the requested task.
 *
 * Note: This needs to be handled when calling methods on a CardSystem instance.
 */
@SuppressWarnings("serial")
class CardSystemException extends Throwable {
    /**
     * Extends Throwable, not Exception, so catch (Exception e) does not catch it. Callers must
     * catch it or declare it.
     */
    public CardSystemException(String message) {
        super(message);
    }
}

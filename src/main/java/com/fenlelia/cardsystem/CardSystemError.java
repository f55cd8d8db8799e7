package com.fenlelia.cardsystem;

/**
 * If something is done with the system that it normal will not occur.
 *
 * Note: If this error is thrown then the application must be fixed.
 * Should not be expected to be caught!
 */
public class CardSystemError extends RuntimeException {
    /**
     * Package-private constructor, so only this package throws it, e.g. on a duplicate reader
     * name.
     */
    CardSystemError(String message) {
        super(message);
    }
}

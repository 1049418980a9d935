package com.elvovia.ad;

/**
 * Carries a throwable as a checked exception.
 */
final class WrappedException extends Exception {
    /**
     * Held in its own field rather than passed to Exception, so getCause() returns null; read this
     * field instead.
     */
    final Throwable cause;

    WrappedException(Throwable cause) {
        this.cause = cause;
    }
}

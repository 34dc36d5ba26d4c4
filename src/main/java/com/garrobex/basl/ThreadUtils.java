/*
 * Turns a pending thread interrupt into an InterruptedException that long loops can check for.
 */
package com.garrobex.basl;

/**
 * Lets long learning work stop when its thread is asked to.
 */
final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Throws when the current thread was interrupted, clearing the flag. */
    static void checkForInterrupts() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
}

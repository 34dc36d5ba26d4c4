/*
 * Passes one value from a callback thread to a thread blocked in get, using a one-shot latch. The
 * first set stores the value and opens the latch; any later set does nothing. get waits up to the
 * timeout and falls back to the caller's default on timeout or interrupt.
 */
package com.garrobex.inputmethod.core.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hands one result from a callback thread to a thread that waits for it.
 */
public class AsyncResultHolder<T> {

    /**
     * A count of one means the first set releases every waiter, now and later.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private T result;

    /** Sets the result once; later calls are ignored. */
    public synchronized void set(final T value) {
        // The count is checked under the lock, so two racing sets cannot both write; the first one
        // wins.
        if (latch.getCount() > 0) {
            result = value;
            latch.countDown();
        }
    }

    /** The result, waiting up to the timeout; the default value when none came in time. */
    public T get(final T defaultValue, final long timeoutMillis) {
        try {
            if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                return defaultValue;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return defaultValue;
        }
        // Reads under the same lock that set writes under. A value explicitly set to null comes
        // back as null, not as the default.
        synchronized (this) {
            return result;
        }
    }
}

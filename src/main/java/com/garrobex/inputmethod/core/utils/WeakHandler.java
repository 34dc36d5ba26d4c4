/*
 * A handler bound to the main looper that keeps only a weak reference to its owner, so its
 * messages run on the main thread and must check getOwner for null each time.
 */
package com.garrobex.inputmethod.core.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly, so pending messages do not keep a finished
 * owner alive. {@link #getOwner()} is null once the owner is gone.
 */
public class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(final T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    public T getOwner() {
        return owner.get();
    }
}

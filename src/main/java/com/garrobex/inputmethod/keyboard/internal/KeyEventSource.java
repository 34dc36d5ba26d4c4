/*
 * Keeps at most one delayed runnable on a main-looper Handler. schedule replaces any pending
 * timer, and when the timer fires it reports the hold to the Callback and, for left shift, to the
 * listener. cancel removes a pending timer and reports a shift tap, but only while a timer is
 * pending, so a cancel after the hold fired reports nothing.
 */
package com.garrobex.inputmethod.keyboard.internal;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.garrobex.inputmethod.events.ModifierKeyHandler;

/**
 * Hold timer for the physical keyboard's modifier keys. A modifier key down schedules the timer;
 * when it fires, the key was held, and the callback is told. Armed means a modifier is pending,
 * so a second press of it counts as a hold. The keyboard state listens for the shift key: a held
 * shift locks it, a shift released before the timeout toggles it.
 */
public class KeyEventSource {

    /** Told when a scheduled modifier key has been held for its timeout. */
    public interface Callback {
        void onModifiedKey(ModifierKeyHandler handler, int keyCode);
    }

    /** Told of the shift key's hold (lock) and tap (toggle). */
    public interface KeyEventListener {
        void onShiftLocked();

        void onShiftToggled();
    }

    private final Callback callback;
    /**
     * Timers run on the main thread whichever thread called schedule.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private KeyEventListener listener;
    private boolean armed;
    /**
     * Remembered so that cancel knows whether the timer it stops belonged to left shift.
     */
    private int scheduledKeyCode;
    /**
     * Non-null exactly while a timer is waiting; both the runnable and cancel reset it to null.
     */
    private Runnable pending;

    public KeyEventSource(Callback callback) {
        this.callback = callback;
    }

    public void setKeyEventListener(KeyEventListener listener) {
        this.listener = listener;
    }

    /** Start the hold timer for the key, replacing any timer still running. */
    public void schedule(final ModifierKeyHandler source, final int keyCode, int timeoutMs) {
        // Clears every message of this private handler, so at most one hold timer is ever pending.
        handler.removeCallbacksAndMessages(null);
        scheduledKeyCode = keyCode;
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                callback.onModifiedKey(source, keyCode);
                // Only KEYCODE_SHIFT_LEFT reports a lock; any other key reaches the callback
                // alone.
                if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT && listener != null) {
                    listener.onShiftLocked();
                }
            }
        };
        handler.postDelayed(pending, timeoutMs);
    }

    /** Stop the timer. A shift key released before its timeout was a tap. */
    public void cancel() {
        // After the timer fired, or with nothing scheduled, cancel does nothing, so a held shift
        // is not also toggled.
        if (pending == null) {
            return;
        }
        handler.removeCallbacks(pending);
        pending = null;
        if (scheduledKeyCode == KeyEvent.KEYCODE_SHIFT_LEFT && listener != null) {
            listener.onShiftToggled();
        }
    }

    public void arm() {
        armed = true;
    }

    public void disarm() {
        armed = false;
    }

    public boolean isArmed() {
        return armed;
    }
}

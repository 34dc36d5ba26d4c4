/*
 * Delays the re-enabling of the bar keys. The first scheduleToggle disables them at once through
 * the listener, and they are restored delayMillis after the most recent call.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.os.Message;

import com.garrobex.inputmethod.core.utils.WeakHandler;

public class ToggleHandler extends WeakHandler<ToggleHandler.ToggleListener> {

    private static final int SAVE_AND_DISABLE = 0;
    private static final int RESTORE_KEYS = 1;

    private long delayMillis;
    private ToggleListener listener;

    public ToggleHandler(ToggleListener listener, long delayMillis) {
        super(listener);
        this.delayMillis = delayMillis;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // With no listener, every message is dropped.
        if (listener == null) {
            return;
        }

        switch (msg.what) {
            case SAVE_AND_DISABLE:
                listener.saveAndDisableKeys();
                break;
            case RESTORE_KEYS:
                listener.restoreKeys();
                break;
        }
    }

    /**
     * If a restore is pending, it is cancelled and no second disable is sent; either way a fresh
     * restore is queued. Example: with a 300 ms delay, calls at 0 and 200 ms disable once and
     * restore at 500 ms.
     */
    public void scheduleToggle() {
        if (hasMessages(RESTORE_KEYS)) {
            removeMessages(RESTORE_KEYS);
        } else {
            sendMessage(obtainMessage(ToggleHandler.SAVE_AND_DISABLE));
        }

        sendMessageDelayed(obtainMessage(ToggleHandler.RESTORE_KEYS), delayMillis);
    }

    public interface ToggleListener {
        void saveAndDisableKeys();
        void restoreKeys();
    }
}

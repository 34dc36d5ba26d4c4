/*
 * Carries the settings, InputEvent2 key state, timestamp, key code and meta state given to the
 * constructor as final public fields, alongside mutable status that callers update as the key is
 * processed. Type starts as InputSource.UNKNOWN and, like the visible and dismissed flags, can be
 * set either way.
 */
package com.garrobex.inputmethod.events;

import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;

public class KeyPressState {
    public final KeyboardSettings settings;
    public final InputEvent2 keyState;
    public final long timestamp;
    public final int keyCode;
    public final int metaState;

    /**
     * Only grows: recordPointerCount keeps the largest count seen, so calls with 1, 3 and 2 leave
     * 3.
     */
    private int maxPointers = 0;
    /**
     * Cancelled, consumed and handled start false and have only setters to true; nothing here
     * turns them back off.
     */
    private boolean cancelled = false;
    private boolean consumed = false;
    private boolean handled = false;
    private boolean dismissed = false;
    private InputSource type = InputSource.UNKNOWN;
    private boolean visible = false;

    public KeyPressState(KeyboardSettings settings, InputEvent2 keyState, long timestamp, int keyCode, int metaState) {
        this.settings = settings;
        this.keyState = keyState;
        this.timestamp = timestamp;
        this.keyCode = keyCode;
        this.metaState = metaState;
    }

    public void setType(InputSource type) {
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public InputSource getType() {
        return type;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void recordPointerCount(int pointerCount) {
        maxPointers = Math.max(maxPointers, pointerCount);
    }

    public int getMaxPointerCount() {
        return maxPointers;
    }

    public void markCancelled() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void markConsumed() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void markHandled() {
        handled = true;
    }

    public boolean isHandled() {
        return handled;
    }

}

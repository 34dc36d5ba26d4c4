package com.garrobex.inputmethod.core;

import android.view.InputDevice;
import android.view.InputEvent;

import com.garrobex.inputmethod.core.utils.Logger2;

/**
 * This enum represents the source of input events.
 */
public enum InputSource {

    /**
     * This represents a source that does not correspond to a known key event source.
     */
    UNKNOWN("Unknown", 0),

    /**
     * The corresponding events are coming from the 'internal' soft keyboard.
     */
    INTERNAL("Internal", 1),

    /**
     * The corresponding events are coming from a soft keyboard
     */
    SOFTWARE("Software", 2),

    /**
     * The corresponding events are coming from other 'external' soft keyboards.
     */
    EXTERNAL("External", 3),

    /**
     * The corresponding events are coming from a physical keyboard.
     */
    HARDWARE("Hardware", 4);

    /**
     * The label of the key event source.
     */
    private final String label;

    /**
     * The integral value of the key event source.
     */
    private final int code;

    private static final String TAG = InputSource.class.getSimpleName();

    /**
     * Constructs a constant.
     *
     * @param label The label associated with the constant.
     * @param code The integral value associated with the constant.
     */
    private InputSource(final String label, final int code) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Matches the whole source bitmask exactly, so combined sources log a warning and give
     * UNKNOWN. Never yields INTERNAL or EXTERNAL.
     */
    public static InputSource fromEvent(InputEvent e) {
        switch (e.getSource()) {
            // Touchscreen input comes from the on-screen keyboard.
            case InputDevice.SOURCE_TOUCHSCREEN:
                return SOFTWARE;
            case InputDevice.SOURCE_TOUCHPAD:
                return HARDWARE;
            default:
                Logger2.warning(TAG, "Unknown source: " + e.getSource());
                return UNKNOWN;
        }
    }

    /**
     * Inverse of getCode. 0 and any unlisted value map to UNKNOWN.
     */
    public static InputSource fromCode(int code) {
        switch (code) {
            case 1:
                return INTERNAL;
            case 2:
                return SOFTWARE;
            case 3:
                return EXTERNAL;
            case 4:
                return HARDWARE;
            default:
                return UNKNOWN;
        }
    }
}

/*
 * Names the negative codes that layouts and handlers use for function keys, and tells printable
 * characters apart from those codes and from control characters.
 */
package com.garrobex.inputmethod.core;

/**
 * Key codes of the keyboard's function keys (negative, so they never clash with characters), as
 * the layouts and the key handlers use them.
 */
public final class KeyCodes {

    public static final int SHIFT = -1;
    public static final int MODE_CHANGE = -2;
    public static final int SYMBOLS = -3;
    public static final int OUTPUT_TEXT = -4;
    public static final int DELETE = -5;
    public static final int SETTINGS = -6;
    /**
     * The codes skip values (no -7 here), so a new code must be checked against every listed value
     * to stay unique.
     */
    public static final int NEXT_FIELD = -8;
    public static final int PREVIOUS_FIELD = -9;
    public static final int LANGUAGE_SWITCH = -10;
    public static final int SWIPE_LEFT = -17;
    public static final int SWIPE_RIGHT = -18;
    public static final int SWIPE_UP = -19;
    public static final int CORRECTION = -20;
    public static final int TOGGLE_SHIFT = -22;
    public static final int INPUT_MENU = -23;
    public static final int ACTION = -26;
    public static final int ALTERNATE = -41;
    public static final int FCC = -42;
    public static final int CAPS_LOCK_OFF = -43;

    private KeyCodes() {
    }

    /** Whether the code is a character that shows in text (function keys and controls do not). */
    public static boolean isPrintable(final int code) {
        // Zero and every function key fail the first test, and isISOControl then drops
        // U+0000–U+001F and U+007F–U+009F. So Tab (9) and Enter (10) are not printable, while
        // space (32) is.
        return code > 0 && !Character.isISOControl(code);
    }
}

/*
 * A value object naming one built keyboard. Its helpers strip the popup offset from the mode, so a
 * popup keyboard answers like the on-screen keyboard of the same field.
 */
package com.garrobex.inputmethod.keyboard;

import java.util.Locale;

/**
 * Identifies one built keyboard: which element of the layout set it is, for which editor mode and
 * locale.
 */
public final class KeyboardId {

    /** Editor modes (mMode); 100 is added for the popup keyboards shown over a hardware keyboard. */
    public static final int MODE_TEXT = 0;
    public static final int MODE_URL = 1;
    public static final int MODE_EMAIL = 2;
    public static final int MODE_IM = 3;
    public static final int MODE_PHONE = 4;
    public static final int MODE_NUMBER = 5;
    public static final int MODE_DATE = 6;
    public static final int MODE_TIME = 7;
    public static final int MODE_DATETIME = 8;
    public static final int MODE_POPUP = 100;

    /** Element ids: 0-4 the alphabet loadouts, 5 and up the symbol pages, 8 the custom page. */
    public static final int ELEMENT_SYMBOLS = 5;
    public static final int ELEMENT_CUSTOM_SYMBOLS = 8;
    public static final int ELEMENT_EMOJI = 12;

    public final int elementId;
    public final int mMode;
    public final Locale mLocale;
    /** Hardware keypad type of the layout variant (4-8 have a number row); 0 for none. */
    public final int mHardwareKeyboardType;
    /** False for number fields that take no decimal point. */
    public final boolean periodKeyEnabled;

    public KeyboardId(int elementId, int mode, Locale locale, int hardwareKeyboardType,
            boolean periodKeyEnabled) {
        this.elementId = elementId;
        this.mMode = mode;
        this.mLocale = locale;
        this.mHardwareKeyboardType = hardwareKeyboardType;
        this.periodKeyEnabled = periodKeyEnabled;
    }

    public boolean isSymbolsKeyboard() {
        // Symbol pages are elements 5 to 8, custom page included; emoji, element 12, is not.
        return elementId >= ELEMENT_SYMBOLS && elementId <= ELEMENT_CUSTOM_SYMBOLS;
    }

    public boolean isNumberKeyboard() {
        // A popup number keyboard, mode 105, reduces to 5 and counts; date, time and date-time
        // fields count as number keyboards too.
        int mode = mMode % MODE_POPUP;
        return mode >= MODE_NUMBER && mode <= MODE_DATETIME;
    }

    public boolean isPhoneKeyboard() {
        // True for both 4 and 104.
        return mMode % MODE_POPUP == MODE_PHONE;
    }

    public boolean isEmojiKeyboard() {
        return elementId == ELEMENT_EMOJI;
    }

    @Override
    public String toString() {
        // The hardware type and a missing period key appear only when they apply.
        return "[element=" + elementId + " mode=" + mMode + " " + mLocale
                + (mHardwareKeyboardType != 0 ? " hw=" + mHardwareKeyboardType : "")
                + (periodKeyEnabled ? "" : " noPeriod") + "]";
    }
}

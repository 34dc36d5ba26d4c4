/*
 * Cleans a candidate word for display by dropping every code point that is an ISO control
 * character or a Unicode format character, and keeps the rest in order.
 */
package com.garrobex.inputmethod.core.utils;

/**
 * Makes candidate words fit for display.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** The word without control and invisible format characters; "" for none. */
    public static String format(final String word) {
        if (word == null) {
            return "";
        }
        final StringBuilder out = new StringBuilder(word.length());
        // Filtering works on code points, so surrogate pairs pass as a whole, while zero-width
        // joiners and other format characters are removed too.
        word.codePoints().filter(c -> !Character.isISOControl(c) && Character.getType(c) != Character.FORMAT)
                .forEach(out::appendCodePoint);
        return out.toString();
    }
}

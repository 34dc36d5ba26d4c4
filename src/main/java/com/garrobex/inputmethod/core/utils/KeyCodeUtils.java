/*
 * Turns key texts of the form "!code/<number>" into integer key codes and treats everything else
 * as plain text.
 */
package com.garrobex.inputmethod.core.utils;

/**
 * Reads key texts that stand for a key code: "!code/-5" is the delete key.
 */
public final class KeyCodeUtils {

    public static final String CODE_PREFIX = "!code/";

    private KeyCodeUtils() {
    }

    /** The key code the text names, 0 when it is plain text. */
    public static int codeFromText(final String text) {
        if (text == null || !text.startsWith(CODE_PREFIX)) {
            return 0;
        }
        try {
            // Integer.decode accepts a sign and a hex prefix: "!code/-5" gives -5, and
            // "!code/0x20" gives 32.
            return Integer.decode(text.substring(CODE_PREFIX.length()));
        } catch (NumberFormatException e) {
            // Malformed numbers give 0, the same as plain text, so a caller cannot tell the two
            // apart.
            return 0;
        }
    }
}

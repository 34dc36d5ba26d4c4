/*
 * Wraps the text of one key alternative and derives its shown form, upper-cased in the given
 * locale when asked; equality and hashing both use that shown form.
 */
package com.garrobex.inputmethod.keyboard.internal;

import java.util.Locale;

/**
 * One alternative that a key offers besides its label, such as the skin-tone variants of an
 * emoji or the accented letters shown on a long press.
 */
public final class KeyHint {

    private final String text;
    private final boolean upperCase;
    private final Locale locale;

    /**
     * @param text the alternative's text
     * @param upperCase true when the hint shows in capitals, as on a shifted keyboard
     * @param locale the locale whose case rules apply
     */
    public KeyHint(String text, boolean upperCase, Locale locale) {
        this.text = text;
        this.upperCase = upperCase;
        this.locale = locale;
    }

    public String getDisplayText() {
        if (text == null || !upperCase) {
            return text;
        }
        // A null locale falls back to Locale.ROOT, so the case mapping never follows the device
        // default.
        return text.toUpperCase(locale != null ? locale : Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        // Compares shown text only, so "a" with upperCase set equals "A" without it, and two null
        // texts are equal.
        return o instanceof KeyHint && java.util.Objects.equals(getDisplayText(), ((KeyHint) o).getDisplayText());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(getDisplayText());
    }
}

/*
 * Tests whether text can be shown: hasGlyph asks a new default Paint, and isFiltered rejects words
 * that hold private-use, unassigned or unpaired surrogate code points.
 */
package com.garrobex.inputmethod.core.utils;

import android.graphics.Paint;

/**
 * Words and emoji that the screen cannot show.
 */
public final class WordFilter {

    private WordFilter() {
    }

    /** Whether the default font draws the text (one emoji or character) as a glyph. */
    public static boolean hasGlyph(final String text) {
        return new Paint().hasGlyph(text);
    }

    /** A word with private-use, unassigned or broken (lone surrogate) characters. */
    public static boolean isFiltered(final String word) {
        // String.codePoints yields an unpaired surrogate as its own value, so only broken pairs
        // reach SURROGATE; word must not be null.
        return word.codePoints().anyMatch(c -> {
            final int type = Character.getType(c);
            return type == Character.PRIVATE_USE || type == Character.UNASSIGNED || type == Character.SURROGATE;
        });
    }
}

/*
 * Measures the grapheme on either side of the cursor, in UTF-16 chars, with the ICU character
 * break iterator. When no surrounding text is available, it falls back to the length of the single
 * code point the caller passes.
 */
package com.garrobex.inputmethod.core.utils;

import android.icu.text.BreakIterator;

/**
 * Lengths of the user-perceived character (grapheme: emoji sequence, letter with marks) next to
 * the cursor, so that a delete or a cursor move takes it whole.
 */
public final class GraphemeUtils {

    private GraphemeUtils() {
    }

    /** Chars in the grapheme that ends the text before the cursor. */
    public static int charCountBefore(final CharSequence textBefore, final int codePointBefore) {
        if (textBefore == null || textBefore.length() == 0) {
            // With no text, a supplementary code point counts 2 chars, a basic-plane one 1, and a
            // negative value (no code point) 0.
            return codePointBefore < 0 ? 0 : Character.charCount(codePointBefore);
        }
        final BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(textBefore.toString());
        final int end = textBefore.length();
        // preceding(end) is the last boundary before the end, so the difference is the last
        // grapheme's length; for example, "e" plus a combining accent gives 2.
        return end - it.preceding(end);
    }

    /** Chars in the grapheme that starts the text after the cursor. */
    public static int charCountAfter(final CharSequence textAfter, final int codePointAfter) {
        if (textAfter == null || textAfter.length() == 0) {
            return codePointAfter < 0 ? 0 : Character.charCount(codePointAfter);
        }
        final BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(textAfter.toString());
        // The first boundary after 0 equals the length of the first grapheme, such as 2 for a
        // letter followed by one combining mark.
        return it.following(0);
    }
}

/*
 * Captures the part of a text between two offsets with the cursor position relative to it, and
 * exposes the URL and suggestion spans carried over with it.
 */
package com.garrobex.inputmethod.core.utils;

import android.text.Spanned;
import android.text.style.SuggestionSpan;
import android.text.style.URLSpan;

/**
 * The word around the cursor: its text, where the cursor sits in it, and the spans on it.
 */
public class WordRange {

    public final CharSequence word;
    public final boolean hasUrlSpans;
    private final int charsBeforeCursor;

    /** The word {@code text[start, end)}, with the cursor at {@code cursor}, all in text offsets. */
    public WordRange(final CharSequence text, final int start, final int end, final int cursor) {
        word = text.subSequence(start, end);
        // Example: text "see world" with start 4, end 9 and cursor 6 gives the word "world", 2
        // chars before the cursor and 3 after.
        charsBeforeCursor = cursor - start;
        // Checked only once, here; a plain String is not Spanned, so it reports false.
        hasUrlSpans = word instanceof Spanned
                && ((Spanned) word).getSpans(0, word.length(), URLSpan.class).length > 0;
    }

    public int length() {
        return word.length();
    }

    public int getNumberOfCharsBeforeCursor() {
        return charsBeforeCursor;
    }

    public int getNumberOfCharsAfterCursor() {
        return word.length() - charsBeforeCursor;
    }

    public SuggestionSpan[] getSuggestionSpans() {
        return word instanceof Spanned
                ? ((Spanned) word).getSpans(0, word.length(), SuggestionSpan.class) : new SuggestionSpan[0];
    }
}

/*
 * Stores two maps keyed by the same tag, one of letters and one of symbols, filled together by put
 * and read separately.
 */
package com.garrobex.inputmethod.keyboard.internal;

import java.util.HashMap;

/**
 * Multi-tap letters and symbols of a layout, by key tag: on a phone-pad layout, tapping the "2"
 * key cycles through a, b, c. Layouts list them as MultiTap entries.
 */
public class MultiTapTable {

    private final HashMap<String, String[]> letters = new HashMap<>();
    private final HashMap<String, String[]> symbols = new HashMap<>();

    public void put(String tag, String[] tagLetters, String[] tagSymbols) {
        // The arrays are stored as given, and a second put for the same tag replaces both.
        letters.put(tag, tagLetters);
        symbols.put(tag, tagSymbols);
    }

    public String[] getMultiTapLetters(String tag) {
        return letters.get(tag);
    }

    public String[] getMultiTapSymbols(String tag) {
        return symbols.get(tag);
    }

    /** The letters table itself, by tag. */
    public HashMap<String, String[]> getMultiTapHash() {
        // Returns the live map, so changes through it alter the table; the symbols are not in it.
        return letters;
    }
}

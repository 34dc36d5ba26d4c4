package com.garrobex.inputmethod.core.userdictionary;

/**
 * A dictionary word with an optional shortcut.
 */
class DictionaryWord {
    /**
     * Shortcut.
     */
    private String shortcut;
    /**
     * Word.
     */
    private String word;

    @Override
    public String toString() {
        // Returns the word, which may be null if it was never set.
        return word;
    }

    /**
     * Returns the shortcut.
     */
    String getShortcut() {
        return shortcut;
    }

    /**
     * Checks if there is no shortcut.
     */
    boolean hasNoShortcut() {
        // Only null counts as no shortcut; an empty string counts as a shortcut.
        return shortcut == null;
    }
}

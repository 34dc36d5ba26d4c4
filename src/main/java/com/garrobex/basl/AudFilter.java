/*
 * A test on one dictionary entry, true when the caller should keep it.
 */
package com.garrobex.basl;

/**
 * Picks words of the user's dictionary.
 */
interface AudFilter {
    boolean filter(DictionaryWord aWord);
}

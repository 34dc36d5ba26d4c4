/*
 * Collects inserted strings and lookup strings in two separate lists.
 */
package com.garrobex.inputmethod.core;

import java.util.ArrayList;

public final class StringPairBuffer {

    private ArrayList<String> vals = new ArrayList<>();
    private ArrayList<String> lookups = new ArrayList<>();

    public void addPair(String insert, String lookup) {
        // A null insert is skipped while its lookup is still stored, so the lists can differ in
        // length.
        if (insert != null) {
            vals.add(insert);
        }
        lookups.add(lookup);
    }

    public void clear() {
        vals.clear();
        lookups.clear();
    }
}

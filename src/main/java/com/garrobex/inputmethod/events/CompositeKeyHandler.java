/*
 * Chains three KeyProcessor instances into one: handleKey asks primary, then secondary, then
 * fallback, and returns the first non-null ModifierEvent, or null when all three return null.
 */
package com.garrobex.inputmethod.events;

import android.view.KeyEvent;

public class CompositeKeyHandler implements KeyProcessor {
    private final KeyProcessor primary;
    private final KeyProcessor secondary;
    private final KeyProcessor fallback;

    public CompositeKeyHandler(KeyProcessor primary, KeyProcessor secondary, KeyProcessor fallback) {
        this.primary = primary;
        this.secondary = secondary;
        this.fallback = fallback;
    }

    @Override
    public ModifierEvent handleKey(KeyEvent event, int keyCode) {
        // A later processor runs only when every earlier one returned null, so constructor order
        // sets priority; a null processor throws NullPointerException once reached.
        ModifierEvent e = primary.handleKey(event, keyCode);
        if (e == null) {
            e = secondary.handleKey(event, keyCode);
        }

        if (e == null) {
            e = fallback.handleKey(event, keyCode);
        }

        return e;
    }
}

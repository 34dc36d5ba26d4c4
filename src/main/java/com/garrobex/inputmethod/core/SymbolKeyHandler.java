/*
 * Turns the 4 key into a modifier event that carries the first character of the current symbol
 * hint setting, but only when the key's character is a currency symbol or the SYM meta state is
 * on; any other key or state gives null.
 */
package com.garrobex.inputmethod.core;

import android.view.KeyEvent;

import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.events.EventInfo;
import com.garrobex.inputmethod.events.KeyProcessor;

public final class SymbolKeyHandler implements KeyProcessor {



    @Override
    public EventInfo.ModifierEvent handleKey(final KeyEvent event, final int mod) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_4) {
            // The symbol hint is shown for a currency symbol or when the SYM modifier is on.
            final int unicodeType = Character.getType(event.getUnicodeChar());
            final boolean currencyHint = unicodeType == Character.CURRENCY_SYMBOL;
            final boolean symHint = currencyHint
                    || (KeyEvent.normalizeMetaState(mod) & KeyEvent.META_SYM_ON) != 0;

            // Checking the length first keeps charAt(0) from throwing when the hint setting is
            // empty.
            if (symHint && SettingsManager.getInstance().getCurrent().symbolHint.length() > 0) {
                final char hint = SettingsManager.getInstance().getCurrent().symbolHint.charAt(0);
                return new EventInfo.ModifierEvent(hint);
            }
        }

        // Null means this handler produced no event for the key.
        return null;
    }

    public KeyProcessor asKeyHandler() {
        return this;
    }
}

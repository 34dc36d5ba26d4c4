/*
 * Maps key events and typed words to key text, completions and alternates.
 */
package com.garrobex.inputmethod.core;

import android.view.KeyEvent;

public interface KeyCodeMapper {
    String getKeyText(final KeyEvent event);

    String[] getCompletions(String word);

    String[] getAlternates(String word);
}

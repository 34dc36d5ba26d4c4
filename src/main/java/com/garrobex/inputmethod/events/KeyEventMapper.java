package com.garrobex.inputmethod.events;

import android.view.KeyEvent;

/**
 * Maps a system key event to an input event.
 */
public interface KeyEventMapper {
    /**
     * The result may be the head of a chain linked through next.
     */
    InputEvent2 translate(KeyEvent event, int modifierState, int keyboardState);
}

/*
 * Declares a single callback, onEvent, that takes no arguments and returns nothing.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

public interface ActionListener {

    void onEvent();

}

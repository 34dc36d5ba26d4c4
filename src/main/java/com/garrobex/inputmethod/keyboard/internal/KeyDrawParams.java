package com.garrobex.inputmethod.keyboard.internal;

/**
 * The drawing parameters a keyboard view hands to its key-drawing methods (sizes and colours of
 * the theme in use). The views fill it.
 */
public class KeyDrawParams {
}

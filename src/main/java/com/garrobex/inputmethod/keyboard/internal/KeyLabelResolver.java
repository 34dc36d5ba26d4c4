package com.garrobex.inputmethod.keyboard.internal;

import android.content.Context;

import java.util.Locale;

/**
 * Key label texts by name for the current locale, for the views that show a layout's switch keys
 * outside a keyboard (the emoji palette's "ABC" and "?123" keys, the symbol customisation page).
 */
public class KeyLabelResolver {

    private KeyboardTextSet textSet;

    /** Read the labels of the locale; later getLabel calls answer in it. */
    public void load(Locale locale, Context context) {
        textSet = new KeyboardTextSet(context, locale);
    }

    /** The label of that name, or null before load or for an unknown name. */
    public String getLabel(String name) {
        return textSet != null ? textSet.getText(name) : null;
    }
}

/*
 * An ArrayAdapter on the platform's one-line list row, which shows each item's toString, so a
 * SubtypeEntry row reads as its primary plus its supporting locales.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the language entries list, each showing its item's text.
 */
public class SubtypeListAdapter<T> extends ArrayAdapter<T> {
    public SubtypeListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}

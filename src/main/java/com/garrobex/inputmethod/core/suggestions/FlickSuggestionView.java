/*
 * A text view that shows the current flick suggestion and is blanked by reset.
 */
package com.garrobex.inputmethod.core.suggestions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the suggestion that a flick on the keyboard would pick; empty when there is none.
 */
public final class FlickSuggestionView extends TextView {
    public FlickSuggestionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows nothing until the next flick suggestion. */
    public void reset() {
        setText("");
    }
}

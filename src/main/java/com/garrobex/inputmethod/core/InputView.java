/*
 * Lays out the suggestion area above the keyboard frame and lets the caller set the frame's top
 * padding while keeping its other padding.
 */
package com.garrobex.inputmethod.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.keyboard.R;

/**
 * The root of the input view (layout input_view): the suggestion strips and bars above the
 * keyboard frame, which holds the keyboard and the panels shown in its place.
 */
public class InputView extends LinearLayout {

    public InputView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the space above the keyboard's keys that the shown keyboard asks for. */
    public void setKeyboardTopPadding(final int padding) {
        // The frame must already be inflated under this view for the lookup to find it; only the
        // top padding is replaced.
        final View frame = findViewById(R.id.main_keyboard_frame);
        frame.setPadding(frame.getPaddingLeft(), padding, frame.getPaddingRight(), frame.getPaddingBottom());
    }
}

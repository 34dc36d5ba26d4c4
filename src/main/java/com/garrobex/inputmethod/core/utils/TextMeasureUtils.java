/*
 * Measures the drawn width of a string with a given paint, and treats null text as zero width
 * without touching the paint.
 */
package com.garrobex.inputmethod.core.utils;

import android.graphics.Paint;

/**
 * Text widths in pixels.
 */
public final class TextMeasureUtils {

    private TextMeasureUtils() {
    }

    public static float getTextWidth(final String text, final Paint paint) {
        return text == null ? 0 : paint.measureText(text);
    }
}

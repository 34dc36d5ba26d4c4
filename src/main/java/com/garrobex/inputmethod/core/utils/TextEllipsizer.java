/*
 * Fits a label into a pixel width in three stages: it measures at the full text size, then at a
 * size shrunk no further than the minimum scale, then cuts characters from the end and appends an
 * ellipsis. The paint is left at the size actually used, so callers draw with it directly
 * afterwards.
 */
package com.garrobex.inputmethod.core.utils;

import android.graphics.Paint;

/**
 * Fits a label into a width: first by shrinking the text down to a minimum scale, then by cutting
 * it with an ellipsis.
 */
public final class TextEllipsizer {

    private static final String ELLIPSIS = "\u2026";

    private TextEllipsizer() {
    }

    /** Sets the paint's text size to the one used and returns the label that fits. */
    public static String ellipsize(final int availableWidth, final String label, final float textSize,
            final float minimumScale, final Paint paint) {
        // The size must be set before measuring, because TextMeasureUtils reads it from the paint.
        paint.setTextSize(textSize);
        final float width = TextMeasureUtils.getTextWidth(label, paint);
        if (width <= availableWidth) {
            return label;
        }
        // For example, a width of 200 and 150 available give 0.75; with a minimum scale of 0.8,
        // 0.8 is used instead.
        final float scale = Math.max(minimumScale, availableWidth / width);
        paint.setTextSize(textSize * scale);
        // Measures again, because the width need not shrink in exact proportion to the size, or
        // the minimum scale may have stopped the shrink short.
        if (TextMeasureUtils.getTextWidth(label, paint) <= availableWidth) {
            return label;
        }
        // Drops one char at a time at the shrunken size and returns the longest prefix that fits
        // with the ellipsis; each step measures again.
        for (int end = label.length() - 1; end > 0; end--) {
            final String cut = label.substring(0, end) + ELLIPSIS;
            if (TextMeasureUtils.getTextWidth(cut, paint) <= availableWidth) {
                return cut;
            }
        }
        // Used when not even one char plus the ellipsis fits; the ellipsis may itself still be
        // wider than the space.
        return ELLIPSIS;
    }
}

/*
 * Reads the KeyboardView styleable once, at construction, into final colour, size and drawable
 * fields, falling back to fixed defaults where the theme sets nothing. Views then pass this object
 * to drawing code, which picks a key background by type through getBackground.
 */
package com.garrobex.inputmethod.keyboard.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrobex.keyboard.R;

/**
 * The drawing parameters a keyboard view hands to its key-drawing methods (sizes and colours of
 * the theme in use). The views fill it from their style (attrs.xml, KeyboardView).
 */
public class KeyDrawParams {

    public final int textColor;
    public final int hintColor;
    public final int letterSize;
    public final int labelSize;
    public final int hintSize;
    public final Drawable keyBackground;
    public final Drawable functionalKeyBackground;
    public final Drawable previewBackground;
    public final int previewTextColor;
    public final int previewHeight;
    public final int highlightColor;
    public final int disabledAlpha;
    public final int trailColor;

    public KeyDrawParams(Context context, AttributeSet attrs, int defStyleAttr) {
        // Values resolve from the attributes, then defStyleAttr, then R.style.KeyboardView; the
        // TypedArray must be recycled after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyboardView, defStyleAttr,
                R.style.KeyboardView);
        // The second argument of each getter is the value used when the attribute is not set.
        textColor = a.getColor(R.styleable.KeyboardView_keyTextColor, 0xFFFFFFFF);
        hintColor = a.getColor(R.styleable.KeyboardView_keyHintLabelColor, 0xFFB0BEC5);
        letterSize = a.getDimensionPixelSize(R.styleable.KeyboardView_keyLetterSize, 40);
        labelSize = a.getDimensionPixelSize(R.styleable.KeyboardView_keyLabelSize, 24);
        hintSize = a.getDimensionPixelSize(R.styleable.KeyboardView_keyHintLabelSize, 18);
        // Mutated so that alpha or state changes made while drawing stay with this object's
        // drawables.
        keyBackground = mutate(a.getDrawable(R.styleable.KeyboardView_keyBackground));
        Drawable functional = mutate(a.getDrawable(R.styleable.KeyboardView_functionalKeyBackground));
        // Without a functional background, function keys share the very same drawable object as
        // plain keys.
        functionalKeyBackground = functional != null ? functional : keyBackground;
        // Not mutated, unlike the two key backgrounds.
        previewBackground = a.getDrawable(R.styleable.KeyboardView_keyPreviewBackground);
        // Defaults to textColor, so textColor must be read before this line.
        previewTextColor = a.getColor(R.styleable.KeyboardView_keyPreviewTextColor, textColor);
        previewHeight = a.getDimensionPixelSize(R.styleable.KeyboardView_keyPreviewHeight, 100);
        highlightColor = a.getColor(R.styleable.KeyboardView_keyHighlightColor, 0xFFFFAB00);
        disabledAlpha = a.getInt(R.styleable.KeyboardView_keyDisabledAlpha, 96);
        // Defaults to highlightColor, which must be read before this line.
        trailColor = a.getColor(R.styleable.KeyboardView_gestureTrailColor, highlightColor);
        a.recycle();
    }

    /** A drawable of this view's own, so its alpha and state do not reach other views. */
    private static Drawable mutate(Drawable drawable) {
        return drawable != null ? drawable.mutate() : null;
    }

    /** The background of a key of that type: 2 is a function key, any other a plain key. */
    public Drawable getBackground(int backgroundType) {
        // Every type other than 2, including 0 or negative values, gets the plain background.
        return backgroundType == 2 ? functionalKeyBackground : keyBackground;
    }
}

/*
 * Gives one keyboard style for any preferences; themes compare and hash by their style resource id
 * alone.
 */
package com.garrobex.inputmethod.keyboard;

import android.content.SharedPreferences;

import com.garrobex.keyboard.R;

/**
 * The keyboard's look: the style resource that the keyboard views are inflated with. The app has
 * one keyboard theme, so every preference set gives it.
 */
public final class KeyboardTheme {

    private static final KeyboardTheme DEFAULT = new KeyboardTheme(R.style.KeyboardTheme);

    public final int themeResId;

    private KeyboardTheme(int themeResId) {
        this.themeResId = themeResId;
    }

    public static KeyboardTheme fromPreferences(SharedPreferences preferences) {
        // The preferences are never read, so any value, null included, gives the same theme.
        return DEFAULT;
    }

    public static KeyboardTheme getKeyboardTheme(SharedPreferences preferences) {
        // Another name for fromPreferences.
        return fromPreferences(preferences);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyboardTheme && ((KeyboardTheme) o).themeResId == themeResId;
    }

    @Override
    public int hashCode() {
        return themeResId;
    }
}

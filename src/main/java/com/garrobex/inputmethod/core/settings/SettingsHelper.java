package com.garrobex.inputmethod.core.settings;

import android.content.SharedPreferences;

/**
 * Final, so it cannot be subclassed.
 */
public final class SettingsHelper {

    public static void applyPreferences(
            final SharedPreferences prefs, final int[] preferenceKeys) {
    }
}

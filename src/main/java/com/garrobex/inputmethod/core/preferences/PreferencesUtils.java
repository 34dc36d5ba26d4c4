package com.garrobex.inputmethod.core.preferences;

import android.content.SharedPreferences;

/**
 * Utility methods concerning access to preferences.
 *
 */
public final class PreferencesUtils {

    /**
     * Writes nothing, so the given preferences are left unchanged.
     */
    public static void applyDefaults(final SharedPreferences prefs) {
    }
}

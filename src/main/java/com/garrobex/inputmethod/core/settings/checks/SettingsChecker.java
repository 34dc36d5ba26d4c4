/*
 * A static-only check of the restricted-words switch in the default shared preferences.
 */
package com.garrobex.inputmethod.core.settings.checks;

import android.content.Context;
import android.preference.PreferenceManager;

import com.garrobex.keyboard.R;

/**
 * Whether restricted (offensive) words may be offered as suggestions.
 */
public final class SettingsChecker {
    private SettingsChecker() {
    }

    public static boolean isEnabled(final Context context) {
        // An unset preference falls back to the boolean configuration resource, so the shipped
        // default applies until the user changes the switch.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_restricted_words",
                context.getResources().getBoolean(R.bool.config_default_show_restricted_words));
    }
}

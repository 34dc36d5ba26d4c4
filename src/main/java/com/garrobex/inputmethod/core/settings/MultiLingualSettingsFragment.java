/*
 * Inflates the multi-lingual settings screen and, when SettingsManager.languageSwitchEnabled is
 * off, removes the language switch key toggle and the option to include other input methods in its
 * list.
 */
package com.garrobex.inputmethod.core.settings;

import android.os.Bundle;

import com.garrobex.keyboard.R;

/**
 * This class represents the "Multi-lingual" preferences screen.
 */
public final class MultiLingualSettingsFragment extends SubScreenFragment {
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_screen_multilingual);
        if (!SettingsManager.languageSwitchEnabled) {
            removePreference("pref_show_language_switch_key");
            removePreference("pref_include_other_imes_in_language_switch_list");
        }
    }
}

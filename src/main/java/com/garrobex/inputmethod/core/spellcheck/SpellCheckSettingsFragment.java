/*
 * Creates an empty preference screen in code and gives it a title.
 */
package com.garrobex.inputmethod.core.spellcheck;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.garrobex.keyboard.R;

/**
 * The spell checker's settings screen. The app has no spell-checker service yet, so the screen
 * holds no settings of its own.
 */
public final class SpellCheckSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // The screen is created and installed first; getPreferenceScreen returns null until that
        // has happened.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        getPreferenceScreen().setTitle(R.string.spell_checker_settings_title);
    }
}

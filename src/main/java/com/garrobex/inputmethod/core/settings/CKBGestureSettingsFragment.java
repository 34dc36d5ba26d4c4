/*
 * Shows two CKB gesture switches, swipe down and double tap. It sets their checked state from
 * SettingsManager once in onCreate and writes each user toggle back through SettingsManager under
 * the switch's own key. onResume only sets the action bar title.
 */
package com.garrobex.inputmethod.core.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.garrobex.keyboard.R;

/**
 * Provides the ability to configure CKB gesture settings.
 *
 */
public class CKBGestureSettingsFragment extends SubScreenFragment {

    // Fragments have a default constructor

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_screen_ckbgesture);
        // Runs after inflation so that findPreference can locate the switches.
        initSwitches();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.settings_screen_CKB_gesture);
    }

    private void initSwitches() {

        final SwitchPreference swipeDownSwitch = (SwitchPreference) findPreference("swipe_down_ckb");
        final SwitchPreference doubleTapSwitch = (SwitchPreference) findPreference("double_tap_ckb");

        // The initial state is read from the default shared preferences. SettingsManager also
        // receives the resources for its lookup.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final Resources res = getResources();

        if (swipeDownSwitch != null) {
            // The checked state comes from SettingsManager's reading of the stored value, not only
            // from the XML default.
            swipeDownSwitch.setChecked(SettingsManager.isSwipeDownCkbEnabled(preferences, res));
        }
        if (doubleTapSwitch != null) {
            doubleTapSwitch.setChecked(SettingsManager.isDoubleTapCkbEnabled(preferences, res));
        }

        // bindChangeListener skips null, so a switch missing from the XML is left alone.
        bindChangeListener(swipeDownSwitch, "swipe_down_ckb");
        bindChangeListener(doubleTapSwitch, "double_tap_ckb");
    }

    private void bindChangeListener(final SwitchPreference pref, final String key) {
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Each listener captures its own key, so the two switches write to separate
                    // entries.
                    SettingsManager.writeBooleanPref(getSharedPreferences(), key,
                        (Boolean) newValue);
                    // Returning true lets the switch update its own checked state as well.
                    return true;
                }
            });
        }
    }

}

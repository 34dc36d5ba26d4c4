/*
 * Inflates the shake gesture settings screen and binds five of its seek bar entries, each to a
 * default integer resource and a unit label string. Both trigger counts share one default and are
 * unitless, the acceleration threshold uses metres per second squared, and the slop and reset
 * times use milliseconds.
 */
package com.garrobex.inputmethod.core.settings;

import android.os.Bundle;

import com.garrobex.keyboard.R;

/**
 * A settings fragment for configuring the shake gesture.
 */
public final class ShakeSettingsFragment extends SubScreenFragment {
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_screen_shake);

        bindSeekBarPreference("shake_on_axis_trigger_count",
                R.integer.config_default_shake_trigger_count, R.string.abbreviation_unitless_number);
        bindSeekBarPreference("shake_fallback_trigger_count",
                R.integer.config_default_shake_trigger_count, R.string.abbreviation_unitless_number);
        bindSeekBarPreference("shake_acceleration_threshold",
                R.integer.config_default_shake_acceleration_threshold,
                R.string.abbreviation_unit_metres_per_second_squared);
        bindSeekBarPreference("shake_slop_time",
                R.integer.config_default_shake_slop_time, R.string.abbreviation_unit_milliseconds);
        bindSeekBarPreference("shake_reset_time",
                R.integer.config_default_shake_reset_time, R.string.abbreviation_unit_milliseconds);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.prefs_shake_gesture_screen_title);
    }
}

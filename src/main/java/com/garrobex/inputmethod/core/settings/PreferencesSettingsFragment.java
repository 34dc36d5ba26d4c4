/*
 * Builds the general keyboard preferences screen and fits it to the device: vibration entries are
 * dropped when SoundFeedback reports no vibrator, and key preview entries are dropped when
 * SettingsManager says previews are unsupported. Two SeekBarDialogPreference sliders, vibration
 * duration and keypress volume, get callbacks that read and write SharedPreferences through
 * SettingsManager and play a vibration or click as a sample. Any preference change re-derives
 * whether the dismiss delay list is enabled from the popup switch, and refreshes both slider
 * values and the list summary.
 */
package com.garrobex.inputmethod.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;

import com.garrobex.inputmethod.core.SoundFeedback;
import com.garrobex.keyboard.R;

public final class PreferencesSettingsFragment extends SubScreenFragment {
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_screen_preferences);
        final Resources res = getResources();

        // if no Haptic feedback vibrator is available, we then remove vibrator settings
        SoundFeedback.initialize(getActivity());
        if (!SoundFeedback.getInstance().hasVibrator()) {
            removePreference("vibrate_on");
        }

        // if no Haptic feedback vibrator is available, we then remove vibrator settings
        if (!SoundFeedback.getInstance().hasVibrator()) {
            removePreference("pref_vibration_duration_settings");
        }

        // If we don't need to show popups, remove the key preview at settings screen.
        if (!SettingsManager.isKeyPreviewSupported(res)) {
            removePreference("popup_on");
        }

        // prefs is only read in the else branch, to decide whether the dismiss delay list starts
        // enabled.
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        final ListPreference tabletPreviewPopupDismissDelay;
        if (!SettingsManager.isKeyPreviewSupported(res)) {
            removePreference("pref_key_preview_popup_dismiss_delay");
        } else {
            tabletPreviewPopupDismissDelay = (ListPreference) findPreference(
                    "pref_key_preview_popup_dismiss_delay");
            // The second choice stores the configured linger timeout as a string, so with a
            // configured value of, say, 100 the list offers "0" for no delay and "100" for the
            // default delay.
            final String defaultKeyPreviewPopupDismissDelay = Integer.toString(
                    res.getInteger(R.integer.config_key_preview_linger_timeout));
            tabletPreviewPopupDismissDelay.setEntries(new String[]{
                    res.getString(R.string.key_preview_popup_dismiss_no_delay),
                    res.getString(R.string.key_preview_popup_dismiss_default_delay)
            });
            tabletPreviewPopupDismissDelay.setEntryValues(new String[]{
                    "0", defaultKeyPreviewPopupDismissDelay
            });
            // With no stored value yet, the default delay is selected rather than leaving the list
            // blank.
            if (tabletPreviewPopupDismissDelay.getValue() == null) {
                tabletPreviewPopupDismissDelay.setValue(defaultKeyPreviewPopupDismissDelay);
            }
            // The delay only matters while key preview popups are on, so the list starts greyed
            // out when they are off; onSharedPreferenceChanged keeps this in step afterwards.
            tabletPreviewPopupDismissDelay.setEnabled(
                    SettingsManager.isPreviewPopupEnabled(prefs, res));
        }

        // Both sliders get their callbacks first; updateSliderSummaries then sets each slider's
        // shown value from the stored settings.
        setupVibrationSlider();
        setupVolumeSlider();
        updateSliderSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.settings_screen_preferences);

        updateListSummary("pref_key_preview_popup_dismiss_delay");
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        final Resources res = getResources();
        // Only the popup switch changes whether the dismiss delay list is enabled; any other key
        // just falls through to the refreshes below.
        if (key.equals("popup_on")) {
            setPreferenceEnabled("pref_key_preview_popup_dismiss_delay",
                    SettingsManager.isPreviewPopupEnabled(sharedPreferences, res));
        }
        // Runs for every changed key, including changes written by the slider callbacks
        // themselves.
        updateSliderSummaries();
        updateListSummary("pref_key_preview_popup_dismiss_delay");
    }

    private void updateSliderSummaries() {
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        setSeekBarValue("pref_vibration_duration_settings",
                SettingsManager.getVibrationDurationValue(prefs, res));
        setSeekBarValue("pref_keypress_sound_volume",
                SettingsManager.getKeypressVolumeValue(prefs, res));
    }

    private void setupVibrationSlider() {
        final SeekBarDialogPreference preference =
                (SeekBarDialogPreference) findPreference("pref_vibration_duration_settings");
        if (preference == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();

        // readValue ignores its key and always reads the vibration duration through
        // SettingsManager, while writes go to whichever key the slider passes in.
        preference.setCallback(new SeekBarDialogPreference.SeekBarCallback() {
            @Override
            public void writeValue(int value, String key) {
                prefs.edit().putInt(key, value).apply();
            }

            @Override
            public void writeDefaultValue(String key) {
                // Removing the key leaves no stored value, which is how this slider restores its
                // default.
                prefs.edit().remove(key).apply();
            }

            @Override
            public int readValue(String key) {
                return SettingsManager.getVibrationDurationPref(prefs, res);
            }

            @Override
            public int readDefaultValue(String key) {
                return SettingsManager.getDefaultVibrationDuration(res);
            }

            @Override
            public String getValueText(int value) {
                // A negative value is shown as the system default; otherwise the value is
                // formatted with the milliseconds unit string, for example 30 as 30 with that
                // unit.
                if (value < 0) {
                    return res.getString(R.string.settings_system_default);
                }
                return res.getString(R.string.abbreviation_unit_milliseconds, value);
            }

            @Override
            public void feedbackValue(int value) {
                // Plays a sample vibration of the chosen value.
                SoundFeedback.getInstance().vibrate((long) value);
            }
        });
    }

    private void setupVolumeSlider() {
        final SeekBarDialogPreference preference =
                (SeekBarDialogPreference) findPreference("pref_keypress_sound_volume");
        if (preference == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        // Used only to play the sample click in feedbackValue.
        final AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        preference.setCallback(new SeekBarDialogPreference.SeekBarCallback() {
            @Override
            public void writeValue(int value, String key) {
                // The slider works in whole percent but the preference stores a float, so 75 is
                // written as 0.75f.
                prefs.edit().putFloat(key, toVolume(value)).apply();
            }

            @Override
            public void writeDefaultValue(String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int readValue(String key) {
                // Reads convert back the other way: a stored 0.75f shows as 75 on the slider.
                return toPercent(SettingsManager.getKeypressVolume(prefs, res));
            }

            @Override
            public int readDefaultValue(String key) {
                return toPercent(SettingsManager.getDefaultKeypressVolume(res));
            }

            @Override
            public String getValueText(int value) {
                if (value < 0) {
                    return res.getString(R.string.settings_system_default);
                }
                // Volume is shown as a bare percent number with no unit.
                return Integer.toString(value);
            }

            @Override
            public void feedbackValue(int value) {
                // Plays the standard keypress sound at the chosen volume, so a slider value of 40
                // plays at 0.4f.
                am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, toVolume(value));
            }

            private float toVolume(int percent) {
                return (float) percent / 100f;
            }

            // Truncates toward zero, so 0.756f reads as 75. A negative volume such as -1f becomes
            // -100, which getValueText shows as the system default.
            private int toPercent(float volume) {
                return (int) (volume * 100f);
            }
        });
    }
}

/*
 * Builds the advanced keyboard settings screen from an XML preference resource. It then removes
 * entries that the build configuration or device cannot use, and wires listeners that keep
 * summaries, dependent entries and the download policy in step with the user's choices. onCreate
 * does the one-time pruning and listener setup. onResume re-reads state that can change while the
 * screen is hidden: voice availability, the current language's direction and the stored download
 * policy. Both methods branch on the same Google services check, so they must agree on whether the
 * voice input entry and the Wi-Fi download switch exist.
 */
package com.garrobex.inputmethod.core.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;

import com.garrobex.inputmethod.core.CoreSession;
import com.garrobex.inputmethod.core.utils.DeviceUtils;
import com.garrobex.inputmethod.core.utils.DialogThemeUtils;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.languagepack.DownloadPolicy;
import com.garrobex.keyboard.R;

/**
 * Provides the ability to configure advanced keyboard settings.
 * 
 */
public final class AdvancedSettingsFragment extends SubScreenFragment {

    // Fragments have a default constructor

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy must be inflated first, because every findPreference and removePreference
        // call below looks up keys in it.
        addPreferencesFromResource(R.xml.prefs_screen_advanced);

        final Resources resources = getResources();
        final Context context = getActivity();

        // The session is initialised here, before onResume calls CoreSession.getInstance().
        CoreSession.init(context.getApplicationContext());
        // These are the screen's own shared preferences, passed to the debug-mode check and not
        // the default preferences file.
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        // Remove the "Show voice key" option if the configuration does not offer it.
        if (!resources.getBoolean(R.bool.config_enable_show_voice_key_option)) {
            removePreference("pref_voice_input_key");
        }

        // Remove the "Debug Features" settings if debugging is not enabled.
        if (!SettingsManager.isDebugModeEnabled(context, prefs)) {
            removePreference("screen_debug");
        }

        // Remove the "Shake" settings if shake gesture support is disabled.
        if (!resources.getBoolean(R.bool.config_shake_settings_enabled)) {
            removePreference("screen_shake");
        }

        // The enable-metrics pref is never shown.
        {
            removePreference("pref_enable_metrics_logging");

        }

        // Listen for changes to "Enable dynamic learning".
        final TwoStatePreference dynamicLearningPref = (TwoStatePreference) findPreference("dynamic_learning");
        if (dynamicLearningPref != null) {
            // The listener is attached only when the XML actually defines the switch.
            dynamicLearningPref.setOnPreferenceChangeListener(new DynamicLearningListener(context));
        }
        final ListPreference currencyPreference = (ListPreference) findPreference("pref_currency_key");
        ListPreference controlModePreference = (ListPreference) findPreference("control_mode");
        // Without a supported hardware keyboard only the virtual keyboard control key setting remains.
        if (!KeyboardDetector.hasHardwareKeyboard() || !KeyboardDetector.isBlackberryDevice()) {
            ((PreferenceGroup) findPreference("control_mode_category")).removePreference(controlModePreference);
            // The control mode list stays only when both KeyboardDetector checks return true.
            // Nulling the local reference makes the summary and listener setup further down skip
            // the removed entry.
            controlModePreference = null;
            final SwitchPreference vkbControlModePref = (SwitchPreference) findPreference("vkb_control_mode_enabled");
            if (vkbControlModePref != null) {
                // With the list gone, the virtual keyboard switch is retitled as the only control
                // key setting.
                vkbControlModePref.setTitle(resources.getString(R.string.vkb_only_control_key_title));
            }
        }
        if (currencyPreference != null) {
            // The summary starts as the stored value itself, and the listener keeps it matching
            // each new choice.
            currencyPreference.setSummary(currencyPreference.getValue());
            currencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary((String) newValue);
                    // Returning true lets the framework store the new value.
                    return true;
                }
            });
        }
        if (controlModePreference != null) {
            // getEntry gives the display label that matches the current stored value.
            controlModePreference.setSummary(controlModePreference.getEntry());
            controlModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Entry values are numeric strings, so a non-numeric value would throw here.
                    // For example, "1" shows the left-shift text. Values outside 0 to 2 leave the
                    // summary unchanged but are still accepted.
                    final int index = Integer.parseInt((String) newValue);
                    switch (index) {
                        case 0:
                            preference.setSummary(getText(R.string.control_key_setting_right_shift));
                            break;
                        case 1:
                            preference.setSummary(getText(R.string.control_key_setting_left_shift));
                            break;
                        case 2:
                            preference.setSummary(getText(R.string.control_key_setting_off));
                            break;
                    }
                    return true;
                }
            });
        }
        // Hide voice input if google services are disabled
        final TwoStatePreference voiceInputPref = (TwoStatePreference) findPreference("voice_input_enabled");
        // Google services available: the voice_input entry follows the switch.
        if (!DeviceUtils.isGoogleServicesDisabled()) {
            voiceInputPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The change listener runs before the new state is stored, so the incoming
                    // value is used instead of re-reading preferences.
                    findPreference("voice_input").setEnabled((Boolean) newValue);
                    return true;
                }
            });
            // The initial enabled state comes from what is already stored.
            findPreference("voice_input").setEnabled(
                SettingsManager.isVoiceInputEnabled(getPreferenceManager().getSharedPreferences()));
        } else {
            // Google services disabled: the switch is forced off and only explains why.
            voiceInputPref.setChecked(false);
            voiceInputPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    // The click toggles the switch before this listener runs, so it is unchecked
                    // again right after the notice is shown.
                    showChinaNotSupportedDialog();
                    ((TwoStatePreference) findPreference("voice_input_enabled"))
                        .setChecked(false);
                    return false;
                }
            });
            // The dependent entry is dropped entirely, which is why onResume must tolerate its
            // absence.
            removePreference("voice_input");
        }
        /**
         * Listen for changes to "download over metered connection" so we can notify the downloader
         * that something changed.
         */
        final SwitchPreference downloadOverMeteredPref = (SwitchPreference) findPreference("pref_download_over_metered_checkbox");
        downloadOverMeteredPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean value = (Boolean) newValue;
                // The new metered setting goes straight to DownloadPolicy as well as being stored
                // by the framework.
                DownloadPolicy.setDownloadOverMetered(context, value.booleanValue());
                return true;
            }
        });
        // The Wi-Fi switch exists only without Google services. onResume repeats this check before
        // touching it.
        if (DeviceUtils.isGoogleServicesDisabled()) {
            final SwitchPreference downloadOverWifiPref = (SwitchPreference) findPreference("pref_download_over_wifi_checkbox");
            downloadOverWifiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Boolean value = (Boolean) newValue;
                    DownloadPolicy.setDownloadOverWifi(context, value.booleanValue());
                    return true;
                }
            });
        } else {
            removePreference("pref_download_over_wifi_checkbox");
        }

    }

    /**
     * Runs on every return to the screen, refreshing values that may have changed elsewhere since
     * onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.settings_screen_advanced);

        // Update the voice input key.
        final Preference voicePref = findPreference("pref_voice_input_key");
        if (voicePref != null) {
            final CoreSession cs = CoreSession.getInstance();
            // The voice key is usable only when the session reports voice input available.
            final boolean enabled = cs.isVoiceInputAvailable();
            voicePref.setEnabled(enabled);

            // Set voice input summary depending on whether a hardware keyboard is present.
            CharSequence voiceEnabledSummary;
            if (!KeyboardDetector.hasHardwareKeyboard()) {
                voiceEnabledSummary = getText(R.string.voice_input_enabled_summary_vkb_only);
            } else {
                voiceEnabledSummary =
                    getText(R.string.voice_input_enabled_summary);
            }


            // Set the voice input enabled summary
            voicePref.setSummary(!enabled ? getText(R.string.voice_input_disabled_summary)
                : voiceEnabledSummary);
        }

        // Updates the spacebar language switching summary according to the RTL setting
        final SwitchPreference spacebarleSwitchPref =
            (SwitchPreference) findPreference("pref_spacebar_language_switching");

        if (spacebarleSwitchPref != null) {
            spacebarleSwitchPref
                .setSummary(InputMethodUtils.isRtlLanguage(CoreSession.getInstance().getCurrentLanguage()) ? R.string.spacebar_language_switching_summary_rtl
                    : R.string.spacebar_language_switching_summary_ltr);
        }

        // The entry is gone without Google services, so this must skip a missing key.
        setPreferenceEnabled("voice_input",
                SettingsManager.isVoiceInputEnabled(getPreferenceManager().getSharedPreferences()));

        final SwitchPreference downloadOverMeteredPref = (SwitchPreference) findPreference("pref_download_over_metered_checkbox");
        // The policy is stored as an int, and only 1 shows as checked. Any other value, 0
        // included, shows the switch off.
        downloadOverMeteredPref.setChecked(DownloadPolicy.getDownloadOverMetered(getActivity()) == 1);
        if (DeviceUtils.isGoogleServicesDisabled()) {
            final SwitchPreference downloadOverWifiPref = (SwitchPreference) findPreference("pref_download_over_wifi_checkbox");
            // Guarded by the same check as in onCreate, since the entry was removed otherwise.
            downloadOverWifiPref.setChecked(DownloadPolicy.getDownloadOverWifi(getActivity()) == 1);
        }
    }

    /**
     * Shows notice that this feature will not be supported in China mainland
     */
    private void showChinaNotSupportedDialog() {
        // A notice dialog with a single confirm button, themed through DialogThemeUtils.
        final AlertDialog multiTapOptionDialog =
            new AlertDialog.Builder(
                DialogThemeUtils
                    .wrapWithDialogTheme(getActivity()))
                .setMessage(
                    R.string.voice_input_not_support_in_china).setNegativeButton(
                            R.string.user_dict_settings_add_dialog_confirm,
                            new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface di, final int which) {
                                    // The button does nothing beyond closing the notice.
                                    di.dismiss();
                                }
                            }).create();
        multiTapOptionDialog.show();
    }
}

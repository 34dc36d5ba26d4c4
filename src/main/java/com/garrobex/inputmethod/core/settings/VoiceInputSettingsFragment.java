/*
 * Builds the voice input settings screen and keeps its controls consistent with each other and
 * with the stored settings. When Google services are disabled, a notice is shown and all four
 * controls are disabled, with no listeners attached. Otherwise listeners tie the language list to
 * the use-input-language switch and offline management to the prefer-offline switch, and a click
 * on offline management opens an external activity. Supported languages come from an asynchronous
 * ordered broadcast; they are cached in entries and entryValues and saved with the instance state,
 * so a recreated fragment does not ask again. onResume reapplies the enabled states from the
 * stored settings.
 */
package com.garrobex.inputmethod.core.settings;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.garrobex.inputmethod.core.utils.DeviceUtils;
import com.garrobex.inputmethod.core.utils.DialogThemeUtils;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.voice.VoiceRecognitionComponents;
import com.garrobex.keyboard.R;

import java.util.ArrayList;

public class VoiceInputSettingsFragment extends SubScreenFragment {

    ListPreference languageListPref;
    TwoStatePreference useInputLanguagePref;
    TwoStatePreference preferOfflinePref;
    Preference offlineManagementPref;

    SharedPreferences sharedPreferences;

    // Supported language entries, kept across instance state saves.
    CharSequence[] entries;
    /**
     * The two arrays match by index: entries[i] is the display name for the tag in entryValues[i].
     * Both stay null until a broadcast returns languages or a saved state restores them.
     */
    CharSequence[] entryValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the findPreference calls below, which look the keys up in this
        // screen.
        addPreferencesFromResource(R.xml.prefs_screen_voice_input);

        sharedPreferences = getPreferenceManager().getSharedPreferences();

        useInputLanguagePref = (TwoStatePreference) findPreference("voice_input_use_input_language");
        languageListPref = (ListPreference) findPreference("voice_input_language_list");
        preferOfflinePref = (TwoStatePreference) findPreference("voice_input_prefer_offline");
        offlineManagementPref = findPreference("voice_input_offline_management");

        // In this branch the language list is never filled and entries stay null, so
        // onSaveInstanceState stores nulls.
        if (DeviceUtils.isGoogleServicesDisabled()) {
            showNotSupportedDialog();
            useInputLanguagePref.setEnabled(false);
            languageListPref.setEnabled(false);
            preferOfflinePref.setEnabled(false);
            offlineManagementPref.setEnabled(false);
        } else {
            useInputLanguagePref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean useLayout = (Boolean) newValue;
                            // While the switch follows the input language, the explicit list has
                            // no effect, so it is disabled.
                            languageListPref.setEnabled(!useLayout);
                            return true;
                        }
                    });

            // The listener fires only on changes, so the starting state is read from the stored
            // setting here.
            boolean useInputLanguage = SettingsManager.readVoiceInputUseInputLanguage(sharedPreferences);
            languageListPref.setEnabled(!useInputLanguage);
            // Saved arrays are used only when both are present; otherwise populateLanguageEntries
            // asks the search app again.
            if (savedInstanceState != null) {
                CharSequence[] entries2 = savedInstanceState.getCharSequenceArray(
                        "list_preference_key_entries");
                CharSequence[] entryValues2 = savedInstanceState.getCharSequenceArray(
                        "list_preference_key_entry_values");
                if (entries2 != null && entryValues2 != null) {
                    entries = entries2;
                    entryValues = entryValues2;
                }
            }
            populateLanguageEntries();
            if (languageListPref.isEnabled()) {
                languageListPref.setSummary(languageListPref.getEntry());
                languageListPref.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference,
                                                              Object newValue) {
                                final String language = (String) newValue;
                                languageListPref.setSummary(
                                        InputMethodUtils.getLanguageDisplayName(language));
                                return true;
                            }
                        }
                );
            }
            preferOfflinePref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isOfflineEnabled = (Boolean) newValue;
                            // This keeps offline management in step with the switch while the
                            // screen is open; onCreate and onResume set its starting state from
                            // the stored value.
                            offlineManagementPref.setEnabled(isOfflineEnabled);
                            return true;
                        }
                    }
            );

            offlineManagementPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setComponent(VoiceRecognitionComponents.OFFLINE_MANAGEMENT_COMPONENT);
                            // If the component is not installed, startActivity throws
                            // ActivityNotFoundException and a short toast is shown instead.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(getActivity(),
                                        R.string.voice_input_offline_speech_recognition_google_assistant_disabled,
                                        Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    }
            );
            // Below API 23 the prefer-offline switch is removed and offline management is always
            // available. From API 23 it follows the stored prefer-offline value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                removePreference("voice_input_prefer_offline");
                offlineManagementPref.setEnabled(true);
            } else {
                offlineManagementPref.setEnabled(SettingsManager.readVoiceInputPreferOffline(
                        getPreferenceManager().getSharedPreferences()));
            }
        }
    }

    /**
     * Cached arrays are applied at once. Otherwise a language-details request goes to the Google
     * search app as an ordered broadcast. The receiver passed here runs last and reads the result
     * extras that app filled in, so the list is filled after onCreate has returned.
     */
    private void populateLanguageEntries() {
        if (entries != null && entryValues != null) {
            languageListPref.setEntries(entries);
            languageListPref.setEntryValues(entryValues);
            return;
        }
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        detailsIntent.setPackage("com.google.android.googlequicksearchbox");
        getActivity().sendOrderedBroadcast(detailsIntent, null, new BroadcastReceiver() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onReceive(Context context, Intent intent) {
                        InputMethodUtils.init(getActivity());
                        // Passing true returns an empty bundle instead of null when nothing was
                        // added, so only the language list itself can be missing.
                        Bundle results = getResultExtras(true);

                        ArrayList<String> languages =
                                results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                        if (languages != null) {
                            // Example: for languages ["en-US", "fr-FR"], the list shows the names
                            // from getLanguageDisplayName, while the tags become the values, so
                            // the stored preference is the tag.
                            CharSequence[] displayLanguages = new CharSequence[languages.size()];
                            for (int i = 0; i < languages.size(); i++) {
                                displayLanguages[i] = InputMethodUtils.getLanguageDisplayName(
                                        languages.get(i));
                            }
                            CharSequence[] entries = new CharSequence[languages.size()];
                            languages.toArray(entries);
                            languageListPref.setEntries(displayLanguages);
                            languageListPref.setEntryValues(entries);
                            VoiceInputSettingsFragment.this.entries = displayLanguages;
                            VoiceInputSettingsFragment.this.entryValues = entries;
                        } else {
                            // With no language list the choice is empty and the cache stays null,
                            // so the next creation sends the request again.
                            languageListPref.setEntries(new CharSequence[0]);
                            languageListPref.setEntryValues(new CharSequence[0]);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(R.string.voice_input_settings_title);

        sharedPreferences = getPreferenceManager().getSharedPreferences();
        // Read again on resume so changes made while the fragment was in the background show up.
        // Without Google services the controls stay disabled, as onCreate left them.
        final boolean supported = !DeviceUtils.isGoogleServicesDisabled();
        // Example: with services available and use-input-language false, this gives true; if
        // either condition fails, the list is disabled.
        languageListPref.setEnabled(supported && !SettingsManager.readVoiceInputUseInputLanguage(sharedPreferences));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Calling this again is harmless, because removePreference does nothing once the key
            // is gone.
            removePreference("voice_input_prefer_offline");
            offlineManagementPref.setEnabled(supported);
        } else {
            offlineManagementPref.setEnabled(supported && SettingsManager.readVoiceInputPreferOffline(sharedPreferences));
        }
    }

    private void showNotSupportedDialog() {
        // The dialog uses the dialog theme, and its single button only dismisses it.
        Dialog dialog =
                new AlertDialog.Builder(DialogThemeUtils.wrapWithDialogTheme(getActivity()))
                        .setMessage(R.string.voice_input_not_support_in_china)
                        .setNegativeButton(R.string.user_dict_settings_add_dialog_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .create();
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These arrays can be null, for example before the broadcast answers; onCreate then
        // ignores them and fetches the list again.
        savedInstanceState.putCharSequenceArray("list_preference_key_entries", entries);
        savedInstanceState.putCharSequenceArray("list_preference_key_entry_values",
                entryValues);
        super.onSaveInstanceState(savedInstanceState);
    }
}

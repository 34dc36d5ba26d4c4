/*
 * Inflates the slideboard settings screen and keeps its numeric and quick phrases location lists
 * on opposite sides: picking "0" for one sets the other to "1", and any other value sets it to
 * "0". Each of the five quick phrase text entries shows its current text as its summary, set at
 * creation and refreshed on every edit by one shared listener.
 */
package com.garrobex.inputmethod.core.settings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.garrobex.keyboard.R;

/**
 * This class represents the "Slideboard" preferences screen.
 */
public final class SlideboardSettingsFragment extends SubScreenFragment {
    /**
     * A single stateless listener serves all five quick phrase entries.
     */
    private SummaryListener summaryListener = new SummaryListener();

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_screen_slideboard);

        //  Initialize numeric location preference, so that it flips the quick phrases location
        Preference slideboardPref = findPreference("slideboard_numeric_location");
        if (slideboardPref != null) {
            slideboardPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference quickPhrasesPref = (ListPreference) findPreference("slideboard_quick_phrases_location");
                    // Choosing "0" for the numeric location stores "1" for quick phrases, and
                    // choosing "1" stores "0". ListPreference.setValue does not call the other
                    // list's change listener, so the two lists never bounce back and forth.
                    quickPhrasesPref.setValue(newValue.equals("0") ? "1" : "0");
                    // Returning true lets the list the user changed keep its new value.
                    return true;
                }
            });
        }

        //  Initialize quick phrases location preference, so that it flips the numeric location
        Preference quickPreference = findPreference("slideboard_quick_phrases_location");
        if (quickPreference != null) {
            quickPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference numericPref = (ListPreference) findPreference("slideboard_numeric_location");
                    numericPref.setValue(newValue.equals("0") ? "1" : "0");
                    return true;
                }
            });
        }

        setupQuickPhrases();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.settings_screen_slideboard);
    }

    private void setupQuickPhrases() {
        final Preference quickPhrase1 = findPreference("quick_phrase_1");
        EditTextPreference quickPhrase1Edit = (EditTextPreference) quickPhrase1;
        // An entry with no stored text gets a null summary, so nothing shows under its title until
        // it is edited.
        quickPhrase1.setSummary(quickPhrase1Edit.getText());
        quickPhrase1.setOnPreferenceChangeListener(summaryListener);

        final Preference quickPhrase2 = findPreference("quick_phrase_2");
        EditTextPreference quickPhrase2Edit = (EditTextPreference) quickPhrase2;
        quickPhrase2.setSummary(quickPhrase2Edit.getText());
        quickPhrase2.setOnPreferenceChangeListener(summaryListener);

        final Preference quickPhrase3 = findPreference("quick_phrase_3");
        EditTextPreference quickPhrase3Edit = (EditTextPreference) quickPhrase3;
        quickPhrase3.setSummary(quickPhrase3Edit.getText());
        quickPhrase3.setOnPreferenceChangeListener(summaryListener);

        final Preference quickPhrase4 = findPreference("quick_phrase_4");
        EditTextPreference quickPhrase4Edit = (EditTextPreference) quickPhrase4;
        quickPhrase4.setSummary(quickPhrase4Edit.getText());
        quickPhrase4.setOnPreferenceChangeListener(summaryListener);

        final Preference quickPhrase5 = findPreference("quick_phrase_5");
        EditTextPreference quickPhrase5Edit = (EditTextPreference) quickPhrase5;
        quickPhrase5.setSummary(quickPhrase5Edit.getText());
        quickPhrase5.setOnPreferenceChangeListener(summaryListener);
    }

    /**
     * Static, so it holds no reference to the fragment.
     */
    private static class SummaryListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The new text becomes the summary before it is stored; returning true then lets the
            // preference save it.
            preference.setSummary((String) newValue);
            return true;
        }
    }
}

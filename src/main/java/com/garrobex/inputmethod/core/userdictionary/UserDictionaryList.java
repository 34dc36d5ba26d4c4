/*
 * Builds a settings screen with one preference per input locale, each opening WordListFragment
 * with that locale and a word-substitution flag in its extras. onCreate installs an empty
 * preference screen and passes the current input locales to LearningService, and onResume rebuilds
 * the entries each time so the list follows locale changes.
 */
package com.garrobex.inputmethod.core.userdictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.garrobex.inputmethod.annotations.UsedForTelemetry;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

import java.util.Locale;
import java.util.TreeSet;

/**
 * Settings fragment listing the user dictionary locales.
 */
@UsedForTelemetry
public class UserDictionaryList extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity context = getActivity();
        final PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(preferenceScreen);

        // LearningService is initialized before getInstance is called on the next line.
        LearningService.init();
        LearningService.getInstance().updateLocales(context, CurrentInputLocales.getInputLocales(context));
    }

    protected void populateGroup(final PreferenceGroup parent) {
        Activity context = getActivity();
        // Clearing first keeps repeated onResume calls from duplicating entries.
        parent.removeAll();
        final TreeSet<String> localeSet = CurrentInputLocales.getInputLocaleSet(context);
        // With two or more locales an extra empty-string entry is added, which TreeSet sorts first
        // and createPreference titles as all languages; for example {"en_US","fr_FR"} yields three
        // entries, while a single locale gets no such entry.
        if (localeSet.size() > 1) {
            localeSet.add("");
        }

        // An empty locale set still shows one entry, passed a null locale.
        if (localeSet.isEmpty()) {
            parent.addPreference(createPreference(null));
        } else {
            for (String locale : localeSet) {
                parent.addPreference(createPreference(locale));
            }
        }
    }

    protected Preference createPreference(final String locale) {
        final Preference newPref = new Preference(getActivity());
        final Intent intent = new Intent("android.settings.USER_DICTIONARY_SETTINGS");
        // A null locale is titled with the device default locale and gets no locale extra in
        // either the intent or the preference.
        if (locale == null) {
            newPref.setTitle(Locale.getDefault().getDisplayName());
        } else {
            if ("".equals(locale)) {
                newPref.setTitle(getString(R.string.user_dict_settings_all_languages));
            } else {
                newPref.setTitle(LocaleUtils2.parseLocale(locale).getDisplayName());
            }
            intent.putExtra("locale", locale);
            newPref.getExtras().putString("locale", locale);
        }
        newPref.getExtras().putBoolean("isWordSubstitution", isWordSubstitution());
        newPref.setIntent(intent);
        newPref.setFragment(WordListFragment.class.getName());
        return newPref;
    }

    private boolean isWordSubstitution() {
        final Intent intent = getActivity().getIntent();
        // The flag is true if either the activity's intent or this fragment's arguments set it; a
        // missing intent or arguments counts as false.
        boolean isWordSubstitution = intent == null ? false : intent.getBooleanExtra("isWordSubstitution", false);

        Bundle args = getArguments();
        isWordSubstitution = isWordSubstitution | (args != null ? args.getBoolean("isWordSubstitution") : false);

        return isWordSubstitution;
    }

    @Override
    public void onPause() {
        super.onPause();

        KeyboardTelemetry.logFragmentPaused(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().getActionBar().setTitle(R.string.edit_word_substitutions);
        getActivity().getActionBar().setSubtitle(null);

        populateGroup(getPreferenceScreen());

        KeyboardTelemetry.logFragmentResumed(this);
    }
}

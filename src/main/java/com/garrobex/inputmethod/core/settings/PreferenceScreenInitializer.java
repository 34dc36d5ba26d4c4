/*
 * Walks an inflated preference screen and gives every list preference without a summary the "%s"
 * summary. It recurses into categories but not into nested screens, and a null screen is ignored.
 */
package com.garrobex.inputmethod.core.settings;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

/**
 * Set-up that every settings screen gets once its XML is inflated: a list without a summary of
 * its own shows the entry that is chosen.
 */
final class PreferenceScreenInitializer {
    private PreferenceScreenInitializer() {
    }

    static void initialize(final PreferenceScreen screen) {
        if (screen != null) {
            initializeGroup(screen);
        }
    }

    private static void initializeGroup(final PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            final Preference pref = group.getPreference(i);
            // A list that already has a summary, whether from XML or from code, is left as it is.
            if (pref instanceof ListPreference && pref.getSummary() == null) {
                // ListPreference formats "%s" with its current entry, kept up to date on change.
                pref.setSummary("%s");
            } else if (pref instanceof PreferenceGroup && !(pref instanceof PreferenceScreen)) {
                // Nested PreferenceScreens fail the test above, so their lists are not touched by
                // this walk.
                initializeGroup((PreferenceGroup) pref);
            }
        }
    }
}

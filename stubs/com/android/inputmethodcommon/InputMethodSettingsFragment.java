/*
 * Stand-in for the outside settings helper com.android.inputmethodcommon.InputMethodSettingsFragment
 * (no registry serves it). Written from its callers only: SettingsFragment sets the title of an
 * "input languages" category and of its one entry, which opens the system screen that enables
 * this input method's subtypes.
 */
package com.android.inputmethodcommon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

public abstract class InputMethodSettingsFragment extends PreferenceFragment {
    private static final String CATEGORY_KEY = "input_method_settings_category";

    private int categoryTitleRes;
    private int subtypeEnablerTitleRes;
    private PreferenceCategory category;
    private Preference subtypeEnabler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getActivity();
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(context));
        category = new PreferenceCategory(context);
        category.setKey(CATEGORY_KEY);
        // The entry gets no summary here; the library fills it with the names of the enabled
        // subtypes and refreshes it on resume.
        subtypeEnabler = new Preference(context);
        // Built once at creation; the library builds the intent when the entry is clicked.
        subtypeEnabler.setIntent(getSubtypeEnablerIntent(context));
        addEntry();
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        // A subclass that rebuilds its screen from XML gets the entry back.
        addEntry();
    }

    /** Sets the title of the category that holds the subtype enabler. */
    public void setInputMethodSettingsCategoryTitle(int resId) {
        categoryTitleRes = resId;
        if (category != null) {
            category.setTitle(resId);
        }
    }

    /** Sets the title of the entry that opens the system's subtype enabler. */
    public void setSubtypeEnablerTitle(int resId) {
        subtypeEnablerTitleRes = resId;
        if (subtypeEnabler != null) {
            subtypeEnabler.setTitle(resId);
        }
    }

    private void addEntry() {
        final PreferenceScreen screen = getPreferenceScreen();
        if (screen == null || category == null || screen.findPreference(CATEGORY_KEY) != null) {
            return;
        }
        category.setOrder(0);
        screen.addPreference(category);
        category.removeAll();
        category.addPreference(subtypeEnabler);
        if (categoryTitleRes != 0) {
            category.setTitle(categoryTitleRes);
        }
        if (subtypeEnablerTitleRes != 0) {
            subtypeEnabler.setTitle(subtypeEnablerTitleRes);
        }
    }

    private static Intent getSubtypeEnablerIntent(Context context) {
        final Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
        final InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imm.getInputMethodList()) {
            if (info.getPackageName().equals(context.getPackageName())) {
                intent.putExtra(Settings.EXTRA_INPUT_METHOD_ID, info.getId());
            }
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}

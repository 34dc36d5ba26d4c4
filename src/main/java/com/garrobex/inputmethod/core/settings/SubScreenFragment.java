package com.garrobex.inputmethod.core.settings;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.garrobex.inputmethod.annotations.UsedForTelemetry;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;

/**
 * A base class to handle common actions and logic with a preference screen. You do not need to
 * override {@link #onSharedPreferenceChanged(android.content.SharedPreferences, String)}; it does
 * nothing except to provide a hook for subclasses, which will be called only when the events are
 * sure to be safe. You probably will want to override {@link #onCreate(android.os.Bundle)} to do
 * initialization.
 */
@UsedForTelemetry
abstract class SubScreenFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Does nothing when the key is not on the screen.
     */
    static void setPreferenceEnabled(String prefKey, boolean enabled, PreferenceScreen root) {
        final Preference pref = root.findPreference(prefKey);
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    @SuppressWarnings("deprecation")
    static void removePreference(String prefKey, PreferenceScreen root) {
        final Preference pref = root.findPreference(prefKey);
        if (pref != null) {
            root.removePreference(pref);
        }
    }

    /**
     * Updates the summary of the ListPreference with the given key. If no preference with that key
     * is found, nothing happens.
     * @param listKey the key of the ListPreference. It must have been added to the preference
     *                screen already.
     * @param root the screen root from which the preference will be retrieved
     */
    static void updateListSummary(String listKey, PreferenceScreen root) {
        // Returns early when the key is absent. The cast throws if the key names a preference that
        // is not a ListPreference.
        final ListPreference listPref = (ListPreference) root.findPreference(listKey);
        if (listPref == null) {
            return;
        }
        final CharSequence[] entries = listPref.getEntries();
        // findIndexOfValue gives -1 when the value is null or not among the entry values, and the
        // summary is then cleared.
        final int index = listPref.findIndexOfValue(listPref.getValue());
        listPref.setSummary(index < 0 ? null : entries[index]);
    }

    final void setPreferenceEnabled(String prefKey, boolean enabled) {
        setPreferenceEnabled(prefKey, enabled, getPreferenceScreen());
    }

    final void removePreference(String prefKey) {
        removePreference(prefKey, getPreferenceScreen());
    }

    final void updateListSummary(String listKey) {
        updateListSummary(listKey, getPreferenceScreen());
    }

    final SharedPreferences getSharedPreferences() {
        return getPreferenceManager().getSharedPreferences();
    }

    /** Shows the value on the summary of the slider with the given key, if it is on the screen. */
    final void setSeekBarValue(String key, int value) {
        final SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference(key);
        if (pref != null) {
            pref.setValue(value);
        }
    }

    @Override
    public void addPreferencesFromResource(int id) {
        super.addPreferencesFromResource(id);
        // Only screens loaded through this method run the initializer, and only after inflation.
        PreferenceScreenInitializer.initialize(getPreferenceScreen());
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // This wrapper is registered, not the fragment itself. It drops changes that arrive before
        // the activity and screen exist, and it tells BackupManager before the subclass hook runs.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                    String key) {
                final SubScreenFragment fragment = SubScreenFragment.this;
                final Activity a = fragment.getActivity();
                final PreferenceScreen ps = fragment.getPreferenceScreen();
                if (a == null || ps == null) {
                    // This may be invoked before preference screen is inflated
                    Log.w(fragment.getClass().getSimpleName(),
                            "onSharedPreferenceChanged called before activity starts.");
                    return;
                }
                // Marks this package's data as changed so a backup pass gets scheduled.
                new BackupManager(a).dataChanged();
                fragment.onSharedPreferenceChanged(sharedPreferences, key);
            }
        };
        // Must stay paired with the unregister call in onDestroy. SharedPreferences keeps no
        // strong reference to its listeners, so the field is what keeps this one alive.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Do nothing. Some subclasses may care about this.
    }

    /**
     * Kept as a field so the registered listener is not garbage collected while the fragment
     * lives.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    @Override
    public void onPause() {
        super.onPause();
        KeyboardTelemetry.logFragmentPaused(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardTelemetry.logFragmentResumed(this);
    }

    /**
     * Binds a SeekBarDialogPreference to the SharedPreferences entry specified by key.
     * bindSeekBarPreference overrides the callbacks in SeekBarCallback.
     * @param key SharedPreference key for accessing the value of the preference.
     * @param defaultValueResId The resource id of the integer default value.
     * @param summaryTemplate The resource id of the summary string, formatted with the current value.
     */
    protected void bindSeekBarPreference(final String key, final int defaultValueResId, final int summaryTemplate) {
        // Does nothing when the key is not found. The cast throws if the preference is not a
        // SeekBarDialogPreference.
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();

        SeekBarDialogPreference preferenceView = (SeekBarDialogPreference)
                findPreference(key);
        if (preferenceView == null)
            return;
        preferenceView.setCallback(new SeekBarDialogPreference.SeekBarCallback() {

            @Override
            public void writeValue(int value, String preferenceKey) {
                prefs.edit().putInt(preferenceKey, value).apply();
            }

            @Override
            public int readValue(String preferenceKey) {
                // Reads the key passed to bindSeekBarPreference, not preferenceKey. The resource
                // integer is the fallback when nothing is stored.
                return prefs.getInt(key, res.getInteger(defaultValueResId));
            }

            @Override
            public int readDefaultValue(String preferenceKey) {
                return res.getInteger(defaultValueResId);
            }

            @Override
            public void writeDefaultValue(String preferenceKey) {
                // Removing the entry, rather than storing the default, makes later reads fall back
                // to the resource value.
                prefs.edit().remove(preferenceKey).apply();
            }

            @Override
            public void feedbackValue(int value) {
            }

            @Override
            public String getValueText(int value) {
                // summaryTemplate must take the value as its single format argument.
                return res.getString(summaryTemplate, value);
            }
        });
    }
}

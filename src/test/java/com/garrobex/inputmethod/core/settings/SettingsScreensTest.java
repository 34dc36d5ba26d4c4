/*
 * Holds the helpers the other settings tests use to open SettingsActivity and move through its
 * preference screens as a user does. With them it checks that every sub-screen opens from the main
 * screen and that toggling a switch reaches SettingsManager. Screens are reached by clicking list
 * rows, not by creating fragments, so the tests also cover each preference key and the fragment
 * that key starts.
 */
package com.garrobex.inputmethod.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens, opened as a user opens them: SettingsActivity, then a click on an entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * setup creates, starts and resumes the activity, so its first fragment is attached before a
     * caller uses shown.
     */
    public static SettingsActivity open(final Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    public static SettingsActivity openMain() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    }

    /**
     * Returns the last visible fragment in the manager's list, which after a navigation is the
     * screen just opened; returns null if none is visible.
     */
    public static Fragment shown(final Activity activity) {
        Fragment last = null;
        for (final Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                last = f;
            }
        }
        return last;
    }

    /** Clicks the entry with this key in the shown preference list and opens what it started. */
    public static Fragment click(final SettingsActivity activity, final String key) {
        // The cast needs the shown screen to be a PreferenceFragment; clicking from any other kind
        // of screen throws ClassCastException.
        final PreferenceFragment fragment = (PreferenceFragment) shown(activity);
        final ListView list = fragment.getView().findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        // Rows are found by preference key rather than by position, so reordering a screen's
        // entries does not affect callers.
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Goes through the list's item-click path with the row's own id, as a tap would;
                // idling the main looper then lets the resulting fragment change finish.
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return shown(activity);
            }
        }
        // A missing key fails the test with the key named, instead of returning null.
        throw new AssertionError("no entry " + key);
    }

    @Test
    public void everySubScreenOpensFromTheMainScreen() {
        assertTrue(shown(openMain()) instanceof SettingsFragment);
        final String[][] entries = {
                {"screen_preferences", "PreferencesSettingsFragment"},
                {"screen_correction", "CorrectionSettingsFragment"},
                {"screen_gesture", "GestureSettingsFragment"},
                {"screen_slideboard", "SlideboardSettingsFragment"},
                {"screen_symbol_customization", "SymbolCustomizationFragment"},
                {"screen_word_list", "WordListSettingsFragment"},
                {"screen_multilingual", "MultiLingualSettingsFragment"},
                {"screen_advanced", "AdvancedSettingsFragment"},
                {"screen_stats", "StatsFragment"},
        };
        for (final String[] entry : entries) {
            // Each key opens from a new main activity so screens never stack; the key doubles as
            // the failure message.
            assertEquals(entry[0], entry[1], click(openMain(), entry[0]).getClass().getSimpleName());
        }
        final SettingsActivity main = openMain();
        click(main, "screen_advanced");
        assertEquals("VoiceInputSettingsFragment", click(main, "voice_input").getClass().getSimpleName());

        // debug_mode is set before a new activity is opened, so the screens built for that
        // activity see the flag.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("debug_mode", true).commit();
        final SettingsActivity debug = openMain();
        click(debug, "screen_advanced");
        assertEquals("DebugSettingsFragment", click(debug, "screen_debug").getClass().getSimpleName());
    }

    @Test
    public void aSwitchChangedOnItsScreenReachesTheSettingsModel() {
        final SettingsActivity main = openMain();
        click(main, "screen_preferences");
        final boolean before = SettingsManager.getInstance().getCurrent().soundOn;
        // Clicking a switch row toggles it, so both the snapshot and the stored value must be the
        // opposite of the one read before. The stored check only passes if the key was actually
        // written, because an unset key would return the default, which is the old value.
        click(main, "sound_on");
        assertEquals(!before, SettingsManager.getInstance().getCurrent().soundOn);
        assertEquals(!before, PreferenceManager.getDefaultSharedPreferences(main).getBoolean("sound_on", before));
    }
}

/*
 * Checks the KeyboardSettings snapshot that SettingsManager keeps over the application's default
 * SharedPreferences. getCurrent starts from resource defaults when keys are unset, and after edits
 * it returns a rebuilt snapshot that is also handed to added listeners. Some fields come from more
 * than one key. The static helpers for key predictions and for saving and loading string lists are
 * checked as well.
 */
package com.garrobex.inputmethod.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void snapshotFollowsPreferencesAndReachesListeners() {
        final SettingsManager manager = SettingsManager.getInstance();
        KeyboardSettings settings = manager.getCurrent();
        // Unset keys give the resource defaults.
        assertTrue(settings.autoCapEnabled);
        assertFalse(settings.soundOn);
        assertEquals(0.5f, settings.keypressSoundVolume, 0.001f);
        assertTrue(settings.keyPreviewEnabled);
        assertEquals(70, settings.keyPreviewDelay);
        assertEquals(1, settings.handedness);
        assertEquals("On my way!", settings.quickPhrase1);

        final List<KeyboardSettings> heard = new ArrayList<>();
        manager.addListener(heard::add);
        // commit writes synchronously, and the checks right after it expect the manager to have
        // rebuilt its snapshot by the time commit returns.
        prefs.edit().putBoolean("auto_cap", false).putBoolean("sound_on", true)
                .putFloat("pref_keypress_sound_volume", 0.8f).putBoolean("popup_on", false)
                .putString("pref_handedness", "0").putString("quick_phrase_1", "See you soon").commit();

        settings = manager.getCurrent();
        // assertSame proves the listener received the very object getCurrent now returns, not an
        // equal copy.
        assertSame(settings, heard.get(heard.size() - 1));
        assertFalse(settings.autoCapEnabled);
        assertTrue(settings.soundOn);
        assertEquals(0.8f, settings.keypressSoundVolume, 0.001f);
        assertFalse(settings.keyPreviewEnabled);
        assertEquals(0, settings.handedness);
        assertEquals("See you soon", settings.quickPhrase1);
    }

    @Test
    public void gestureOptionsNeedTheirMasterSwitch() {
        // The trail is on but its master switch is off, so swipeTrailEnabled must still be false.
        // swipeDeleteEnabled stays true, showing it does not depend on that switch.
        prefs.edit().putBoolean("type_by_swiping_vkb", false).putBoolean("pref_gesture_trail", true).commit();
        final KeyboardSettings settings = SettingsManager.getInstance().getCurrent();
        assertFalse(settings.swipeInputEnabled);
        assertFalse(settings.swipeTrailEnabled);
        assertTrue(settings.swipeDeleteEnabled);
    }

    @Test
    public void keyPredictionsAreDisabledOnlyWhenBothCorrectionModesAreOff() {
        // Turning off only the virtual keyboard's correction mode keeps predictions. Turning off
        // the physical one too disables them, and autoCorrectionEnabled in the snapshot then reads
        // false.
        prefs.edit().putInt("auto_correction_mode_VKB", 0).commit();
        assertFalse(SettingsManager.shouldDisableKeyPredictions(prefs, res));
        prefs.edit().putInt("auto_correction_mode_PKB", 0).commit();
        assertTrue(SettingsManager.shouldDisableKeyPredictions(prefs, res));
        assertFalse(SettingsManager.getInstance().getCurrent().autoCorrectionEnabled);
    }

    @Test
    public void savedListKeepsEmptyEntries() {
        // The list must come back equal after saving, with all four elements including the empty
        // one in the middle and the empty one at the end.
        final List<String> symbols = Arrays.asList("1", "", "#", "");
        SettingsManager.saveList(prefs, "custom_slideboard_symbols", symbols);
        assertEquals(symbols, SettingsManager.loadList(prefs, "custom_slideboard_symbols"));
        // A key that was never saved loads as an empty list rather than null.
        assertTrue(SettingsManager.loadList(prefs, "unset").isEmpty());
    }
}

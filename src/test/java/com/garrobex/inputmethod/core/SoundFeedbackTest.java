/*
 * Tests the keyboard's sound and vibration feedback against the shared preferences. Each test
 * writes preferences and then calls configure(), which hands the current settings to the feedback
 * singleton, so a change only takes effect once configure runs again. Sounds are read back from
 * the singleton's private SoundPool through reflection and Robolectric's SoundPool shadow, and
 * vibrations from the Vibrator shadow.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.keyboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SoundFeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SoundFeedback feedback = SoundFeedback.getInstance();
    private Vibrator vibrator;

    @Before
    public void setUp() {
        SoundFeedback.initialize(app);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void configure() {
        // The settings are read when this runs, so preference writes made after the last call are
        // not seen by the feedback.
        feedback.configure(SettingsManager.getInstance().getCurrent(), app);
    }

    private ShadowSoundPool pool() throws Exception {
        // The pool is a private field of the singleton, so reflection reaches it and Robolectric's
        // shadow records each playback.
        final Field field = SoundFeedback.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((android.media.SoundPool) field.get(feedback));
    }

    @Test
    public void playsKeySoundAndVibratesAsTheSettingsSay() throws Exception {
        prefs.edit().putBoolean("sound_on", true).putInt("pref_vibration_duration_settings", 30).commit();
        configure();
        feedback.performFeedback('a', new View(app));
        assertTrue(pool().wasResourcePlayed(R.raw.input_keypress));
        // The key press plays at a left volume of 0.5, and the 30 ms duration from the preference
        // reaches the vibrator.
        assertEquals(0.5f, pool().getResourcePlaybacks(R.raw.input_keypress).get(0).leftVolume, 0.001f);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());

        feedback.performFeedback(' ', null);
        feedback.performFeedback(-29, null);
        assertTrue(pool().wasResourcePlayed(R.raw.input_space));
        // Space plays its own sound, and the second feedback code plays no key-press sound, since
        // the key-press count stays at the one from the letter.
        assertEquals(1, pool().getResourcePlaybacks(R.raw.input_keypress).size());
    }

    @Test
    public void silentRingerPlaysNothing() throws Exception {
        prefs.edit().putBoolean("sound_on", true).commit();
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The ringer is silent when the settings are taken in, so the letter plays nothing; after
        // the normal ringer and a new configure, code 10, the newline character, plays the enter
        // sound.
        configure();
        feedback.playSound('a');
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        configure();
        feedback.playSound(10);
        assertFalse(pool().wasResourcePlayed(R.raw.input_keypress));
        assertTrue(pool().wasResourcePlayed(R.raw.input_enter));
    }

    @Test
    public void noVibrationWhenOffOrLeftToTheSystem() {
        prefs.edit().putBoolean("vibrate_on", false).putInt("pref_vibration_duration_settings", 30).commit();
        configure();
        feedback.performHaptic(null);
        prefs.edit().putBoolean("vibrate_on", true).putInt("pref_vibration_duration_settings", -1).commit();
        configure();
        // Vibration is off in the first case and the duration is -1 in the second, and neither
        // call makes the device vibrate.
        feedback.performHaptic(null);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}

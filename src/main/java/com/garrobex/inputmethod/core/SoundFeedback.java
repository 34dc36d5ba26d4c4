package com.garrobex.inputmethod.core;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.keyboard.R;

/**
 * Code to manage the sound, vibration and haptic feedback specific to the active keyboard. Singleton class.
 */
public final class SoundFeedback {
    static final String logTag = "a";

    /**
     * Created eagerly; initialize must run before the services are used, since audioManager and
     * vibrator stay null until then.
     */
    private static final SoundFeedback instance = new SoundFeedback();

    private KeyboardSettings settings;

    // Objects used to implement the sound playback
    private SoundPool soundPool = null;
    private AudioManager audioManager;
    /**
     * Key is a raw resource id, value a SoundPool id; SparseIntArray.get returns 0 for a missing
     * key, so 0 means not loaded.
     */
    private final SparseIntArray soundIds = new SparseIntArray(); // Maps sound resource ids to loaded sound ids
    private boolean soundEnabled;
    /**
     * Every resource playSound can choose must be listed here, or its lookup yields 0 and nothing
     * plays.
     */
    final int[] soundResIds = new int[]{R.raw.input_delswipe, R.raw.input_enter, R.raw.input_keypress,
            R.raw.input_aux, R.raw.input_predswipe, R.raw.input_space, R.raw.input_symswipe,
            R.raw.input_modifier, R.raw.input_correction};

    // Object used to implement the vibration
    private Vibrator vibrator;

    private SoundFeedback() {
        // private constructor
    }

    /**
     * @return Returns the singleton.
     */
    public static SoundFeedback getInstance() {
        return instance;
    }

    /**
     * Perform the one-time initialization of the singleton. Must be called before using the instance for the first time.
     *
     * @param context The context from which to pull the system services and access resources.
     */
    public static void initialize(final Context context) {
        instance.initServices(context);
    }

    /**
     * Implement the initialization of the singleton.
     *
     * @param context The context from which to pull the sytem services.
     */
    private void initServices(final Context context) {
        // Connect to the system services
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        // Start with no sounds loaded
        releaseSounds();
    }

    /**
     * Load the sound resources into the sound pool.
     *
     * This method is sound pool-specific, but is called from more than one context. It's made private to avoid having to
     * duplicate the exeption-handling.
     *
     * @param context The context from which to access application resources.
     */
    private void loadSounds(final Context context) {

        if (soundPool == null) {
            // Built lazily and reused: at most 4 streams at once on the system stream.
            soundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM, 0); // TODO Put magic numbers in constants
        }

        try {
            for (int index = 0; index < soundResIds.length; ++index) {

                // Skip resources that are already loaded
                if (soundIds.get(soundResIds[index]) == 0) { // 0 means not loaded yet

                    final int soundId = soundPool.load(context, soundResIds[index], 1); // TODO Put magic 1 in a
                                                                                        // constant
                    soundIds.put(soundResIds[index], soundId);
                }
            }

        } catch (final Resources.NotFoundException exc) {
            // One missing resource drops every sound and the pool, so playSound stays silent
            // rather than playing a partial set.
            releaseSounds();
            Log.e(logTag, "Keyboard sound files failed to load", exc);
        }
    }

    /**
     * Release the sounds from memory.
     */
    private void releaseSounds() {

        // Release each item in the array
        for (int index = 0; index < soundResIds.length; ++index) {
            // Ids are non-zero only after loadSounds created the pool, so soundPool is non-null
            // when unload runs.
            final int soundId = soundIds.get(soundResIds[index]);
            if (soundId != 0) {
                soundPool.unload(soundId);
            }
        }

        // Reset the array
        soundIds.clear();

        // Release the sound pool
        if (soundPool != null) {
            soundPool.release();
            // Null makes the next loadSounds build a fresh pool and makes playSound return early.
            soundPool = null;
        }
    }

    /**
     * Performs haptic feedback and sound.
     *
     * @param keyboardActionId An event identifier recognized as a keyboard action.
     * @param view The haptic feedback view.
     */
    public void performFeedback(final int keyboardActionId, final View view) {
        performHaptic(view);

        playSound(keyboardActionId);
    }

    /**
     * Returns whether or not the device has a vibrator.
     *
     * @return True if the system service acknowledges a vibrator, false if not.
     */
    public boolean hasVibrator() {
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * Vibrate the device for the indicated duration.
     *
     * @param milliseconds The interval of vibration.
     */
    public void vibrate(final long milliseconds) {

        if (vibrator == null) {
            return;
        }

        vibrator.vibrate(milliseconds);
    }

    /**
     * Check whether sound is enabled in the settings and the ringer mode is normal. If the system audio manager is not
     * accessible, sounds off is assumed.
     *
     * @return True if general sound is allowed, false if audio is not permitted.
     */
    private boolean isSoundAllowed() {

        // Before the first configure, settings is null and sound counts as off.
        return settings != null && settings.soundOn && audioManager != null
            && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Play a sound based on the keyboard action specified.
     *
     * @param keyboardActionId An event identifier recognized as a keyboard action.
     */
    public void playSound(final int keyboardActionId) {

        // Quit immediately if audio not expected
        if (!soundEnabled || (soundPool == null)) {
            // soundEnabled implies settings was non-null, so the volume read below needs no null
            // check.
            return;
        }
        int resId = 0;

        // Codes listed as silent leave resId at 0; any unlisted code, positive or negative, plays
        // the key press sound.
        switch (keyboardActionId) {

        // Modifier keys
        case -1:
            resId = R.raw.input_modifier;
            break;

        // Enter key feedback
        case 10:
            resId = R.raw.input_enter;
            break;

        // Delete swipe
        case -18:
            resId = R.raw.input_delswipe;
            break;

        // Space feedback
        case ' ':
            resId = R.raw.input_space;
            break;

        // Prediction swipe
        case -17:
            resId = R.raw.input_predswipe;
            break;

        // Symbol swipe
        case -19:
            resId = R.raw.input_symswipe;
            break;

        // Auto-correction
        case -20:
            resId = R.raw.input_correction;
            break;

        // These don't play sounds
        case -29:
        case -27:
        case -23:
        case -21:
            break;

        // Auxiliary keys
        case -15:
        case -3:
            resId = R.raw.input_aux;
            break;

        // Everything else just plays the normal key press sound
        default:
            resId = R.raw.input_keypress;
        }

        // Play the sound if it is loaded
        final int soundId = resId != 0 ? soundIds.get(resId) : 0;
        if (soundId != 0) {
            // Same volume on both channels, priority 1, no loop, normal playback rate.
            soundPool.play(soundId, settings.keypressSoundVolume, settings.keypressSoundVolume, 1, 0, 1f);
        }
    }

    /**
     * Perform haptic feedback for the given view.
     *
     * @param view The view for which it's requested.
     */
    public void performHaptic(final View view) {

        // Expects configure to have set settings already.
        if (!settings.vibrateOn) {
            return;
        }

        // Zero still takes the custom path; only a negative duration falls back to the view, and a
        // null view then gives no feedback.
        if (settings.keypressVibrationDuration >= 0) {
            // Use a custom duration...
            vibrate(settings.keypressVibrationDuration);
        } else if (view != null) {
            // ...or system provided haptic feedback
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Configure the feedback attributes.
     *
     * @param xSettings The keyboard settings used to configure the feedback.
     * @param context The context used to load resources.
     */
    public void configure(final KeyboardSettings xSettings, final Context context) {

        settings = xSettings;

        // Load or release the sounds
        soundEnabled = isSoundAllowed();
        // Only here are sounds loaded; updateSoundState just re-reads the flag, so sound allowed
        // after a release stays silent until the next configure.
        if (soundEnabled) {
            loadSounds(context);
        } else {
            releaseSounds();
        }
    }

    /**
     * Re-evaluate whether sounds may be played.
     */
    public void updateSoundState() {

        // Get the media ringer criteria
        soundEnabled = isSoundAllowed();
    }
}

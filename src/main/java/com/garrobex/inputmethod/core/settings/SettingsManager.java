package com.garrobex.inputmethod.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.garrobex.inputmethod.core.ImeApplication;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current KeyboardSettings snapshot, read from the default shared preferences with the
 * resource defaults, rebuilds it whenever a preference changes and tells the listeners. The static
 * members read and write single preferences for the settings screens.
 */
public final class SettingsManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** Told about each new snapshot. */
    public interface SettingsListener {
        void onSettingsChanged(KeyboardSettings settings);
    }

    /** Separates the entries of a list stored in one String preference. */
    private static final String LIST_SEPARATOR = "\u0378";

    public static boolean multilingualSupported = true;
    public static boolean languageSwitchEnabled = true;
    public static boolean typedWordAcceptUiSupported = false;

    private static SettingsManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<>();
    private volatile KeyboardSettings current;

    private SettingsManager(final Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        current = new KeyboardSettings(prefs, context.getResources());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * @return the manager of the running application, created on first use.
     */
    public static synchronized SettingsManager getInstance() {
        final Context app = ImeApplication.getInstance();
        if (instance == null || instance.context != app) {
            instance = new SettingsManager(app);
        }
        return instance;
    }

    public KeyboardSettings getCurrent() {
        return current;
    }

    public KeyboardSettings getSettings() {
        return current;
    }

    public KeyboardSettings getCurrentSettings() {
        return current;
    }

    public KeyboardSettings getKeyboardSettings() {
        return current;
    }

    public void addListener(final SettingsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final SettingsListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        current = new KeyboardSettings(prefs, context.getResources());
        for (SettingsListener listener : listeners) {
            listener.onSettingsChanged(current);
        }
    }

    public static boolean isKeyPreviewSupported(final Resources res) {
        return res.getBoolean(R.bool.config_enable_show_key_preview_popup_option);
    }

    public static boolean isPreviewPopupEnabled(final SharedPreferences prefs, final Resources res) {
        return isKeyPreviewSupported(res)
                && prefs.getBoolean("popup_on", res.getBoolean(R.bool.config_default_key_preview_popup));
    }

    public static int getDefaultVibrationDuration(final Resources res) {
        return res.getInteger(R.integer.config_default_vibration_duration);
    }

    public static int getVibrationDurationPref(final SharedPreferences prefs, final Resources res) {
        return prefs.getInt("pref_vibration_duration_settings", getDefaultVibrationDuration(res));
    }

    public static int getVibrationDurationValue(final SharedPreferences prefs, final Resources res) {
        return getVibrationDurationPref(prefs, res);
    }

    public static float getDefaultKeypressVolume(final Resources res) {
        return res.getFraction(R.fraction.config_default_keypress_volume, 1, 1);
    }

    public static float getKeypressVolume(final SharedPreferences prefs, final Resources res) {
        return prefs.getFloat("pref_keypress_sound_volume", getDefaultKeypressVolume(res));
    }

    /** The volume in percent, as the slider shows it. */
    public static int getKeypressVolumeValue(final SharedPreferences prefs, final Resources res) {
        return Math.round(getKeypressVolume(prefs, res) * 100);
    }

    public static boolean isCkbGestureEnabled(final SharedPreferences prefs, final Resources res) {
        return prefs.getBoolean("type_by_swiping_ckb", res.getBoolean(R.bool.config_default_type_by_swiping));
    }

    public static boolean isSwipeDownCkbEnabled(final SharedPreferences prefs, final Resources res) {
        return prefs.getBoolean("swipe_down_ckb", res.getBoolean(R.bool.config_default_swipe_down_ckb));
    }

    public static boolean isDoubleTapCkbEnabled(final SharedPreferences prefs, final Resources res) {
        return prefs.getBoolean("double_tap_ckb", res.getBoolean(R.bool.config_default_double_tap_ckb));
    }

    public static boolean isSymbolsHintEnabled(final SharedPreferences prefs, final Resources res) {
        return prefs.getBoolean("pref_symbols_hint", res.getBoolean(R.bool.config_default_symbols_hint));
    }

    /** Debug settings are offered in a debuggable build or once debug mode was switched on. */
    public static boolean isDebugModeEnabled(final Context context, final SharedPreferences prefs) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || prefs.getBoolean("debug_mode", false);
    }

    public static boolean isVoiceInputEnabled(final SharedPreferences prefs) {
        return prefs.getBoolean("voice_input_enabled", true);
    }

    public static boolean readVoiceInputUseInputLanguage(final SharedPreferences prefs) {
        return prefs.getBoolean("voice_input_use_input_language", true);
    }

    public static boolean readVoiceInputPreferOffline(final SharedPreferences prefs) {
        return prefs.getBoolean("voice_input_prefer_offline", false);
    }

    /** Key predictions need an auto-correction mode above off on either keyboard. */
    public static boolean shouldDisableKeyPredictions(final SharedPreferences prefs, final Resources res) {
        final int def = res.getInteger(R.integer.config_default_auto_correction_mode);
        return prefs.getInt("auto_correction_mode_VKB", def) == 0 && prefs.getInt("auto_correction_mode_PKB", def) == 0;
    }

    public static boolean isOverlayForced(final SharedPreferences prefs) {
        return prefs.getBoolean("pref_force_overlay", false);
    }

    public static void writeBooleanPref(final SharedPreferences prefs, final String key, final boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static float getScaledPref(final SharedPreferences prefs, final Resources res, final String key,
            final int fractionResId) {
        return prefs.getFloat(key, res.getFraction(fractionResId, 1, 1));
    }

    public static int getDefaultInt(final Resources res, final int resId) {
        return res.getInteger(resId);
    }

    public static int getIntPref(final SharedPreferences prefs, final Resources res, final String key, final int resId) {
        return prefs.getInt(key, getDefaultInt(res, resId));
    }

    public static int getIntPref(final SharedPreferences prefs, final String key, final int fallback) {
        return prefs.getInt(key, fallback);
    }

    public static void saveList(final SharedPreferences prefs, final String key, final List<String> list) {
        final StringBuilder sb = new StringBuilder();
        for (String entry : list) {
            sb.append(entry).append(LIST_SEPARATOR);
        }
        prefs.edit().putString(key, sb.toString()).apply();
    }

    /** @return the stored list, empty when none is stored. */
    public static List<String> loadList(final SharedPreferences prefs, final String key) {
        // Each entry ends with the separator, so the piece after the last one is dropped.
        final String[] parts = prefs.getString(key, "").split(LIST_SEPARATOR, -1);
        return new ArrayList<>(Arrays.asList(parts).subList(0, parts.length - 1));
    }

    public static int readLastShownEmojiCategory(final SharedPreferences prefs, final int defValue) {
        return prefs.getInt("last_shown_emoji_category", defValue);
    }

    public static void writeLastShownEmojiCategory(final SharedPreferences prefs, final int category) {
        prefs.edit().putInt("last_shown_emoji_category", category).apply();
    }

    public static void writeVersion(final SharedPreferences prefs, final int version) {
        prefs.edit().putInt("settings_version", version).apply();
    }
}

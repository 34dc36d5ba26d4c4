/*
 * Reads every keyboard preference once, in the constructor, into final fields, so a snapshot never
 * changes after it is built and a new preference value shows only in the next snapshot. Most
 * fields go through bool or listInt, which fall back to a resource default when the key is
 * missing; others go through SettingsManager's static readers, and a few come from resources
 * alone. Language rules are delegated to a LanguageSettings built from the configuration locale.
 * The word and space queries at the end answer from that object or from fixed character sets.
 */
package com.garrobex.inputmethod.core.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.PunctuationSuggestions;
import com.garrobex.inputmethod.core.utils.TextSettings;
import com.garrobex.keyboard.R;

import java.util.Locale;

/**
 * An immutable snapshot of the keyboard settings: each field is read from its preference, or from
 * its resource default when the preference is unset. SettingsManager builds a new one whenever a
 * preference changes.
 */
public class KeyboardSettings {
    /** Feature switches that come from the resources only. */
    public static class Features {
        public final boolean stripDisabled;

        Features(final Resources res) {
            stripDisabled = res.getBoolean(R.bool.config_strip_disabled);
        }
    }

    /** How the editor takes input. */
    public static class InputAttributes {
        /**
         * Set from the user's auto-space preference by the KeyboardSettings constructor, not from
         * the editor.
         */
        public final boolean spaceInsertionEnabled;

        InputAttributes(final boolean spaceInsertionEnabled) {
            this.spaceInsertionEnabled = spaceInsertionEnabled;
        }
    }

    // Feedback
    public final boolean soundOn;
    public final boolean vibrateOn;
    /**
     * A fraction stored as a float preference; SettingsManager.getKeypressVolumeValue shows it as
     * a percent, so 0.5 appears as 50.
     */
    public final float keypressSoundVolume;
    /** Milliseconds; a negative value means the system's haptic feedback. */
    public final int keypressVibrationDuration;

    // Key preview and keys
    public final boolean keyPreviewEnabled;
    /**
     * Parsed from a String preference, so a stored value that is not a decimal integer makes the
     * constructor throw NumberFormatException.
     */
    public final int keyPreviewDelay;
    public final boolean hideKeyboardFrame;
    public final String currencySymbol;
    public final String symbolHint;
    public final boolean showInputMenuSecondaryKey;
    public final boolean showLanguageSwitchSecondaryKey;
    /**
     * These two are list preferences, which store Strings; listInt parses them.
     */
    public final int cangjieLayout;
    public final int cangjieInputMode;
    /**
     * Read as int preferences, unlike the list-backed ints that listInt parses from Strings.
     */
    public final int altHoldDelay;
    public final int shiftHoldDelay;

    // Swiping
    public final boolean swipeInputEnabled;
    public final boolean swipeTrailEnabled;
    public final boolean swipePreviewEnabled;
    public final boolean swipeDeleteEnabled;
    public final boolean swipeCursorEnabled;
    public final boolean swipeSpaceEnabled;
    public final boolean swipeSelectEnabled;
    public final boolean swipeToInputBarEnabled;
    /**
     * A float preference whose default comes from a fraction resource read with base 1, so a 25%
     * fraction gives 0.25.
     */
    public final float flingAngleRatio;

    // Suggestions and corrections
    public final boolean suggestionsEnabled;
    public final boolean showSuggestionsStrip;
    public final boolean predictionEnabled;
    public final boolean nextWordPredictionEnabled;
    public final boolean emojiPredictionEnabled;
    public final boolean autoCorrectionEnabled;
    public final boolean autoCapEnabled;
    public final boolean backspaceRecorrectionEnabled;
    public final boolean doubleSpacePeriodEnabled;
    /**
     * Comes from resources only; no preference can change it.
     */
    public final int doubleSpacePeriodTimeout;
    public final boolean highlightRevertEnabled;
    public final int highlightColor;
    public final boolean inlineCompositionEnabled;
    public final int compositionMode;
    public final boolean flickEnabled;
    public final boolean flickSuggestionsEnabled;
    /**
     * These private flags are read through the is... getters further down.
     */
    private final boolean inputAssistEnabled;
    private final boolean inputAssistForced;
    private final boolean flickDisabled;
    private final boolean autoSpaceEnabled;
    private final boolean backspaceFallback;
    private final boolean cursorRestartDisabled;
    public final boolean sendArrowKeys;
    public final boolean setSelectionDirectly;

    // Panels
    public final int handedness;
    public final int fccHandedness;
    public final int boardOrder;
    public final boolean compactMode;
    public final String quickPhrase1;
    public final String quickPhrase2;
    public final String quickPhrase3;
    public final String quickPhrase4;
    public final String quickPhrase5;
    public final boolean uimEnabled;
    public final boolean uimDragEnabled;
    public final int uimFocusMoveDelay;
    public final float uimActiveEdgeAlpha;
    public final int uimActiveEdgeWidth;
    public final float uimMinVisibleRatio;

    // Tutorials
    public final boolean suppressTutorials;
    public final boolean allowSuppressedTutorials;
    public final boolean forceTutorialsDue;

    /**
     * The configuration locale at the time this snapshot is built; it also chooses the
     * LanguageSettings rules, and a locale change shows only in the next snapshot.
     */
    public final Locale locale;
    public final LanguageSettings languageSettings;
    public final Features features;
    public final InputAttributes inputAttributes;
    /** The punctuation row that suggestions leave out. */
    public final TextSettings textSettings;

    /**
     * Every read happens here. Order matters only where a field is derived from one set earlier:
     * predictionEnabled, setSelectionDirectly and inputAttributes read fields assigned above them.
     */
    public KeyboardSettings(final SharedPreferences prefs, final Resources res) {
        soundOn = bool(prefs, res, "sound_on", R.bool.config_default_sound_enabled);
        vibrateOn = bool(prefs, res, "vibrate_on", R.bool.config_default_vibration_enabled);
        keypressSoundVolume = SettingsManager.getKeypressVolume(prefs, res);
        keypressVibrationDuration = SettingsManager.getVibrationDurationPref(prefs, res);

        keyPreviewEnabled = SettingsManager.isPreviewPopupEnabled(prefs, res);
        // A list preference stores the delay as a String, so the integer resource default is
        // turned into a String and parsed back, just like a stored value.
        keyPreviewDelay = Integer.parseInt(prefs.getString("pref_key_preview_popup_dismiss_delay",
                Integer.toString(res.getInteger(R.integer.config_key_preview_linger_timeout))));
        hideKeyboardFrame = bool(prefs, res, "pref_hide_keyboard_frame", R.bool.config_default_hide_keyboard_frame);
        currencySymbol = prefs.getString("pref_currency_key", res.getString(R.string.config_default_currency_symbol));
        symbolHint = prefs.getString("pref_symbol_hint", res.getString(R.string.config_default_symbol_hint));
        showInputMenuSecondaryKey = bool(prefs, res, "pref_show_input_menu_key", R.bool.config_default_show_input_menu_key);
        showLanguageSwitchSecondaryKey = bool(prefs, res, "pref_show_language_switch_key",
                R.bool.config_default_show_language_switch_key);
        cangjieLayout = listInt(prefs, res, "pref_cangjie_layout", R.integer.config_default_cangjie_layout);
        cangjieInputMode = listInt(prefs, res, "pref_cangjie_input_mode", R.integer.config_default_cangjie_input_mode);
        altHoldDelay = SettingsManager.getIntPref(prefs, res, "pref_alt_hold_delay", R.integer.config_default_alt_hold_delay);
        shiftHoldDelay = SettingsManager.getIntPref(prefs, res, "pref_shift_hold_delay", R.integer.config_default_shift_hold_delay);

        // The gesture switches only count while their master switch is on.
        swipeInputEnabled = bool(prefs, res, "type_by_swiping_vkb", R.bool.config_default_type_by_swiping);
        final boolean swipeGestures = bool(prefs, res, "swipe_gesture_vkb", R.bool.config_default_swipe_gestures);
        // With type_by_swiping_vkb off, the trail and preview are false whatever their own
        // preferences say, and the && skips reading those preferences at all.
        swipeTrailEnabled = swipeInputEnabled && bool(prefs, res, "pref_gesture_trail", R.bool.config_default_gesture_trail);
        swipePreviewEnabled = swipeInputEnabled && bool(prefs, res, "pref_gesture_preview", R.bool.config_default_gesture_preview);
        // All four swipe gestures share the swipe_gesture_vkb switch and have no preferences of
        // their own, so they are always on or off together.
        swipeDeleteEnabled = swipeGestures;
        swipeCursorEnabled = swipeGestures;
        swipeSpaceEnabled = swipeGestures;
        swipeSelectEnabled = swipeGestures;
        swipeToInputBarEnabled = bool(prefs, res, "pref_swipe_to_input_bar", R.bool.config_default_swipe_to_input_bar);
        // The same fraction-with-base-1 rule applies to the uim opacity and visible-ratio fields
        // below.
        flingAngleRatio = SettingsManager.getScaledPref(prefs, res, "pref_fling_angle_ratio", R.fraction.config_default_fling_angle_ratio);

        suggestionsEnabled = bool(prefs, res, "show_suggestions", R.bool.config_default_show_suggestions);
        showSuggestionsStrip = bool(prefs, res, "pref_show_suggestions_strip", R.bool.config_default_show_suggestions_strip);
        nextWordPredictionEnabled = bool(prefs, res, "next_word_prediction", R.bool.config_default_next_word_prediction);
        emojiPredictionEnabled = bool(prefs, res, "emoji_predictions", R.bool.config_default_emoji_predictions);
        // Prediction is on when either kind is on: next-word off with emoji on still gives true.
        // This needs the two lines above to run first.
        predictionEnabled = nextWordPredictionEnabled || emojiPredictionEnabled;
        // Only whether the int mode is above 0 is kept. A mode of 1 gives true; 0 or a negative
        // value gives false, and the mode itself is not stored in the snapshot.
        autoCorrectionEnabled = prefs.getInt("auto_correction_mode_VKB",
                res.getInteger(R.integer.config_default_auto_correction_mode)) > 0;
        autoCapEnabled = bool(prefs, res, "auto_cap", R.bool.config_default_auto_cap);
        backspaceRecorrectionEnabled = bool(prefs, res, "pref_backspace_recorrection",
                R.bool.config_default_backspace_recorrection);
        doubleSpacePeriodEnabled = bool(prefs, res, "pref_key_use_double_space_period",
                R.bool.config_default_double_space_period);
        doubleSpacePeriodTimeout = res.getInteger(R.integer.config_double_space_period_timeout);
        highlightRevertEnabled = bool(prefs, res, "pref_highlight_revert", R.bool.config_default_highlight_revert);
        // The highlight colour comes from a resource, not from a preference.
        highlightColor = res.getColor(R.color.auto_correct_highlight);
        inlineCompositionEnabled = bool(prefs, res, "pref_inline_composition", R.bool.config_default_inline_composition);
        compositionMode = listInt(prefs, res, "pref_composition_mode", R.integer.config_default_composition_mode);
        flickEnabled = bool(prefs, res, "pref_flick", R.bool.config_default_flick);
        flickSuggestionsEnabled = bool(prefs, res, "pref_flick_suggestions", R.bool.config_default_flick_suggestions);
        inputAssistEnabled = bool(prefs, res, "pref_input_assist", R.bool.config_default_input_assist);
        // inputAssistForced, flickDisabled, backspaceFallback and cursorRestartDisabled are read
        // from boolean resources only, so users cannot change them.
        inputAssistForced = res.getBoolean(R.bool.config_input_assist_forced);
        flickDisabled = res.getBoolean(R.bool.config_flick_disabled);
        autoSpaceEnabled = bool(prefs, res, "pref_auto_space", R.bool.config_default_auto_space);
        backspaceFallback = res.getBoolean(R.bool.config_backspace_fallback);
        cursorRestartDisabled = res.getBoolean(R.bool.config_cursor_restart_disabled);
        sendArrowKeys = bool(prefs, res, "pref_send_arrow_keys", R.bool.config_default_send_arrow_keys);
        // Exactly one of sendArrowKeys and setSelectionDirectly is true in every snapshot.
        setSelectionDirectly = !sendArrowKeys;

        handedness = listInt(prefs, res, "pref_handedness", R.integer.config_default_handedness);
        fccHandedness = listInt(prefs, res, "pref_fcc_handedness", R.integer.config_default_fcc_handedness);
        boardOrder = listInt(prefs, res, "slideboard_numeric_location", R.integer.config_default_board_order);
        compactMode = bool(prefs, res, "pref_slideboard_compact_mode", R.bool.config_default_slideboard_compact_mode);
        // A stored quick phrase, even an empty one, replaces the resource default; only a missing
        // key falls back to it.
        quickPhrase1 = prefs.getString("quick_phrase_1", res.getString(R.string.pref_quick_phrase_1_default));
        quickPhrase2 = prefs.getString("quick_phrase_2", res.getString(R.string.pref_quick_phrase_2_default));
        quickPhrase3 = prefs.getString("quick_phrase_3", res.getString(R.string.pref_quick_phrase_3_default));
        quickPhrase4 = prefs.getString("quick_phrase_4", res.getString(R.string.pref_quick_phrase_4_default));
        quickPhrase5 = prefs.getString("quick_phrase_5", res.getString(R.string.pref_quick_phrase_5_default));
        uimEnabled = bool(prefs, res, "pref_uim_enabled", R.bool.config_default_uim_enabled);
        uimDragEnabled = bool(prefs, res, "pref_uim_drag_enabled", R.bool.config_default_uim_drag_enabled);
        uimFocusMoveDelay = SettingsManager.getIntPref(prefs, res, "pref_uim_focus_move_delay", R.integer.config_uim_focus_move_delay);
        uimActiveEdgeAlpha = SettingsManager.getScaledPref(prefs, res, "pref_uim_active_edge_opacity",
                R.fraction.config_uim_active_edge_opacity);
        uimActiveEdgeWidth = SettingsManager.getIntPref(prefs, res, "pref_uim_active_edge_width", R.integer.config_uim_active_edge_width);
        uimMinVisibleRatio = SettingsManager.getScaledPref(prefs, res, "pref_uim_min_show_threshold_for_triggering_action",
                R.fraction.config_uim_min_show_threshold_for_triggering_action);

        suppressTutorials = bool(prefs, res, "pref_suppress_tutorials", R.bool.config_default_suppress_tutorials);
        // These two have no resource default and are false until they are stored.
        allowSuppressedTutorials = prefs.getBoolean("pref_allow_suppressed_tutorials", false);
        forceTutorialsDue = prefs.getBoolean("pref_force_tutorials_due", false);

        locale = res.getConfiguration().locale;
        // The two capitalisation switches go to LanguageSettings, which passes them on to
        // InputSettingsBase together with its period characters.
        languageSettings = new LanguageSettings(locale,
                bool(prefs, res, "pref_capitalize_after_comma", R.bool.config_default_capitalize_after_comma),
                bool(prefs, res, "pref_capitalize_end_of_sentence_punc", R.bool.config_default_capitalize_end_of_sentence_punc));
        features = new Features(res);
        // The editor's space-insertion flag is simply the user's auto-space preference.
        inputAttributes = new InputAttributes(autoSpaceEnabled);
        // TextSettings is built with Candidates.EMPTY, and its punctuations field is then assigned
        // from the suggested_punctuations array. That object is therefore changed after
        // construction, unlike the final fields of this snapshot.
        textSettings = new TextSettings(locale, Candidates.EMPTY, "");
        textSettings.punctuations = PunctuationSuggestions.fromStrings(res.getStringArray(R.array.suggested_punctuations));
    }

    /**
     * Falls back to the boolean resource when the key is absent; the resource is read on every
     * call, even when the key exists.
     */
    private static boolean bool(final SharedPreferences prefs, final Resources res, final String key, final int resId) {
        return prefs.getBoolean(key, res.getBoolean(resId));
    }

    /** A list preference stores its value as a String. */
    private static int listInt(final SharedPreferences prefs, final Resources res, final String key, final int resId) {
        // Parses the stored String, or the resource integer turned into a String. A stored "2"
        // gives 2, a missing key with a resource value of 1 gives 1, and a stored non-number
        // throws NumberFormatException.
        return Integer.parseInt(prefs.getString(key, Integer.toString(res.getInteger(resId))));
    }

    public boolean isInputAssistEnabled() {
        return inputAssistEnabled;
    }

    public boolean isInputAssistForced() {
        return inputAssistForced;
    }

    public boolean isFlickDisabled() {
        return flickDisabled;
    }

    public boolean isAutoSpaceEnabled() {
        return autoSpaceEnabled;
    }

    public boolean isBackspaceFallback() {
        return backspaceFallback;
    }

    public boolean isCursorRestartDisabled() {
        return cursorRestartDisabled;
    }

    /**
     * True exactly for LanguageSettings' swap punctuation, so '.' and ',' count as followed by a
     * space.
     */
    public boolean isUsuallyFollowedBySpace(final int codePoint) {
        return languageSettings.isSwapPunctuation(codePoint);
    }

    public boolean isUsuallyPrecededBySpace(final int codePoint) {
        // Opening brackets, '&' and the two escaped characters count as preceded by a space; every
        // other code point gives false.
        return "([{&\u00bf\u00a1".indexOf(codePoint) >= 0;
    }

    /**
     * Gives the same answer as isUsuallyPrecededBySpace; needsSpaceAfter likewise matches
     * isUsuallyFollowedBySpace.
     */
    public boolean needsSpaceBefore(final int codePoint) {
        return isUsuallyPrecededBySpace(codePoint);
    }

    public boolean needsSpaceAfter(final int codePoint) {
        return isUsuallyFollowedBySpace(codePoint);
    }

    /**
     * Delegates to LanguageSettings, as isWordSeparator does, so both follow the locale chosen for
     * this snapshot.
     */
    public boolean isWordConnector(final int codePoint) {
        return languageSettings.isWordConnector(codePoint);
    }

    public boolean isWordSeparator(final int codePoint) {
        return languageSettings.isWordSeparator(codePoint);
    }

    /**
     * Letters and digits can start a word. Connectors cannot, but isWordCodePoint lets them
     * continue one, so the apostrophe in "don't" is a word code point without being a word start.
     */
    public boolean isWordStartCodePoint(final int codePoint) {
        return Character.isLetterOrDigit(codePoint);
    }

    public boolean isWordCodePoint(final int codePoint) {
        return isWordStartCodePoint(codePoint) || isWordConnector(codePoint);
    }

    public boolean isLetterInLocale(final int codePoint, final Locale locale) {
        return Character.isLetter(codePoint);
    }
}

/*
 * Builds the debug settings screen and binds most of its entries to seek-bar dialogs, giving each
 * a callback that converts between the dialog's integer progress and the stored preference.
 * Millisecond bars store the progress as an int, percent bars store it as a float of progress over
 * 100, and every reset removes the key so later reads fall back to a resource or a fixed default.
 * Changing debug mode or either of two force flags sets restartPending, and onStop then kills the
 * process. Two static helpers clear stored data and are reached from confirmation dialogs behind
 * two of the entries.
 */
package com.garrobex.inputmethod.core.settings;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.core.utils.VersionUtils;
import com.garrobex.inputmethod.keyboard.autofillintegration.AutoFillIntegrator;
import com.garrobex.inputmethod.tutorial.TutorialManager;
import com.garrobex.keyboard.R;

/**
 * Debug settings.
 * This fragment gets preference from R.xml.prefs_screen_debug.
 *
 */
public final class DebugSettingsFragment extends SubScreenFragment {

    /**
     * Debug mode switch; updateDebugModeSummary rewrites its title and summary in onCreate and
     * whenever its key changes.
     */
    private TwoStatePreference debugModePref;
    /**
     * Set by onSharedPreferenceChanged when a changed key needs a fresh process; onStop reads it.
     */
    private boolean restartPending = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_screen_debug);

        // Only offer this option when the typed word accept UI is supported.
        if (!SettingsManager.typedWordAcceptUiSupported) {
            // When the typed-word accept UI is not supported, the entry is taken off the screen
            // entirely rather than disabled.
            removePreference("pref_show_ui_to_accept_typed_word");
        }

        // Kept for the two preview-duration bars below, whose defaults are read from integer
        // resources up front.
        final Resources res = getResources();

        // Longpress timeout.
        setupLongpressTimeout();

        // ====== Preferences related to popup preview ======
        setupMillisSeekBarWithFallback("pref_key_preview_show_up_duration", res.getInteger(R.integer.config_key_preview_show_up_duration));
        // Both preview-duration bars get a plain default value read from resources right here,
        // instead of a resource id resolved later.
        setupMillisSeekBarWithFallback("pref_key_preview_dismiss_duration", res.getInteger(R.integer.config_key_preview_dismiss_duration));
        // X and y scale bars share one default fraction: show-up start and dismiss end each have a
        // single resource.
        setupPercentSeekBar("pref_key_preview_show_up_start_x_scale", R.fraction.config_key_preview_show_up_start_scale);
        setupPercentSeekBar("pref_key_preview_show_up_start_y_scale", R.fraction.config_key_preview_show_up_start_scale);
        setupPercentSeekBar("pref_key_preview_dismiss_end_x_scale", R.fraction.config_key_preview_dismiss_end_scale);
        setupPercentSeekBar("pref_key_preview_dismiss_end_y_scale", R.fraction.config_key_preview_dismiss_end_scale);

        // ====== Preferences related to CKB (slideboard) ======

        bindSeekBarPreference("pref_slideboard_key_longpress_timeout",
                R.integer.config_default_slideboard_longpress_key_timeout, R.string.abbreviation_unit_milliseconds);

        // ====== Debugging settings related to sequential gesture suppression ======

        setupCkbGestureSuppression();
        // Each suppression helper sets up a millisecond bar for its own key with its own default
        // resource.
        setupVkbGestureSuppression();
        setupAccentSelectionSuppression();
        setupDoubletapSuppression();

        // ====== Debugging settings related to swipe gesture detection ======

        bindSeekBarPreference("pref_key_horizontal_swipe_theta",
                R.integer.config_default_horizontal_swipe_theta, R.string.abbreviation_unit_degrees);
        // Vertical swipe angle, with the degree unit string passed as the third argument like the
        // horizontal one above.
        bindSeekBarPreference("pref_key_vertical_swipe_theta",
                R.integer.config_default_vertical_swipe_theta, R.string.abbreviation_unit_degrees);

        // Fast and slow swipes each get a minimum distance and a minimum velocity, given
        // separately for horizontal and vertical directions.
        bindSeekBarPreference("pref_key_fast_horizontal_swipe_min_x",
                R.integer.config_default_fast_horizontal_swipe_min_x, R.string.abbreviation_unit_density_independent_pixels);
        bindSeekBarPreference("pref_key_fast_horizontal_swipe_min_velocity",
                R.integer.config_default_fast_horizontal_swipe_min_velocity,
                R.string.abbreviation_unit_density_independent_pixels_per_second);

        bindSeekBarPreference("pref_key_slow_horizontal_swipe_min_x",
                R.integer.config_default_slow_horizontal_swipe_min_x, R.string.abbreviation_unit_density_independent_pixels);
        bindSeekBarPreference("pref_key_slow_horizontal_swipe_min_velocity",
                R.integer.config_default_slow_horizontal_swipe_min_velocity,
                R.string.abbreviation_unit_density_independent_pixels_per_second);

        bindSeekBarPreference("pref_key_fast_vertical_swipe_min_y",
                R.integer.config_default_fast_vertical_swipe_min_y, R.string.abbreviation_unit_density_independent_pixels);
        bindSeekBarPreference("pref_key_fast_vertical_swipe_min_velocity",
                R.integer.config_default_fast_vertical_swipe_min_velocity,
                R.string.abbreviation_unit_density_independent_pixels_per_second);

        bindSeekBarPreference("pref_key_slow_vertical_swipe_min_y",
                R.integer.config_default_slow_vertical_swipe_min_y, R.string.abbreviation_unit_density_independent_pixels);
        bindSeekBarPreference("pref_key_slow_vertical_swipe_min_velocity",
                R.integer.config_default_slow_vertical_swipe_min_velocity,
                R.string.abbreviation_unit_density_independent_pixels_per_second);

        // Flow mode has its own vertical swipe thresholds, separate from the fast and slow ones
        // above.
        bindSeekBarPreference("pref_key_flow_mode_vertical_swipe_min_y",
                R.integer.config_default_flow_mode_vertical_swipe_min_y, R.string.abbreviation_unit_density_independent_pixels);
        bindSeekBarPreference("pref_key_flow_mode_vertical_swipe_min_velocity",
                R.integer.config_default_flow_mode_vertical_swipe_min_velocity,
                R.string.abbreviation_unit_density_independent_pixels_per_second);

        // Swipe gesture timeout, with the millisecond unit string.
        bindSeekBarPreference("pref_key_swipe_gesture_timeout",
                R.integer.config_default_swipe_gesture_timeout, R.string.abbreviation_unit_milliseconds);

        // ====== Debugging settings related to the cursor drag ======

        setupPercentSeekBar("pref_key_horizontal_cursor_tap_region_height_scale",
                R.fraction.config_default_horizontal_cursor_tap_region_height_scale);
        // Width and height scales of the horizontal and vertical cursor tap regions each have
        // their own default fraction.
        setupPercentSeekBar("pref_key_horizontal_cursor_tap_region_width_scale",
                R.fraction.config_default_horizontal_cursor_tap_region_width_scale);
        setupPercentSeekBar("pref_key_vertical_cursor_tap_region_height_scale",
                R.fraction.config_default_vertical_cursor_tap_region_height_scale);
        setupPercentSeekBar("pref_key_vertical_cursor_tap_region_width_scale",
                R.fraction.config_default_vertical_cursor_tap_region_width_scale);

        // Scroll distances for cursor movement and accent changes are bound with
        // density-independent pixel units.
        bindSeekBarPreference("pref_key_scroll_horizontal_distance_for_cursor_move",
                R.integer.config_default_horizontal_scroll_distance_for_cursor_move,
                R.string.abbreviation_unit_density_independent_pixels);
        bindSeekBarPreference("pref_key_scroll_horizontal_distance_for_accents_change",
                R.integer.config_default_horizontal_scroll_distance_for_accents_change,
                R.string.abbreviation_unit_density_independent_pixels);
        bindSeekBarPreference("pref_key_scroll_vertical_distance_for_cursor_move",
                R.integer.config_default_vertical_scroll_distance_for_cursor_move,
                R.string.abbreviation_unit_density_independent_pixels);
        // Single-line vertical scroll uses the same default as the vertical cursor move.
        bindSeekBarPreference("pref_key_scroll_single_line_vertical_distance_for_cursor_move",
                R.integer.config_default_vertical_scroll_distance_for_cursor_move,
                R.string.abbreviation_unit_density_independent_pixels);
        // The speed multipliers take a unitless label, while the velocity that reaches the maximum
        // multiplier uses the pixels-per-second label.
        bindSeekBarPreference("pref_key_scroll_cursor_move_max_speed_multiplier",
                R.integer.config_default_max_cursor_move_speed_multiplier,
                R.string.abbreviation_unitless_number);
        bindSeekBarPreference("pref_key_scroll_accents_change_max_speed_multiplier",
                R.integer.config_default_max_accents_move_speed_multiplier,
                R.string.abbreviation_unitless_number);
        bindSeekBarPreference("pref_key_cursor_move_velocity_for_max_speed_multiplier",
                R.integer.config_default_velocity_for_max_cursor_move_speed,
                R.string.abbreviation_unit_density_independent_pixels_per_second);

        // Maximum distance for an in-letter swipe to word, in density-independent pixels.
        bindSeekBarPreference("pref_in_letter_max_swipe_to_word_distance",
                R.integer.config_default_in_letter_max_swipe_to_word_distance,
                R.string.abbreviation_unit_density_independent_pixels);

        // ====== Debugging settings related to UIM ======
        setupPercentSeekBar("pref_uim_active_edge_opacity",
                R.fraction.config_uim_active_edge_opacity);
        // Edge width in density-independent pixels; opacity and the show threshold above and below
        // are fractions shown as percentages.
        bindSeekBarPreference("pref_uim_active_edge_width",
                R.integer.config_uim_default_active_edge_width,
                R.string.abbreviation_unit_density_independent_pixels);
        setupPercentSeekBar("pref_uim_min_show_threshold_for_triggering_action",
                R.fraction.config_uim_min_show_threshold_for_triggering_action);
        // Focus move delay, in milliseconds.
        bindSeekBarPreference("pref_uim_focus_move_delay",
                R.integer.config_uim_default_focus_move_delay, R.string.abbreviation_unit_milliseconds);

        // ====== Debugging settings related to Korean ======
        bindSeekBarPreference("pref_korean_double_consonant_resolution_delay",
                R.integer.config_default_korean_double_consonant_resolution_delay,
                R.string.abbreviation_unit_milliseconds);

        // ====== The rest ======
        final PreferenceManager prefManager = getPreferenceManager();
        // Each action entry below is null-checked, so a screen resource without it is skipped
        // without error.
        final Preference clearTutMsgPref = prefManager.findPreference("pref_clear_tutorial_data");
        if (clearTutMsgPref != null) {
            clearTutMsgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    confirmClearTutorialData();
                    // Returning true marks the click handled; the tutorial data is cleared only if
                    // the dialog is confirmed.
                    return true;
                }
            });
        }

        // Clear settings data
        final Preference clearSettingMsgPref = prefManager.findPreference("pref_clear_setting_data");
        if (clearSettingMsgPref != null) {
            clearSettingMsgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // As with the tutorial entry, the clearing waits for the confirmation dialog.
                    confirmClearSettingsData();
                    return true;
                }
            });
        }

        final Preference emailIntentPref = findPreference("pref_lm_email_intent_key");
        if (emailIntentPref != null) {
            emailIntentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // The action is sent as a broadcast; this screen gets no result back from it.
                    final Intent intent = new Intent("com.garrobex.inputmethod.swiftkey.DynamicLearningManager.EMAIL_INTENT");
                    getActivity().sendBroadcast(intent);
                    return true;
                }
            });
        }

        final String title = getResources().getString(R.string.prefs_debug_mode);
        // Window title set at creation; onResume also sets the action bar title.
        getActivity().setTitle(title);

        // Starts false, so only changes made while this screen is open lead to the kill in onStop.
        restartPending = false;
        debugModePref = (TwoStatePreference) findPreference("debug_mode");
        // Must follow the lookup above, since it reads debugModePref without a null check.
        updateDebugModeSummary();
        // Sets the batched cursor entry's initial enabled state; the change handler keeps it in
        // sync later.
        updateCursorMoveDependentPref();
    }

    // Restart the process on leaving this screen if a setting that needs a restart was changed.
    @Override
    public void onStop() {
        super.onStop();
        if (restartPending) {
            // Kills the app's own process when the screen stops after a flagged change, so the
            // next launch starts with the changed settings.
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set activity title
        final Activity activity = getActivity();
        final ActionBar actionBar = activity.getActionBar();
        // Set on every resume so the action bar shows this screen's title whenever it returns to
        // the front.
        actionBar.setTitle(R.string.prefs_debug_mode);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
        // A null key can arrive, for example when all preferences are cleared on newer Android
        // releases; returning early keeps the equals calls below from throwing.
        if (key == null) {
            return;
        }
        // For debug mode, we just update the view and schedule a process restart.
        if (key.equals("debug_mode") && debugModePref != null) {
            // Syncs the switch with the stored value, so a change made outside this view is shown
            // as well.
            debugModePref.setChecked(sp.getBoolean("debug_mode", false));
            updateDebugModeSummary();
            restartPending = true;
        } else if (key.equals("force_non_distinct_multitouch")
                || key.equals("force_physical_keyboard_special_key")) {
            // These flags only schedule the restart; nothing on screen changes.
            restartPending = true;
        } else if (key.equals("pref_key_allow_horizontal_cursor_beyond_field")) {
            // Only this key affects another entry's enabled state.
            updateCursorMoveDependentPref();
        }
    }

    private void updateDebugModeSummary() {
        final boolean debugModeChecked = debugModePref.isChecked();
        // The version text becomes the title while debug mode is off and moves into the summary,
        // under the debug mode title, while it is on.
        final String versionText = getString(R.string.version_text, VersionUtils.getVersionName(getActivity()));

        if (!debugModeChecked) {
            debugModePref.setTitle(versionText);
            debugModePref.setSummary(null);
        } else {
            debugModePref.setTitle(getString(R.string.prefs_debug_mode));
            debugModePref.setSummary(versionText);
        }
    }

    private void updateCursorMoveDependentPref() {
        final TwoStatePreference horlzCursorMoveBeyondFieldPref =
                (TwoStatePreference) findPreference("pref_key_allow_horizontal_cursor_beyond_field");
        if (horlzCursorMoveBeyondFieldPref != null) {
            final Preference batchedCursorMovePref =
                    findPreference("pref_key_allow_batched_cursor_move");
            if (batchedCursorMovePref != null) {
                // Batched cursor move is enabled only while horizontal cursor beyond field is off;
                // checking that switch disables it.
                batchedCursorMovePref.setEnabled(!horlzCursorMoveBeyondFieldPref.isChecked());
            }
        }
    }


    // ================ Seek bar preference binders ================

    /** Preference holding percentage values stored as fractions (0-1) */
    private void setupPercentSeekBar(final String key, final int defResId) {
        // Progress maps to a stored fraction: progress 75 is saved as 0.75f, and a saved 0.75f
        // shows as 75.
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        final SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference(key);
        if (pref == null) {
            return;
        }
        pref.setCallback(new SeekBarDialogPreference.SeekBarCallback() {
            @Override
            public void writeValue(final int newValue, final String key) {
                // Stores the fraction, not the progress; for example, 40 becomes 0.4f.
                prefs.edit().putFloat(key, toFloat(newValue)).apply();
            }

            @Override
            public void writeDefaultValue(final String key) {
                // Removing the key lets readValue fall back to the resource default.
                prefs.edit().remove(key).apply();
            }

            @Override
            public int readValue(final String key) {
                // Reads the stored or default float through SettingsManager and turns it back into
                // progress.
                return toProgress(SettingsManager.getScaledPref(prefs, res, key, defResId));
            }

            @Override
            public int readDefaultValue(final String key) {
                // Scales the fraction resource the same way, so the reset position lines up with
                // readValue.
                return toProgress(DisplayUtils.scaleFromResource(res, defResId));
            }

            @Override
            public String getValueText(final int value) {
                // A negative progress shows the system-default label instead of a percentage.
                return (value < 0) ? res.getString(R.string.settings_system_default)
                        : res.getString(R.string.abbreviation_unit_percent, value);
            }

            @Override
            public void feedbackValue(int progress) {
            }

            private int toProgress(final float value) {
                // The cast truncates, so 0.756f becomes 75, not 76.
                return (int) (value * 100f);
            }

            private float toFloat(final int value) {
                // Inverse of toProgress; whole percentages survive the round trip.
                return value / 100f;
            }
        });
    }

    private void setupLongpressTimeout() {
        // Long-press timeout, stored as an int in milliseconds with its default taken from a
        // resource id.
        setupMillisSeekBar("pref_key_longpress_timeout", R.integer.config_default_longpress_key_timeout);
    }

    private void setupCkbGestureSuppression() {
        setupMillisSeekBar("pref_CKB_gesture_suppression_timeout",
                R.integer.config_default_CKB_swipe_gesture_suppression_timeout);
    }

    private void setupVkbGestureSuppression() {
        setupMillisSeekBar("pref_VKB_gesture_suppression_timeout",
                R.integer.config_default_VKB_swipe_gesture_suppression_timeout);
    }

    private void setupAccentSelectionSuppression() {
        setupMillisSeekBar("pref_accent_selection_suppression_timeout",
                R.integer.config_default_accent_selection_suppression_timeout);
    }

    private void setupDoubletapSuppression() {
        setupMillisSeekBar("pref_doubletap_suppression_timeout",
                R.integer.config_default_doubletap_suppression_timeout);
    }

    private void setupMillisSeekBar(final String key, final int defResId) {
        // Millisecond bar whose default comes from an integer resource id that SettingsManager
        // resolves.
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        final SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference(key);
        if (pref == null) {
            return;
        }
        pref.setCallback(new SeekBarDialogPreference.SeekBarCallback() {

            @Override
            public void writeValue(final int newValue, final String key) {
                // Progress is stored unchanged as a millisecond count.
                prefs.edit().putInt(key, newValue).apply();
            }

            @Override
            public void writeDefaultValue(final String key) {
                // Removing the key makes later reads use the resource default again.
                prefs.edit().remove(key).apply();
            }

            // Reads the value under the key this seek bar was set up for.
            @Override
            public int readValue(final String prefKey) {
                return SettingsManager.getIntPref(prefs, res, key, defResId);
            }

            @Override
            public int readDefaultValue(final String key) {
                // Reset position comes from the resource, not from the stored value.
                return SettingsManager.getDefaultInt(res, defResId);
            }

            @Override
            public void feedbackValue(int progress) {
            }

            @Override
            public String getValueText(final int value) {
                // The label always uses the millisecond unit; there is no system-default case as
                // in the percent bar.
                return res.getString(R.string.abbreviation_unit_milliseconds, value);
            }
        });
    }

    private void setupMillisSeekBarWithFallback(final String key, final int fallbackValue) {
        // Works like setupMillisSeekBar, but the default is a plain value captured in onCreate
        // instead of a resource id.
        final SharedPreferences prefs = getSharedPreferences();
        final Resources res = getResources();
        final SeekBarDialogPreference pref = (SeekBarDialogPreference) findPreference(key);
        if (pref == null) {
            return;
        }
        pref.setCallback(new SeekBarDialogPreference.SeekBarCallback() {
            @Override
            public void writeValue(final int newValue, final String key) {
                prefs.edit().putInt(key, newValue).apply();
            }

            @Override
            public void writeDefaultValue(final String key) {
                prefs.edit().remove(key).apply();
            }

            @Override
            public int readValue(final String key) {
                // A missing key falls back to the value captured at setup.
                return SettingsManager.getIntPref(prefs, key, fallbackValue);
            }

            @Override
            public int readDefaultValue(final String key) {
                // The reset position is the captured value and is not read from resources again.
                return fallbackValue;
            }

            @Override
            public void feedbackValue(int progress) {
            }

            @Override
            public String getValueText(final int value) {
                return res.getString(R.string.abbreviation_unit_milliseconds, value);
            }
        });
    }

    // ==================================================


    /**
     * Clear application fields
     * @param ctx context used to reach the stored data
     */
    public static void clearAppData(final Context ctx) {
        // Clears every entry of the file named shared_pref; apply writes in the background.
        final SharedPreferences prefData = ctx.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
        prefData.edit().clear().apply();

        // Refresh tutorials
        final TutorialManager tutMan = TutorialManager.getInstance();
        // getInstance can return null, and then the tutorial refresh is skipped.
        if (tutMan != null) {
            tutMan.refreshTutorials(ctx);
        }

        // Clear the autofill integration state as well.
        AutoFillIntegrator.getInstance(ctx).onWindowHidden();
    }

    /**
     * Clear keyboard settings
     * @param ctx context used to reach the stored settings
     */
    @SuppressLint("CommitPrefEdits")
    public static void clearSettingsData(final Context ctx) {
        // Clears both the default preferences and the file named by PrefsNameProvider; commit
        // blocks until each write finishes.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        ctx.getSharedPreferences(PrefsNameProvider.getPrefsName(ctx), Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Confirm action for clearing tutorial data.
     */
    private void confirmClearTutorialData() {
        // Prepare confirmation dialog
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prefs_clear_tutorial_data)
                .setMessage(R.string.prefs_clear_tutorial_data_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity is read when the button is clicked, not when the dialog is
                        // built.
                        clearAppData(getActivity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel just closes the dialog and nothing is cleared.
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Confirm action for clearing settings.
     */
    private void confirmClearSettingsData() {
        // Prepare confirmation dialog
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prefs_clear_setting_data)
                .setMessage(R.string.prefs_clear_setting_data_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Wipes both settings files on confirmation, which fires preference-change
                        // callbacks with whatever keys the platform reports.
                        clearSettingsData(getActivity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves every setting as it was.
                        dialog.cancel();
                    }
                })
                .show();
    }
}

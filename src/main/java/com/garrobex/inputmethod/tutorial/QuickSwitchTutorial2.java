package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class QuickSwitchTutorial2 {
    private TimedTutorial tutorial;

    /**
     * Read from preferences at construction. markLearned keeps this field and the stored flag in
     * step.
     */
    private boolean languageSwitchLearned;  // Whether the language was changed by a long press on the space bar

    /**
     * Setup for tutorial
     *
     * @param context in which to display
     */
    public QuickSwitchTutorial2(final Context context, KeyboardTelemetry session) {

        // Due after 1 session and 5 days (432000000 ms) after first use, at most 3 shows. Defuse
        // limit 1.
        tutorial = new TimedTutorial(context,
                "quick_switch_vkb",
                R.string.tutorial_vkb_swipe_right_on_space_for_language_quick_switch_ltr,
                1,
                432000000L,
                432000000L,
                1,
                3,
                session,
                false);
        languageSwitchLearned = TutorialState.getPrefs(context).getBoolean("vkb_has_changed_subtype_via_spacebar_long_press", false);
    }

    /**
     * Check if tutorial is complete
     *
     * @return true if complete and false if not
     */
    public boolean isComplete() {
        return tutorial.isComplete();
    }

    /**
     * Record that the language was changed from the space bar
     */
    public void markLearned(final Context context) {

        if (!languageSwitchLearned) {

            // Let the code using the prefs know that this now exists
            languageSwitchLearned = true;
            // apply writes asynchronously. This instance already sees the updated field.
            TutorialState.getPrefs(context).edit()
                    .putBoolean("vkb_has_changed_subtype_via_spacebar_long_press", languageSwitchLearned)
                    .apply();
        }
    }

    /**
     * Show the tutorial for language switching
     *
     * @param context to use
     * @param isRtl, if true shows instructions for RTL
     */
    public void showLanguageHint(final Context context, boolean isRtl) {

        // Must be learned first
        if (!languageSwitchLearned) return;

        // Set RTL resource before show
        int textResId = isRtl ? R.string.tutorial_vkb_swipe_right_on_space_for_language_quick_switch_rtl : R.string.tutorial_vkb_swipe_right_on_space_for_language_quick_switch_ltr;
        // Reached only after the user has switched language by a long press on the space bar.
        tutorial.setTextResId(textResId);
        // This offset reaches computeAlertY as referenceY.
        tutorial.showIfAllowed(context, 1250);
    }


    /**
     * Dismiss the tutorial when a tutorial action is taken
     *
     * @param context in which to dismiss
     */
    public void dismiss(final Context context) {
        tutorial.recordActioned(context);
    }
}

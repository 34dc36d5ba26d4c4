package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class QuickSwitchTutorial {
    private TimedTutorial tutorial;
    // Boolean flag to track if the user has changed an input subtype via spacebar long-press before.
    // If changed once then quick switch hint is showed on future language changes.
    private boolean hasChangedSubtype;

    /**
     * Constructor.
     *
     * @param context The application context.
     */
    public QuickSwitchTutorial(Context context, KeyboardTelemetry telemetry) {
        // The first duration is 0 ms, and the cooldown is 120 h = 432,000,000 ms.
        tutorial = new TimedTutorial(context, "quick_switch", R.string.tutorial_shortcut_for_language_quick_switch, 1,
                0 * 3600 * 1000L, 120 * 3600 * 1000L, 1, 3, telemetry,
                false);
        SharedPreferences preferences = TutorialState.getPrefs(context);

        // Read from the shared tutorial preferences so the flag survives restarts. The key must
        // match the one written in markSubtypeChanged.
        hasChangedSubtype = preferences
                .getBoolean("ckb_has_changed_subtype_via_spacebar_long_press", false);
    }

    public boolean isFinished() {
        return tutorial.isComplete();
    }

    public void markSubtypeChanged(Context context) {
        // Written only on the first change. Later calls skip the preference write.
        if (!hasChangedSubtype) {
            hasChangedSubtype = true;
            SharedPreferences preferences = TutorialState.getPrefs(context);
            preferences.edit()
                    .putBoolean("ckb_has_changed_subtype_via_spacebar_long_press",
                            hasChangedSubtype).apply();
        }
    }

    public void showHint(Context context) {
        // No hint until the subtype has been changed at least once.
        if (!hasChangedSubtype) {
            return;
        }

        tutorial.showIfAllowed(context, 1250);
    }

    public void onDismiss(Context context) {
        tutorial.recordActioned(context);
        // When the state is inverted, a shown overlay is taken down after the action is recorded.
        if (tutorial.state.isInverted()) {
            tutorial.overlay.dismiss();
        }
    }

    public void trigger(Context context) {
        if (tutorial.isComplete()|| !tutorial.isDue())
            return;
        tutorial.show(context);
    }

}

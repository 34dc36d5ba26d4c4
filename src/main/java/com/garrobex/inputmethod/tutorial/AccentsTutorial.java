/*
 * Wraps one TimedTutorial for the accents swipe tip, passing its show and dismiss events through
 * and reporting whether it is complete.
 */
package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class AccentsTutorial {
    private TimedTutorial tutorial;

    public AccentsTutorial(Context context, KeyboardTelemetry telemetry) {
        // The two spans are 144 hours (518,400,000 ms, six days) and 120 hours (432,000,000 ms,
        // five days).
        tutorial = new TimedTutorial(context, "accents", R.string.tutorial_swipe_accents, 3,
                144 * 3600 * 1000L, 120 * 3600 * 1000L, 3, 4, telemetry,
                false);
    }

    public boolean isFinished() {
        return tutorial.isComplete();
    }

    public void markShown(Context context) {
        tutorial.show(context);
    }

    public void markDismissed(Context context) {
        tutorial.recordActioned(context);
    }

}

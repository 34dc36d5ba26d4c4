/*
 * Shows the swipe-down-for-symbols tip when one of two key codes is pressed or when asked
 * directly, and marks the tutorial completed on reset.
 */
package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class SymbolsTutorial {
    private TimedTutorial tutorial;

    public SymbolsTutorial(Context context, KeyboardTelemetry telemetry) {
        // 360 and 120 hours are fifteen and five days.
        tutorial = new TimedTutorial(context, "symbols", R.string.tutorial_swipe_down_for_symbols, 6,
                360 * 3600 * 1000L, 120 * 3600 * 1000L, 1, 2, telemetry,
                false);
    }

    public boolean isFinished() {
        return tutorial.isComplete();
    }

    public void onKeyPressed(Context context, int code) {
        // Unlike the other tutorials here, this class does not check isComplete or isDue before
        // calling show.
        if (code == -15 || code == -3) {
            tutorial.show(context);
        }
    }

    public void markShown(Context context) {
        tutorial.show(context);
    }

    public void markDismissed(Context context) {
        tutorial.recordActioned(context);
    }

    public void reset() {
        tutorial.markCompleted();
    }

}

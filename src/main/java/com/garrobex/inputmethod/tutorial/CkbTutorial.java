/*
 * Tracks the tip for one key and counts a dismissal as acted on only when that key was used or
 * changed while this instance existed.
 */
package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class CkbTutorial {
    private TimedTutorial tutorial;
    private boolean keyUsed;

    public CkbTutorial(Context context, KeyboardTelemetry telemetry) {
        // The spans are 240 hours (ten days) and 336 hours (fourteen days).
        tutorial = new TimedTutorial(context, "ckb", R.string.tutorial_ckb, 500, 240 * 3600 * 1000L,
                336 * 3600 * 1000L, 10, 2, telemetry,
                false);
        // This flag is held only in memory, so a new instance starts as unused.
        keyUsed = false;
    }

    public boolean isFinished() {
        return tutorial.isComplete();
    }

    public void markCkbUsed() {
        keyUsed = true;
    }

    public void markCkbChanged() {
        keyUsed = true;
    }

    public void markShown(Context context) {
        tutorial.show(context);
    }

    public void markDismissed(Context context) {
        if (keyUsed) {
            tutorial.recordActioned(context);
        }

        // This runs on every dismissal, after the conditional recordActioned.
        tutorial.markCompleted();
    }

}

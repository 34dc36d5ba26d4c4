/*
 * Shows the swipe-to-delete tip on a swipe while the tutorial is due, worded for the swipe's
 * direction, and records a skip two seconds later on a background timer. A dismissal records the
 * tip as acted on.
 */
package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeleteWordTutorial {
    private TimedTutorial tutorial;

    public DeleteWordTutorial(Context context, KeyboardTelemetry telemetry) {
        // The spans are 168 hours (seven days) and 120 hours (five days).
        tutorial = new TimedTutorial(context, "delete_word", R.string.tutorial_swipe_for_deletion_ltr, 6,
                168 * 3600 * 1000L, 120 * 3600 * 1000L, 1, 4, telemetry,
                false);
    }

    public boolean isFinished() {
        return tutorial.isComplete();
    }

    public void onSwipe(Context context, boolean rightToLeft) {
        if (tutorial.isComplete() || !tutorial.isDue())
            return;

        // The text is set before show so the tip matches the direction just swiped, right-to-left
        // or left-to-right.
        tutorial.setTextResId(
                rightToLeft ? R.string.tutorial_swipe_for_deletion_rtl : R.string.tutorial_swipe_for_deletion_ltr);
        tutorial.show(context);

        // Each qualifying swipe starts a new Timer, and that Timer's own thread calls recordSkip
        // 2,000 ms later, off the thread that called onSwipe.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               tutorial.recordSkip();
                           }
                       },
                2 * 1000L
        );

    }

    public void markDismissed(Context context) {
        tutorial.recordActioned(context);
    }

}

package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeleteWordTutorial2 {

     private TimedTutorial tutorial;

    /**
     * Setup for tutorial
     *
     * @param context in which to display
     */
    public DeleteWordTutorial2(final Context context, KeyboardTelemetry session) {

        // Due after 6 sessions, at most 4 shows. The first is due 7 days (604800000 ms) after first
        // use, with a 5-day (432000000 ms) cooldown. Defuse limit 1.
        tutorial = new TimedTutorial(context,
                "delete_word_vkb",
                R.string.tutorial_vkb_swipe_for_deletion_ltr,
                6,
                604800000L,
                432000000L,
                1,
                4,
                session,
                false);
    }

    /**
     * Check if tutorial is complete
     * @return true if complete and false if not
     */
    public boolean isComplete() {
        return tutorial.isComplete();
    }

    /**
     * Dismiss the tutorial when a tutorial action is taken
     *
     * @param context in which to dismiss
     */
    public void dismiss(final Context context) {
        tutorial.recordActioned(context);
    }

    /**
     * Show the swipe-to-delete hint, with text for the given direction
     *
     * @param context in which to display
     */
    public void showSwipeHint(final Context context, boolean isRTL) {

        // Checked first so the text is changed only when a show may follow.
        if (tutorial.isComplete() || !tutorial.isDue()) return;

        // Set RTL resource before show
        int textResId = isRTL ? R.string.tutorial_vkb_swipe_for_deletion_rtl : R.string.tutorial_vkb_swipe_for_deletion_ltr;
        tutorial.setTextResId(textResId);
        tutorial.show(context);

        (new Timer()).schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Two seconds later, on the Timer's own thread, the session counted by
                        // show is taken back.
                        tutorial.recordSkip();
                    }
                }, 2000);
    }
}

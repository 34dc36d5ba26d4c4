package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

/**
 * Teach the swipe down for symbols
 */
public class SymbolsTutorial2 {

    private TimedTutorial tutorial;

    /**
     * Setup for tutorial
     *
     * @param context in which to display
     * @param session keyboard telemetry session
     */
    public SymbolsTutorial2(final Context context, KeyboardTelemetry session) {

        // The first show is due 16 days (1382400000 ms) after first use, with a 5-day cooldown. Due
        // after 6 sessions, at most 2 shows, defuse limit 1.
        tutorial = new TimedTutorial(context,
                "symbols_vkb",
                R.string.tutorial_vkb_swipe_down_for_symbols,
                6,
                1382400000L,
                432000000L,
                1,
                2,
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
     * Will attempt to launch the tutorial given a particular key number.
     *
     * @param context in which to display
     * @param primaryCode        key number
     */
    public void showOnKeyCode(Context context, int primaryCode) {

        // Other key codes neither show the tutorial nor count a session.
        if ((primaryCode == -15) || (primaryCode == -3)) {

            tutorial.show(context);
        }
    }

    /**
     * Dismiss the tutorial when a tutorial action is taken
     *
     * @param context in which to dismiss
     */
    public void dismiss(Context context) {
        tutorial.recordActioned(context);
    }

    /**
     * Reset the session count
     */
    public void markCompleted() {
        tutorial.markCompleted();
    }
}

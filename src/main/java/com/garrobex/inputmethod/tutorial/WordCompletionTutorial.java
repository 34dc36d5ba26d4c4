package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class WordCompletionTutorial {

    private TimedTutorial tutorial;

    /**
     * Setup for tutorial
     *
     * @param context in which to display
     */
    public WordCompletionTutorial(final Context context, KeyboardTelemetry session) {

        // A zero TTL makes the first show due at once, with a 5-day cooldown per prior show. A
        // defuse limit of 3 means three dismissals or actions are needed to complete. Due after 3
        // sessions, at most 5 shows.
        tutorial = new TimedTutorial(context,
                "word_completion",
                R.string.tutorial_swipe_up_for_word_completion,
                3,
                0L,
                432000000L,
                3,
                5,
                session,
                false);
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
     * Show the tutorial
     *
     * @param context in which to display
     */
    public void show(final Context context) {
        tutorial.show(context);
    }

    /**
     * Save state when the tutorial is complete (indicates the action the tutorial is instructing)
     */
    public void markCompleted() {
        tutorial.markCompleted();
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

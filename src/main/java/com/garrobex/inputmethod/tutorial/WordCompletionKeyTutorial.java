package com.garrobex.inputmethod.tutorial;

import android.content.Context;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class WordCompletionKeyTutorial {

    private TimedTutorial tutorial;

    /**
     * Setup for tutorial
     *
     * @param context in which to display
     */
    public WordCompletionKeyTutorial(final Context context, KeyboardTelemetry session) {

        // Uses the same "word_completion_vkb" key and timings as WordCompletionVkbTutorial. A zero
        // TTL makes the first show due at once, and later ones wait 5 days per prior show.
        tutorial = new TimedTutorial(context,
                "word_completion_vkb",
                R.string.tutorial_vkb_swipe_up_on_key_for_word_completion,
                3,
                0L,
                432000000L,
                1,
                4,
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

/*
 * process is called once per typed event with the text before the cursor. It either returns the
 * event unchanged or, when a hyphen follows a word's hyphen, returns a delete with the em dash
 * chained and reprocess set. The active flag is recomputed on every call and cleared by reset.
 */
package com.garrobex.inputmethod.rules;

import android.view.KeyEvent;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.event.Event;

/**
 * Text rules applied while typing in full-text fields. A rule may hold the input while it waits
 * for its next key ({@link #isActive()}), and may replace the typed key with other events that
 * InputLogic then runs again. The rule here: a second hyphen after a word turns the pair into an
 * em dash ("well--" gives "well—").
 */
public final class InputRuleEngine {
    private static final int HYPHEN = '-';
    private static final int EM_DASH = 0x2014;

    /** What a rule made of an event. */
    public static final class Result {
        /** True when the rule put its text into the word being composed. */
        public final boolean committedToComposer;
        /** The event to handle in place of the typed one. */
        public final Event event;
        /** True when {@link #event} must go through the input rules' caller again. */
        public final boolean reprocess;
        /** True when the last commit can no longer be reverted. */
        public final boolean resetPendingWord;

        Result(final boolean committedToComposer, final Event event, final boolean reprocess,
                final boolean resetPendingWord) {
            this.committedToComposer = committedToComposer;
            this.event = event;
            this.reprocess = reprocess;
            this.resetPendingWord = resetPendingWord;
        }
    }

    /** Set while a hyphen after a word waits for a second one. */
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void reset() {
        active = false;
    }

    /**
     * Applies the rules to one typed event.
     *
     * @param text the text before the cursor, the composed word included
     * @param event the typed event
     * @param afterManualPick whether the text ends with a picked suggestion
     * @param settings the current settings
     * @param internal whether the event was made by the keyboard itself
     */
    public Result process(final String text, final Event event, final boolean afterManualPick,
            final KeyboardSettings settings, final boolean internal) {
        // Needs at least two chars, the last a hyphen and the one before it a letter or digit.
        // "well-" qualifies, while "-" and "a--" do not.
        final boolean afterWordHyphen = text.length() > 1 && text.codePointBefore(text.length()) == HYPHEN
                && Character.isLetterOrDigit(text.codePointBefore(text.length() - 1));
        // Internal events are passed over, so only a hyphen the user typed completes the dash.
        if (!internal && event.codePoint == HYPHEN && afterWordHyphen) {
            active = false;
            // The first hyphen is deleted, then the dash is typed in its place.
            final Event dash = Event.createSoftwareKeypressEvent(EM_DASH, EM_DASH, null, false, event.getMetaState());
            // Returned with reprocess true, so the caller handles this delete and its chained dash
            // instead of the typed hyphen.
            return new Result(false, Event.createSoftwareKeypressEvent(KeyEvent.KEYCODE_DEL, -5, dash, false,
                    event.getMetaState()), true, true);
        }
        // Set when the typed hyphen follows a letter or digit: for the text "well" and a typed
        // '-', the next call then sees "well-". Any other event clears the flag.
        active = event.codePoint == HYPHEN && text.length() > 0
                && Character.isLetterOrDigit(text.codePointBefore(text.length()));
        return new Result(false, event, false, false);
    }
}

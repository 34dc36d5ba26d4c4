/*
 * Runs a small dead-key composer beside the word composer. acceptEvent is called for every typed
 * event with the current composition mode; it updates the composing unit and sets a one-event flag
 * that shouldFinishComposing reports. The caller therefore has to read that flag after each
 * acceptEvent and before the next one. getDisplayText prefers the composer's word over this unit
 * when both exist, and reset clears the unit, the waiting mark and the flag.
 */
package com.garrobex.inputmethod.core;

import com.garrobex.inputmethod.event.Event;

import java.text.Normalizer;

/**
 * Composition outside the word composer: with a composition mode set, a combining mark typed as a
 * dead key waits in the field as composing text and joins the character typed after it ("´" then
 * "e" gives "é"). A composed character stays composing until the next character finishes it.
 */
public final class CompositionBuffer {
    /** The composing unit shown in the field; empty when inactive. */
    private String text = "";
    /** The dead mark that waits for its base character, or null. */
    private String pendingMark;
    /**
     * Holds for the current event only; acceptEvent clears it at the start of every call.
     */
    private boolean finishPrevious;

    /**
     * Only Unicode non-spacing marks start a dead-key composition; spacing accents do not.
     */
    private static boolean isMark(final int codePoint) {
        return Character.getType(codePoint) == Character.NON_SPACING_MARK;
    }

    /**
     * Feeds a typed event to the buffer.
     *
     * @param compositionMode 0 turns composition off
     * @return false when the event must go no further
     */
    public boolean acceptEvent(final Event event, final int compositionMode) {
        finishPrevious = false;
        final int codePoint = event.codePoint;
        // With composition off, or with an event that carries no character, the buffer is left
        // untouched and the event passes on.
        if (compositionMode == 0 || codePoint < 0) {
            return true;
        }
        final String typed = new String(Character.toChars(codePoint));
        if (pendingMark != null) {
            // The base character goes first and the mark after it, which is the order NFC needs in
            // order to compose. For example, combining acute then "e" normalizes "e" plus U+0301
            // to the single "é".
            final String composed = Normalizer.normalize(typed + pendingMark, Normalizer.Form.NFC);
            // When NFC cannot merge the pair into one code point, the character is handled below
            // as if no mark were waiting.
            if (composed.codePointCount(0, composed.length()) == 1) {
                text = composed;
                pendingMark = null;
                return true;
            }
        }
        if (isMark(codePoint)) {
            // A new mark ends any unit already shown, then waits alone as the composing text.
            finishPrevious = isActive();
            text = typed;
            pendingMark = typed;
            return true;
        }
        // Once a mark has made the buffer active, it stays active until reset: each later ordinary
        // character finishes the previous unit and becomes the new one. For example, acute, e, x
        // leaves "é" finished and "x" composing. While the buffer is inactive, ordinary characters
        // leave it empty.
        if (isActive()) {
            // The previous unit is done; this character composes alone until the next one.
            finishPrevious = true;
            text = typed;
            pendingMark = null;
        }
        return true;
    }

    public boolean isActive() {
        return text.length() > 0;
    }

    /** @return true when the unit shown before the last event is complete and must be finished */
    public boolean shouldFinishComposing() {
        return finishPrevious;
    }

    public String getText() {
        return text;
    }

    public int length() {
        return text.length();
    }

    /**
     * @param composerText the composer's word, empty outside a word
     * @return the text to show as composing
     */
    public CharSequence getDisplayText(final String composerText) {
        // A non-empty composer word always takes precedence; otherwise this buffer's unit is
        // shown, and it may be empty.
        return composerText == null || composerText.isEmpty() ? text : composerText;
    }

    public void reset() {
        text = "";
        pendingMark = null;
        finishPrevious = false;
    }
}

package com.garrobex.inputmethod.core;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.inputmethod.events.InputEvent2;

/**
 * Supports highlighting most recent autocorrect.
 */
public class AutoCorrectHighlight {
    private String correctedText;
    private boolean active = false;
    private boolean correctionInProgress;
    private int highlightColor;

    public boolean isActive() {
        return active;
    }

    /**
     * Start highlighting the autocorrect text, if appropriate.
     *
     * @param event input event to apply to highlight, or if not an autocorrection, stop
     * @param highlightColor color to use
     *
     * @return true if processing the event is allowed to continue normally, or false to consume the event
     */
    public boolean startHighlight(InputEvent2 event, int highlightColor) {
        // Events without flag10 leave all state unchanged and return true.
        if (event.hasFlag10()) {
            // Handles autocorrects in autocorrects: an event with this flag only continues an
            // autocorrect that is already active, it never starts one.
            if (event.hasFlag20() && !active) {
                // Returning false tells the caller to consume the event.
                return false;
            }

            // This is an autocorrection.
            if (!active || event.hasFlag20()) {
                // set state if we're not in an autocorrect or this is the start of a
                // new autocorrect.
                correctionInProgress = false;
            } else {
                // Start the new autocorrect and flag the autocorrect in progress as iterative.
                correctionInProgress = true;
            }

            // active stays set until consumeText() or reset() is called.
            active = true;

            correctedText = StringUtils.newSingleCodePointString(event.codePoint);
            this.highlightColor = highlightColor;
        }
        return true;
    }

    public String consumeText() {
        // correctedText is kept, so getCorrectionLength() still reports the last correction
        // afterwards.
        active = false;
        correctionInProgress = false;
        return correctedText;
    }

    public void reset() {
        active = false;
        correctionInProgress = false;
    }

    public boolean isCorrectionInProgress() {
        return correctionInProgress;
    }

    public CharSequence highlightText(String text) {
        if (!active) {
            return text;
        }

        // If this is a delete for an autocorrect, make sure we handle the text being empty.
        if (TextUtils.isEmpty(text)) {
            text = correctedText;
        }
        Spannable newText = new SpannableString(text);
        // Only the last char is highlighted: for "abc" the span covers 2 to 3. The text used must
        // be non-empty, since the span starts at length - 1.
        newText.setSpan(new BackgroundColorSpan(highlightColor), newText.length() - 1, newText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | Spanned.SPAN_COMPOSING);
        return newText;
    }

    public int getCorrectionLength() {
        return correctedText == null ? 0 : correctedText.length();
    }
}

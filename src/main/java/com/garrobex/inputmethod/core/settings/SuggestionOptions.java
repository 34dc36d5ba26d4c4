/*
 * An immutable set of three flags that a caller fixes once per request; every field is final and
 * is read directly.
 */
package com.garrobex.inputmethod.core.settings;

/**
 * What a suggestion request may offer besides completions of the typed word.
 */
public final class SuggestionOptions {
    public final boolean nextWordPrediction;
    public final boolean emojiPrediction;
    /** The editor belongs to a work (enterprise) app. */
    public final boolean isEnterprise;

    /**
     * The arguments are stored in the order given, so callers must keep the two prediction flags
     * and the enterprise flag in this order.
     */
    public SuggestionOptions(final boolean nextWordPrediction, final boolean emojiPrediction,
            final boolean isEnterprise) {
        this.nextWordPrediction = nextWordPrediction;
        this.emojiPrediction = emojiPrediction;
        this.isEnterprise = isEnterprise;
    }
}

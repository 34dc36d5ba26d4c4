/*
 * Groups the suggestion pipeline's callback interfaces: the class cannot be instantiated, and
 * SuggestionCallback receives each Candidates list computed for the composed word.
 */
package com.garrobex.inputmethod.core;

/**
 * Callbacks of the suggestion pipeline.
 */
public final class Callbacks {
    private Callbacks() {
    }

    /** Hears the candidates computed for the composed word. */
    public interface SuggestionCallback {
        void onCandidates(Candidates candidates);
    }
}

package com.garrobex.inputmethod.core;

/**
 * Callbacks handed through the IME's dispatcher.
 */
public final class Callbacks {
    private Callbacks() {
    }

    /** Receives the candidates computed for a dispatched request. */
    public interface SuggestionCallback {
        void onCandidates(Candidates candidates);
    }
}

/*
 * Holds a language's two capitalisation switches and its set of sentence-ending characters, all
 * fixed at construction; a subclass passes its period characters up through the constructor.
 */
package com.garrobex.inputmethod.core.settings;

/**
 * The capitalisation rules of an input language, read by CapsModeUtils.
 */
public class InputSettingsBase {
    /** With a comma before a line break no sentence caps follow, and numbers do not end sentences. */
    public final boolean capitalizeInputAfterComma;
    /** Closing quotes and brackets after a sentence end are skipped, and "..." ends no sentence. */
    public final boolean capitalizeEndOfSentencePunc;
    /** The characters that end a sentence like a period in this language. */
    private final String periods;

    public InputSettingsBase(final boolean capitalizeInputAfterComma,
            final boolean capitalizeEndOfSentencePunc, final String periods) {
        this.capitalizeInputAfterComma = capitalizeInputAfterComma;
        this.capitalizeEndOfSentencePunc = capitalizeEndOfSentencePunc;
        this.periods = periods;
    }

    /**
     * A character is a period when it occurs anywhere in the string given to the constructor; the
     * string is searched on every call.
     */
    public boolean isPeriod(final char c) {
        return periods.indexOf(c) >= 0;
    }
}

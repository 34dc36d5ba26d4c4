/*
 * Immutable base for dictionary entries: the word, locale and auto-caps flag are set once in the
 * constructor, and each subclass writes its own JSON form for the store.
 */
package com.garrobex.basl;

import org.json.JSONException;

import java.io.Serializable;

/**
 * A word of the user's dictionary (AUD): a personal word or a word substitution, for a locale
 * (BaslConstants.LOCALE_ALL for every language), with its auto-caps flag.
 */
public abstract class DictionaryWord implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected final String mWord;
    protected final String mLocale;
    protected final boolean mAutoCapsEnabled;

    /**
     * The enableAllCaps argument is stored as the auto-caps flag that isAutoCapsEnabled returns.
     */
    protected DictionaryWord(String word, String locale, boolean enableAllCaps) {
        mWord = word;
        mLocale = locale;
        mAutoCapsEnabled = enableAllCaps;
    }

    public String getWord() {
        return mWord;
    }

    public String getLocale() {
        return mLocale;
    }

    /** False for a word kept in the case it was written (fixed case). */
    public boolean isAutoCapsEnabled() {
        return mAutoCapsEnabled;
    }

    /**
     * Gives one JSON object per entry, which AudWrapper writes as one line of the entry's file.
     */
    abstract String toJson() throws JSONException;
}

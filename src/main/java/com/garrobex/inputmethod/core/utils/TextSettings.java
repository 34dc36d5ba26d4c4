/*
 * Holds one typed word's locale, base candidates and collected suggestion entries; each dictionary
 * feeds its entries through addCandidates in turn, and only the first entry for each word is kept.
 */
package com.garrobex.inputmethod.core.utils;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.PunctuationSuggestions;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The suggestions gathered for one typed word across the dictionaries: {@link #candidates} keeps
 * one entry per word (the first dictionary's), {@link #allCandidates} every entry.
 */
public class TextSettings {

    public final Locale locale;
    public final String typedWord;
    public final Candidates base;
    public final ArrayList<Candidates.SuggestionEntry> candidates = new ArrayList<>();
    public final ArrayList<Candidates.SuggestionEntry> allCandidates = new ArrayList<>();
    /** The punctuation row offered when nothing is typed. */
    public PunctuationSuggestions punctuations;

    public TextSettings(final Locale locale, final Candidates base, final String typedWord) {
        this.locale = locale;
        this.base = base;
        this.typedWord = typedWord;
    }

    /** Adds the entries whose words are not in the list yet. */
    public void addCandidates(final ArrayList<Candidates.SuggestionEntry> entries) {
        // An entry is skipped when its word is already in the list, including one added earlier in
        // this same call, matched with String.equals. Example: the list [cat] with entries [car,
        // cat, car] ends as [cat, car].
        for (final Candidates.SuggestionEntry entry : entries) {
            boolean known = false;
            for (final Candidates.SuggestionEntry existing : candidates) {
                known |= existing.word.equals(entry.word);
            }
            if (!known) {
                candidates.add(entry);
            }
        }
    }
}

/*
 * Defines the base of every suggestion source. Subclasses must supply getSuggestions and may
 * override the word checks, learning hooks and locale handling, whose defaults here know no words
 * and learn nothing. The word checks chain from isValidWord to containsWord to isSpellingCorrect,
 * so overriding the lowest one changes all three. learnText turns a finished word into wordChanged
 * calls. A volatile initialized flag, true from construction until release, gates
 * updateAdditionalLocales. Four Marker instances return no suggestions and serve only as the
 * source of entries made outside any dictionary.
 */
package com.garrobex.inputmethod.core;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A source of suggestions for the word being composed. The static instances only mark where an
 * entry that no dictionary looked up came from.
 */
public abstract class Dictionary {
    /**
     * Used as the source of typed, resumed, punctuation and substitution entries; their names are
     * what toString prints.
     */
    public static final Dictionary PUNCTUATION_TYPE = new Marker("punctuation");
    public static final Dictionary TYPE_TYPED = new Marker("typed");
    public static final Dictionary TYPE_RESUMED = new Marker("resumed");
    public static final Dictionary SUBSTITUTION_TYPE = new Marker("substitution");

    public final String name;
    /**
     * Volatile so that a release on one thread is seen by a caller on another; once release clears
     * it, this class never sets it again.
     */
    private volatile boolean initialized = true;
    private volatile boolean flag;

    public Dictionary(String name) {
        this.name = name;
    }

    /**
     * Suggestions for the composed word after the previous words, best first.
     */
    public abstract ArrayList<Candidates.SuggestionEntry> getSuggestions(ComposingText composingText,
                                                                       PrevWordsInfo prevWordsInfo,
                                                                       KeyboardSettings settings,
                                                                       int maxSuggestions);

    /**
     * The defaults delegate downward, so a subclass that overrides only isSpellingCorrect answers
     * all three checks.
     */
    public boolean containsWord(String word) {
        return isSpellingCorrect(word);
    }

    public boolean isValidWord(String word) {
        return containsWord(word);
    }

    /**
     * No word is correct by default, so the base class reports every word as unknown.
     */
    public boolean isSpellingCorrect(String word) {
        return false;
    }

    /** What is typed after a committed word. */
    public String getSuffixString(String masterWord) {
        return "";
    }

    /** Tells that a committed word was replaced; true when the dictionary learned from it. */
    public boolean wordChanged(String committedText, int wordIndexInMessage, String prevWord,
                               String committedWord) {
        return false;
    }

    /**
     * The word at cursor in the text ended as word after taking the forms in segments: each
     * other form is told as changed into it.
     */
    public void learnText(String text, int cursor, String word, List<String> segments) {
        final String before = text.substring(0, Math.min(cursor, text.length())).trim();
        final int wordIndex = before.isEmpty() ? 0 : before.split("\\s+").length;
        // Each segment that differs from the final word is reported once per occurrence. With
        // segments [teh, the] and word "the", the only call is wordChanged(text, 2, "teh", "the").
        for (String segment : segments) {
            if (!segment.equals(word)) {
                wordChanged(text, wordIndex, segment, word);
            }
        }
    }

    /** Adds locales to those the dictionary suggests for; true when they are loaded. */
    public boolean addLocales(Set<Locale> locales) {
        return true;
    }

    /**
     * A released dictionary refuses new locales and returns false without calling addLocales.
     */
    public boolean updateAdditionalLocales(Set<Locale> locales) {
        return isInitialized() && addLocales(locales);
    }

    public void setFlag(boolean value) {
        flag = value;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Clears initialized, after which updateAdditionalLocales returns false.
     */
    public void release(boolean async) {
        initialized = false;
    }

    /**
     * Same as a synchronous release.
     */
    public void close() {
        release(false);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Private, so the four static markers are its only instances; they never return suggestions.
     */
    private static final class Marker extends Dictionary {
        Marker(String name) {
            super(name);
        }

        @Override
        public ArrayList<Candidates.SuggestionEntry> getSuggestions(ComposingText composingText,
                                                                    PrevWordsInfo prevWordsInfo,
                                                                    KeyboardSettings settings,
                                                                    int maxSuggestions) {
            return new ArrayList<>();
        }
    }
}

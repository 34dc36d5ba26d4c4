/*
 * Carries one computed suggestion list along with the state that came with it: the typed word,
 * whether that word is valid, whether an auto-correction will be committed, and the request's
 * input style and sequence number. The constructors derive the auto-correction from the entry at
 * getAutoCorrectionIndex. withoutTypedWord builds a copy through a private constructor that
 * carries that choice over unchanged. Static helpers look up entries by word and rebuild a list
 * headed by the typed word when earlier suggestions should stay on screen. SuggestionEntry holds
 * one word with its score, kind, source dictionary and the engine's WordInfo used for learning.
 */
package com.garrobex.inputmethod.core;

import android.view.inputmethod.CompletionInfo;

import com.garrobex.nuanceshim.WordInfo;

import java.util.ArrayList;

/**
 * The suggestions offered for the composed word, in the order shown. Entry 0 is the typed word
 * when there is one, so the auto-correction is entry 1.
 */
public class Candidates {
    /** Input styles: 5 a word resumed for correction, 6 and 7 predictions after a word. */
    private static final int INPUT_STYLE_PREDICTION = 6;
    private static final int INPUT_STYLE_SENTENCE_PREDICTION = 7;
    /**
     * Score given to the typed word's entry built by getTypedWordAndPreviousSuggestions, and
     * exposed through getMaxScore.
     */
    private static final int MAX_SCORE = 1000000;

    /**
     * Shared empty list returned by getDefault: typedWord and autoCorrection are null, the input
     * style is 0 and the sequence number is -1.
     */
    public static final Candidates EMPTY = new Candidates(new ArrayList<SuggestionEntry>(), null,
            false, false, false, 0);

    /**
     * The constructors keep the caller's list itself, not a copy, so a caller that later changes
     * that list changes these candidates too.
     */
    protected final ArrayList<SuggestionEntry> entries;
    public final ArrayList<SuggestionEntry> rawSuggestions;
    public final String typedWord;
    public final boolean typedWordValid;
    public final boolean willAutoCorrect;
    public final boolean isObsolete;
    public final int inputStyle;
    public final int sequenceNumber;
    /** The entry an auto-correction would commit, or null. */
    public final SuggestionEntry autoCorrection;

    /**
     * Takes the typed word from entry 0, or null when the list is empty, and sets the sequence
     * number to -1.
     */
    public Candidates(ArrayList<SuggestionEntry> entries, ArrayList<SuggestionEntry> rawSuggestions,
                      boolean typedWordValid, boolean willAutoCorrect, boolean isObsolete,
                      int inputStyle) {
        this(entries, rawSuggestions, entries.isEmpty() ? null : entries.get(0).word,
                typedWordValid, willAutoCorrect, isObsolete, inputStyle, -1);
    }

    public Candidates(ArrayList<SuggestionEntry> entries, ArrayList<SuggestionEntry> rawSuggestions,
                      String typedWord, boolean typedWordValid, boolean willAutoCorrect,
                      boolean isObsolete, int inputStyle, int sequenceNumber) {
        this.entries = entries;
        this.rawSuggestions = rawSuggestions;
        this.typedWord = typedWord;
        this.typedWordValid = typedWordValid;
        this.willAutoCorrect = willAutoCorrect;
        this.isObsolete = isObsolete;
        this.inputStyle = inputStyle;
        this.sequenceNumber = sequenceNumber;
        // Chosen only when willAutoCorrect is set and an entry exists at index 1. For entries
        // [teh, the] it is "the". For the single entry [teh] it stays null even when
        // willAutoCorrect is true.
        this.autoCorrection = willAutoCorrect && entries.size() > getAutoCorrectionIndex()
                ? entries.get(getAutoCorrectionIndex()) : null;
    }

    public static Candidates getDefault() {
        return EMPTY;
    }

    /**
     * The index is 1 because entry 0 is reserved for the typed word; the constructor depends on
     * this fixed position.
     */
    public static int getAutoCorrectionIndex() {
        return 1;
    }

    public static int getMaxScore() {
        return MAX_SCORE;
    }

    /** The entry whose word is the given one, or null. */
    public static SuggestionEntry findEntry(Candidates candidates, String word) {
        // A null candidates object yields null, the first entry whose word equals the given word
        // wins, and a null word never matches.
        for (int i = 0; candidates != null && i < candidates.size(); i++) {
            if (candidates.getWord(i).equals(word)) {
                return candidates.getEntry(i);
            }
        }
        return null;
    }

    /** The typed word, then the earlier suggestions that differ from it. */
    public static ArrayList<SuggestionEntry> getTypedWordAndPreviousSuggestions(String typedWord,
                                                                               Candidates previous) {
        final ArrayList<SuggestionEntry> result = new ArrayList<>();
        // The engine's entry of the typed word (index 0 of its list): committing it teaches the
        // engine the word.
        final WordInfo typed = new WordInfo();
        typed.word = typedWord;
        typed.spell = typedWord;
        // Kind 0 with the TYPE_TYPED marker as source; position and confidence are -1 because no
        // dictionary ranked it.
        result.add(new SuggestionEntry(typedWord, MAX_SCORE, 0, Dictionary.TYPE_TYPED, -1, -1, typed));
        // previous must not be null. Its entries keep their order, and both the typed word and any
        // word already added are skipped. So typed "hel" with previous [hel, hello, hello, help]
        // gives [hel, hello, help].
        for (int i = 0; i < previous.size(); i++) {
            final SuggestionEntry entry = previous.getEntry(i);
            if (!entry.word.equals(typedWord) && findEntry(result, entry.word) == null) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Linear search by word, used while building the merged list; returns the first match or null.
     */
    private static SuggestionEntry findEntry(ArrayList<SuggestionEntry> list, String word) {
        for (SuggestionEntry entry : list) {
            if (entry.word.equals(word)) {
                return entry;
            }
        }
        return null;
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public String getWord(int index) {
        return entries.get(index).word;
    }

    /** The text that picking the entry commits. */
    public String getText(int index) {
        // Same as getWord: the text committed is always the entry's word.
        return entries.get(index).word;
    }

    public SuggestionEntry getEntry(int index) {
        return entries.get(index);
    }

    public boolean isPrediction() {
        return inputStyle == INPUT_STYLE_PREDICTION || inputStyle == INPUT_STYLE_SENTENCE_PREDICTION;
    }

    public boolean isPunctuation() {
        return false;
    }

    /** The same list without the typed word at its head. */
    public Candidates withoutTypedWord() {
        // Works on a copy, so this object's list is left intact. Entry 0 is dropped only when it
        // is of kind 0, so a list that starts with a real suggestion comes back whole.
        final ArrayList<SuggestionEntry> rest = new ArrayList<>(entries);
        if (!rest.isEmpty() && rest.get(0).isKindOf(0)) {
            rest.remove(0);
        }
        // The copy keeps this object's autoCorrection entry, even though removing the head shifts
        // that entry from index 1 to index 0.
        return new Candidates(this, rest);
    }

    /** A copy of base over the given entries, keeping base's auto-correction. */
    private Candidates(Candidates base, ArrayList<SuggestionEntry> entries) {
        this.entries = entries;
        this.rawSuggestions = base.rawSuggestions;
        this.typedWord = base.typedWord;
        this.typedWordValid = base.typedWordValid;
        this.willAutoCorrect = base.willAutoCorrect;
        this.isObsolete = base.isObsolete;
        this.inputStyle = base.inputStyle;
        this.sequenceNumber = base.sequenceNumber;
        this.autoCorrection = base.autoCorrection;
    }

    @Override
    public String toString() {
        return "Candidates: typedWord=" + typedWord + " words=" + entries;
    }

    /**
     * One suggestion. Kinds: 0 typed, 1 correction, 2 completion, 3 whitelisted, 4 blocked,
     * 5 punctuation, 6 from the application, 7 substitution, 8 prediction, 9 resumed,
     * 10 user-added, 11 filtered word.
     */
    public static class SuggestionEntry {
        public final String word;
        public final int score;
        public final int kind;
        public final Dictionary source;
        /**
         * Private and read through getPosition; the typed-word entry built here carries -1.
         */
        private final int position;
        public final int confidence;
        /** The engine's entry, for learning from a pick; null for entries the engine did not give. */
        public final WordInfo wordInfo;
        /** The application's completion behind a kind 6 entry. */
        public CompletionInfo completionInfo;

        public SuggestionEntry(String word, int score, int kind, Dictionary source, int position,
                               int confidence, WordInfo wordInfo) {
            this.word = word;
            this.score = score;
            this.kind = kind;
            this.source = source;
            this.position = position;
            this.confidence = confidence;
            this.wordInfo = wordInfo;
        }

        /**
         * Compares against the kind numbers in the class comment; for example, isKindOf(0) picks
         * out the typed word.
         */
        public boolean isKindOf(int k) {
            return kind == k;
        }

        public boolean hasFlag(int flag) {
            return kind == flag;
        }

        /** A blocked word, never offered in a span. */
        public boolean isSuppressed() {
            return kind == 4;
        }

        /** A filtered word, offered only when the setting allows it. */
        public boolean isRestricted() {
            return kind == 11;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public String toString() {
            return word;
        }
    }
}

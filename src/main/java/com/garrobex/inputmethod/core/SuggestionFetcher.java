/*
 * Builds the suggestion list for the composed word in one pass and always delivers it through the
 * callback. It returns an empty list or the punctuation row when a rule, an unready dictionary or
 * empty input leaves nothing to offer. Otherwise it asks the DictionaryManager, puts the typed
 * word first and appends the engine's words without duplicates or, when emoji prediction is off,
 * emoji. It then lets a main NuanceDictionary add a substitution and decides whether
 * auto-correction applies. The two volatile flags are set from outside between calls and read on
 * each call.
 */
package com.garrobex.inputmethod.core;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.settings.SuggestionOptions;
import com.garrobex.inputmethod.core.utils.EmojiUtils;
import com.garrobex.inputmethod.core.utils.TextSettings;
import com.garrobex.inputmethod.keyboard.Keyboard2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Asks the dictionaries for the suggestions of the composed word (or the predictions after the
 * previous words) and decides whether the first correction replaces the typed word on the next
 * separator. The typed word comes first, the auto-correction at
 * {@link Candidates#getAutoCorrectionIndex()}.
 */
public final class SuggestionFetcher {
    /**
     * Upper bound on the entries requested from the dictionaries for each request.
     */
    private static final int MAX_SUGGESTIONS = 18;
    /** Entry kinds set by the dictionaries: the typed word itself, a correction, a substitution. */
    private static final int KIND_TYPED = 0;
    private static final int KIND_CORRECTION = 1;
    private static final int KIND_SUBSTITUTION = 7;

    /** Receives the suggestions. */
    public interface Callback {
        void onSuggestions(Candidates suggestions);
    }

    private final DictionaryManager dictionaryManager;
    /** Set while a reverted word is back in the field: it is not corrected again. */
    private volatile boolean revertInProgress;
    /** Set while an input rule holds the text: no suggestions are offered. */
    private volatile boolean ruleActive;

    public SuggestionFetcher(final DictionaryManager dictionaryManager) {
        this.dictionaryManager = dictionaryManager;
    }

    public void setRevertInProgress(final boolean revertInProgress) {
        this.revertInProgress = revertInProgress;
    }

    public void setRuleActive(final boolean ruleActive) {
        this.ruleActive = ruleActive;
    }

    public void getSuggestedWords(final Context context, final ComposingText composer, final PrevWordsInfo prevWords,
            final Keyboard2 geometry, final SuggestionOptions options, final boolean autoCorrect,
            final int keyHeight, final int keyWidth, final Callback callback) {
        final String typed = composer.getText();
        // Returns before any dictionary call in three cases: a rule holds the text, the main
        // dictionary is not ready, or nothing is typed and next-word prediction is off. With
        // prediction on, an empty composer still asks for predictions.
        if (ruleActive || !dictionaryManager.isMainDictionaryReady()
                || typed.isEmpty() && !options.nextWordPrediction) {
            callback.onSuggestions(Candidates.EMPTY);
            return;
        }
        // A null geometry sends no key grid to the dictionaries.
        final TextSettings found = dictionaryManager.getSuggestions(composer, prevWords,
                geometry == null ? null : geometry.getKeyGrid(),
                SettingsManager.getInstance().getCurrent(), MAX_SUGGESTIONS);
        // The batch result skips the typed entry, the duplicate and emoji filters and the
        // substitution. It marks the typed word not valid and never auto-corrects.
        if (composer.isBatchInput()) {
            // The keys of a gesture are no word: its words are the engine's, best first.
            callback.onSuggestions(new Candidates(found.candidates, null, typed, false, false, false, 0, -1));
            return;
        }
        final ArrayList<Candidates.SuggestionEntry> entries = new ArrayList<>();
        final HashSet<String> seen = new HashSet<>();
        boolean typedWordValid = false;
        // The typed word takes slot 0 with the maximum score, so the engine's words always follow
        // it.
        if (!typed.isEmpty()) {
            entries.add(new Candidates.SuggestionEntry(typed, Candidates.getMaxScore(), KIND_TYPED,
                    Dictionary.TYPE_TYPED, -1, -1, null));
        }
        if (found != null) {
            for (final Candidates.SuggestionEntry entry : found.candidates) {
                // Empty words are always dropped, and emoji are dropped too when emojiPrediction
                // is off.
                if (TextUtils.isEmpty(entry.word) || !options.emojiPrediction && EmojiUtils.isEmoji(entry.word)) {
                    continue;
                }
                // The engine echoes the typed text first, whether or not it is a word (the
                // dictionary below says whether it is); the typed entry takes the echo's engine
                // data, so that committing the typed word teaches the engine.
                if (entry.word.equals(typed)) {
                    // Slot 0 is sure to hold the typed entry here: an echo equal to typed is
                    // non-empty, so typed was non-empty and was added above.
                    entries.set(0, new Candidates.SuggestionEntry(typed, Candidates.getMaxScore(), KIND_TYPED,
                            Dictionary.TYPE_TYPED, -1, -1, entry.wordInfo));
                    continue;
                }
                // seen keeps the first occurrence of each word, so the engine's order decides
                // which duplicate stays. The typed word never enters seen, because its echo is
                // caught above.
                if (seen.add(entry.word)) {
                    entries.add(entry);
                }
            }
        }
        // Reached only when nothing is typed, prediction is on, and the engine returned no usable
        // word.
        if (typed.isEmpty() && entries.isEmpty()) {
            // Nothing typed and nothing predicted: the punctuation row, whose picks swap with a space.
            callback.onSuggestions(SettingsManager.getInstance().getCurrent().textSettings.punctuations);
            return;
        }
        // A substitution of the typed shortcut goes in as the auto-correction.
        final Dictionary main = dictionaryManager.getMainDictionary();
        if (main instanceof NuanceDictionary) {
            ((NuanceDictionary) main).addSubstitution(composer, entries,
                    SettingsManager.getInstance().getCurrent().textSettings);
        }
        // The dictionary is also told whether the first code point is upper case, for example true
        // for "The" and false for "the".
        typedWordValid |= !typed.isEmpty()
                && dictionaryManager.isValidWord(typed, Character.isUpperCase(typed.codePointAt(0)));
        final int index = Candidates.getAutoCorrectionIndex();
        // Needs all of these: the caller's flag, no revert in progress, a non-empty typed word
        // that is not valid, and an entry at the auto-correction index whose kind is 1 or 7.
        // Example: "teh" is not valid and the entry at the index has kind 1, so the result is
        // true. The result is false if that entry has kind 0 or the list is shorter than index +
        // 1.
        final boolean willAutoCorrect = autoCorrect && !revertInProgress && !typed.isEmpty() && !typedWordValid
                && entries.size() > index
                && (entries.get(index).kind == KIND_CORRECTION || entries.get(index).kind == KIND_SUBSTITUTION);
        // The typed word, its validity and the auto-correct decision go with the list, so the next
        // separator can act on them without asking again.
        callback.onSuggestions(new Candidates(entries, null, typed, typedWordValid, willAutoCorrect, false, 0, -1));
    }
}

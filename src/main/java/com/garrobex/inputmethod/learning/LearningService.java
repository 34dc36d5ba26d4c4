/*
 * A singleton bound to ImeApplication's instance that wraps one AudWrapper, which keeps personal
 * words and substitutions in files under the app's files directory. Changes made through addWord,
 * deleteWord and replaceWord are written out only by commit or flush. Personal words, which have
 * no shortcut, are added to the primary engine on add and removed from it on delete. Substitutions
 * stay with AudWrapper alone. correct looks a typed word up among the locale's substitutions and
 * the all-language ones, and returns the expanded phrase in a matching case.
 */
package com.garrobex.inputmethod.learning;

import android.content.Context;

import com.garrobex.basl.AudWrapper;
import com.garrobex.basl.DictionaryWord;
import com.garrobex.basl.LearnedWordsListener;
import com.garrobex.basl.LearnedWordsUtil;
import com.garrobex.basl.PersonalWord;
import com.garrobex.basl.WordSubstitution;
import com.garrobex.inputmethod.core.ImeApplication;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.nuanceshim.NuanceSDK;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The user's words: personal words and word substitutions per locale (kept by basl's AudWrapper in
 * the app's files), the words the engine learned, and the substitution of a typed shortcut.
 * Personal words are also given to the engine, so that it suggests them.
 */
public class LearningService {

    /** Hears the learned words, on a background thread. */
    public interface WordsCallback {
        void onWordsLoaded(List<String> words);
    }

    /** The case the typed shortcut was written in. */
    public enum CapsType {
        ALL_CAPS, FIRST_LETTER_CAPS, NO_CAPS
    }

    private static LearningService instance;

    private final Context context;
    private final AudWrapper aud;
    private List<Locale> locales = new ArrayList<>();

    @VisibleForTesting
    LearningService(Context context) {
        this.context = context;
        this.aud = new AudWrapper(context.getFilesDir());
    }

    public static synchronized void init() {
        // Rebuilds the service, and with it the AudWrapper, when the application instance changes.
        if (instance == null || instance.context != ImeApplication.getInstance()) {
            instance = new LearningService(ImeApplication.getInstance());
        }
    }

    public static synchronized LearningService getInstance() {
        // Calls init on every access, so the returned instance always matches the current
        // application.
        init();
        return instance;
    }

    /** The locales the user types in. */
    public synchronized void updateLocales(Context context, List<Locale> locales) {
        this.locales = new ArrayList<>(locales);
    }

    /** With dynamic learning off, the engine learns only the words it is given explicitly. */
    public void setDynamicLearningEnabled(boolean enabled) {
        NuanceSdkHolder.getSdk().setIsExplicitLearning(!enabled);
    }

    public Collection<PersonalWord> getWords(String locale, boolean wordSubstitution) {
        return aud.getWords(locale, wordSubstitution);
    }

    public String getWord(Object entry) {
        // Throws ClassCastException for an entry that is not a DictionaryWord.
        return ((DictionaryWord) entry).getWord();
    }

    /** The shortcut of a substitution, null for a personal word. */
    public String getShortcut(Object entry) {
        // An entry that is not a substitution, or null, gives null.
        return entry instanceof WordSubstitution ? ((WordSubstitution) entry).getShortcut() : null;
    }

    public DictionaryWord getEntry(Object entry) {
        return (DictionaryWord) entry;
    }

    public Map<String, WordSubstitution> getShortcuts() {
        return aud.getShortcuts();
    }

    /**
     * A personal word (no shortcut) or a substitution. A fixed-case word keeps its case when it
     * replaces a shortcut.
     */
    public boolean addWord(String word, String shortcut, String locale, boolean fixedCase) {
        // AudWrapper receives the inverse of fixedCase. A refused add returns false before the
        // engine is touched.
        if (!aud.addWord(word, shortcut, locale, !fixedCase)) {
            return false;
        }
        // Only a personal word reaches the engine. A substitution stays with AudWrapper.
        if (shortcut == null) {
            NuanceSdkHolder.getSdk().addWord(word);
        }
        return true;
    }

    public boolean replaceWord(String oldWord, String oldShortcut, String newWord,
                               String newShortcut, String locale, boolean fixedCase) {
        // The delete runs first and is not undone if the add that follows returns false.
        deleteWord(oldShortcut, oldWord);
        return addWord(newWord, newShortcut, locale, fixedCase);
    }

    public void deleteWord(String shortcut, String word) {
        // The engine's word is removed only when AudWrapper reports a deletion and the entry had
        // no shortcut.
        if (aud.deleteWord(shortcut, word) && shortcut == null) {
            NuanceSdkHolder.getSdk().deleteDLMWord(word);
        }
    }

    /** Writes what changed to the files. */
    public void commit() {
        aud.commit();
    }

    public void flush() {
        // Same as commit.
        commit();
    }

    /** The words the engine learned that are not in the user's dictionary, sorted. */
    public void requestLearnedWords(final WordsCallback callback, boolean isWork) {
        NuanceSDK sdk = NuanceSdkHolder.getSdk();
        LearnedWordsUtil.getInstance(sdk, context, context.getFilesDir().getPath())
                .getLearnedWords(new LearnedWordsListener() {
                    @Override
                    public void complete(List<String> words) {
                        callback.onWordsLoaded(words);
                    }
                }, isWork);
    }

    /**
     * The phrase of the substitution whose shortcut is the word (for the locale or for all
     * languages), its macros expanded, in the case the word was typed in unless the phrase is fixed case; the word
     * itself when none.
     */
    public String correct(String word, CapsType capsType, Locale locale) {
        WordSubstitution substitution = null;
        // The locale's substitutions come first in the search, so one for the locale wins over an
        // all-language one with the same shortcut.
        List<PersonalWord> entries = aud.getWords(locale.toString(), true);
        entries.addAll(aud.getWords(null, true));
        for (PersonalWord entry : entries) {
            // The match ignores case, so BTW, Btw and btw all hit the shortcut btw. The cast
            // requires getWords with true to return only substitutions.
            if (((WordSubstitution) entry).getShortcut().equalsIgnoreCase(word)) {
                substitution = (WordSubstitution) entry;
                break;
            }
        }
        if (substitution == null) {
            return word;
        }
        String phrase = AudWrapper.expandMacros(context, substitution, locale);
        // A fixed-case substitution, or an empty phrase, is returned as expanded. The empty check
        // also keeps the substring call below safe.
        if (!substitution.isAutoCapsEnabled() || phrase.isEmpty()) {
            return phrase;
        }
        switch (capsType) {
            case ALL_CAPS:
                return phrase.toUpperCase(locale);
            case FIRST_LETTER_CAPS:
                // Only the first char is raised: "by the way" becomes "By the way", and the rest
                // keeps its stored case.
                return phrase.substring(0, 1).toUpperCase(locale) + phrase.substring(1);
            default:
                // NO_CAPS leaves the phrase as stored.
                return phrase;
        }
    }
}

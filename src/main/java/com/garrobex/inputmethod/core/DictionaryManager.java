package com.garrobex.inputmethod.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.utils.ExecutorRegistry;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.core.utils.TextSettings;
import com.garrobex.inputmethod.keyboard.KeyGrid;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The dictionary manager manages loading and switching of dictionaries.
 */
public class DictionaryManager {
    public static final String TAG = "g";

    /**
     * Names walked when releasing, suggesting and validating. Each must be a name
     * DictionaryState.getDictionary recognises; any other name yields null and is skipped.
     */
    private static final String[] DICTIONARY_NAMES = {
            DictionaryState.MAIN
    };

    public interface DictionaryListener {
        void onMainDictionaryLoaded(boolean isDictionaryReady);
        void onAdditionalLocalesUpdated();
    }

    private DictionaryState state;
    /**
     * Volatile so awaitLoading sees the latch of the latest async load. It is replaced on every
     * async load, and a count of zero means nothing is pending.
     */
    private volatile CountDownLatch loadLatch;
    /**
     * Guards swapping state and installing a loaded dictionary. Readers take an unlocked snapshot
     * of state instead.
     */
    private final Object lock;
    public Locale getLocale() {
        return state.locale;
    }


    /**
     * The locale is fixed per instance, while the main dictionary may be filled in later by a
     * background load. The manager swaps whole instances, so a snapshot keeps one locale with the
     * dictionary built for it.
     */
    private static class DictionaryState {
        private Dictionary mainDictionary;
        private Set<Locale> additionalLocales = null;

        public final Locale locale;

        /**
         * No-args constructor, with null locale and empty Dictionaries.
         */
        public DictionaryState() {
            locale = null;
        }

        /**
         * DictionaryState constructor.
         * The parameters passed are the desired Locale and the dictionaries corresponding to that
         * locale.
         */
        public DictionaryState(final Locale locale, final Dictionary mainDictionary,
                               final Set<Locale> additionalLocales) {
            this.locale = locale;
            this.additionalLocales = additionalLocales;
            setMainDictionary(mainDictionary);
        }

        /**
         * Set (or set to null) the current main dictionary.
         */
        public void setMainDictionary(final Dictionary mainDict) {
            this.mainDictionary = mainDict;
        }

        public void setAdditionalLocales(final Set<Locale> additionalLocales) {
            this.additionalLocales = additionalLocales;
        }

        /**
         * Retrieve a dictionary by name. The parameter passed should match one of the constants
         * fields of this class.
         * @return the corresponding Dictionary object.
         */
        public Dictionary getDictionary(final String dictName) {
            // Any name other than MAIN returns null, which callers treat as no dictionary.
            if (MAIN.equals(dictName)) {
                return mainDictionary;
            }
            return null;
        }

        /**
         * Close a dictionary by name. The parameter passed should match one of the constants
         * fields of this class.
         */
        public void closeDictionary(final String dictName) {
            // The reference is closed but kept; callers close a dictionary only as it is replaced.
            if (MAIN.equals(dictName)) {
                if (mainDictionary != null) {
                    mainDictionary.close();
                }
            }
        }

        static final String MAIN = "main";
    }


    /**
     * DictionaryManager constructor.
     */
    public DictionaryManager() {
        this.state = new DictionaryState();
        // A count of zero lets awaitLoading return at once before any load has started.
        this.loadLatch = new CountDownLatch(0);
        this.lock = new Object();
    }

    /**
     * Reloads the main dictionary for the given locales.
     * @param context the application's context.
     * @param mainLocale the locale for the main dictionary.
     * @param inputLanguageSwitch not currently used.
     * @param usePersonalizedDicts not currently used, keep false.
     * @param forceReloadMainDictionary set to true if the main dictionary should be reloaded.
     * @param listener the listener to be notified once loading finished, may be null.
     * @return true if dictionary was just reloaded, false otherwise.
     */
    public boolean reloadDictionaries(Context context, final Locale mainLocale,
                                      final boolean inputLanguageSwitch,
                                      boolean usePersonalizedDicts,
                                      boolean forceReloadMainDictionary,
                                      final DictionaryListener listener) {
        return reloadDictionariesFor(context, mainLocale, inputLanguageSwitch,
                usePersonalizedDicts, forceReloadMainDictionary, listener, "");
    }

    /**
     * Reloads the main dictionary for the given locales.
     * @param context the application's context.
     * @param mainLocale the locale for the main dictionary.
     * @param inputLanguageSwitch not currently used.
     * @param usePersonalizedDicts not currently used, keep false.
     * @param forceReloadMainDictionary set to true if the main dictionary should be reloaded.
     * @param listener the listener to be notified once loading finished, may be null.
     * @param subtypePrefix the subtype prefix, if the intended use is for spellcheckers.
     * @return true if dictionary was just reloaded, false otherwise.
     */
    public boolean reloadDictionariesFor(final Context context,
                                         final Locale mainLocale,
                                         boolean inputLanguageSwitch,
                                         boolean usePersonalizedDicts,
                                         boolean forceReloadMainDictionary,
                                         final DictionaryListener listener,
                                         final String subtypePrefix) {
        // True when the requested locale differs from the current one, including a change to or
        // from null.
        final boolean localeSwitched = (mainLocale != null && !mainLocale.equals(state.locale))
                || (mainLocale == null && state.locale != null);

        DictionaryState newState;
        boolean shouldReloadMain;
        final Set<Locale> additionalLocales = CoreSession.getInstance().getAdditionalLocales();

        // Same comparison for the session's additional locales, again treating null and non-null
        // as different.
        final boolean additionalLocalesChanged = (additionalLocales != null
                && !additionalLocales.equals(state.additionalLocales))
                || (additionalLocales == null && state.additionalLocales != null);

        boolean reloadMain = localeSwitched || additionalLocalesChanged;

        reloadMain = reloadMain || forceReloadMainDictionary;

        Dictionary exisitingMainDict = state.getDictionary(DictionaryState.MAIN);

        // A kept dictionary that is not initialized is rebuilt even when nothing changed.
        if (exisitingMainDict != null && !reloadMain) {
            shouldReloadMain = !exisitingMainDict.isInitialized();
        } else {
            shouldReloadMain = reloadMain;
        }

        // The additional locales are only kept together with a kept main dictionary.
        newState = new DictionaryState(mainLocale,
                shouldReloadMain ? null : exisitingMainDict,
                !shouldReloadMain && exisitingMainDict != null ? additionalLocales : null
        );

        // The new state is published before any load starts, so a background load for an older
        // locale finds the mismatch and closes its result.
        synchronized (lock) {
            final DictionaryState oldState = state;
            state = newState;

            if (shouldReloadMain) {
                // subtypePrefix must not be null. Spellchecker dictionaries are built
                // synchronously with the secondary SDK and the listener is never called. All other
                // callers load on the serial executor.
                if (subtypePrefix.equals("spellcheck_")) {
                    Log.i(TAG, "creating a new spellchecker main dictionary");
                    oldState.closeDictionary(DictionaryState.MAIN);
                    state.setMainDictionary(
                            DictionaryFactory.createDictionary(context, mainLocale, true));
                } else {
                    Log.i(TAG, "creating a new predictions main dictionary");
                    loadMainDictionaryAsync(context, mainLocale, listener, oldState);
                }
            }
        }

        return shouldReloadMain;

    }

    private void loadMainDictionaryAsync(final Context context, final Locale mainLocale,
                                         final DictionaryListener listener,
                                         final DictionaryState oldState) {
        // Replaced before submission so awaitLoading waits for this load. An earlier load's latch
        // is still counted down by its own task.
        final CountDownLatch latch = this.loadLatch = new CountDownLatch(1);
        ExecutorRegistry.getSerialExecutor(
                "InitializeBinaryDictionary"
        ).execute(new Runnable() {
            @Override
            public void run() {
                // Closing on the serial executor orders it after any earlier queued load or update
                // and before the new dictionary is created.
                oldState.closeDictionary(DictionaryState.MAIN);
                Logger2.info(TAG, "Initializing main dictionary");
                final Dictionary mainDict = DictionaryFactory.createDictionary(
                        context, mainLocale);
                synchronized (lock) {
                    // Installs the result only if the state still targets this locale. After a
                    // locale change, a release or a null mainLocale, the fresh dictionary is
                    // closed instead.
                    if (state.locale != null && state.locale.equals(mainLocale)) {
                        state.closeDictionary(DictionaryState.MAIN);
                        state.setMainDictionary(mainDict);
                    } else {
                        mainDict.close();
                    }
                }
                final DictionaryListener localeSwitchListener = listener;

                if (localeSwitchListener != null) {
                    // Runs on the executor thread outside the lock, so readiness reflects whatever
                    // state is current at that moment.
                    localeSwitchListener.onMainDictionaryLoaded(isMainDictionaryReady());
                }

                // Counted down last, so awaitLoading returns only after the listener has run.
                latch.countDown();
            }
        });
    }

    /**
     * Returns false for null locales, when work is deferred, when no initialized main dictionary
     * exists, or when the dictionary rejects the update.
     */
    public boolean updateAdditionalLocales(final Set<Locale> additionalLocales,
                                            boolean clearCaches,
                                            final DictionaryListener listener) {
        if (additionalLocales == null) {
            return false;
        }
        if (clearCaches) {
            // Re-runs itself on the executor used for loads, so it follows any pending load. The
            // caller gets false and learns the outcome only through the listener.
            ExecutorRegistry.getSerialExecutor(
                    "InitializeBinaryDictionary"
            ).execute(new Runnable() {
                @Override
                public void run() {
                    updateAdditionalLocales(additionalLocales, false, listener);
                }
            });
        } else {
            final Dictionary mainDict = getMainDictionary();
            if (mainDict == null || !mainDict.isInitialized()) {
                Log.w(TAG, "updateAdditionalLocales() needs an initialized main dictionary");
                return false;
            }
            if (mainDict.updateAdditionalLocales(additionalLocales)) {
                // Recording the locales makes the next reloadDictionariesFor see no change and
                // keep this dictionary.
                state.setAdditionalLocales(additionalLocales);
                if (listener != null) {
                    listener.onAdditionalLocalesUpdated();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the dictionaries.
     */
    public void releaseDictionaries() {
        // Swaps under the lock and closes outside it. A load still in progress then finds a null
        // locale and closes its own result.
        DictionaryState oldState;
        synchronized (lock) {
            oldState = state;
            state = new DictionaryState();
        }
        for (final String key : DICTIONARY_NAMES) {
            oldState.closeDictionary(key);
        }
    }

    /**
     * @return the main dictionary of the current state.
     */
    public Dictionary getMainDictionary() {
        return state.getDictionary(DictionaryState.MAIN);
    }

    /**
     * Checks if the main dictionary is ready.
     */
    public boolean isMainDictionaryReady() {
        final Dictionary mainDict = state.getDictionary(DictionaryState.MAIN);

        return mainDict != null && mainDict.isInitialized();
    }

    public void awaitLoading(long time, TimeUnit unit) throws InterruptedException {
        // Returns after the timeout even if loading is unfinished, and the await result is
        // discarded. Callers must check isMainDictionaryReady themselves.
        loadLatch.await(time, unit);
    }

    @UsedForTesting
    public void waitForLoadingDictionariesForTesting(
            final long timeout, final TimeUnit unit) throws InterruptedException {
        awaitLoading(timeout, unit);
    }

    public TextSettings getSuggestions(final ComposingText composingText,
                                              final PrevWordsInfo prevWordsInfo,
                                              final KeyGrid keyGrid,
                                              final KeyboardSettings mParam,
                                              int max) {
        // get a reference to the current dictionaries state
        final DictionaryState tmpState = state;
        // Uses one snapshot of state throughout, so locale and dictionary match even if a reload
        // swaps state mid-call. prevWordsInfo.wordInfos must have at least one entry.
        TextSettings tset = new TextSettings(
                tmpState.locale,
                Candidates.getDefault(),
                prevWordsInfo.wordInfos[0].word
        );

        float[] BEST_PATH = new float[1];
        BEST_PATH[0] = -1;

        for (final String key : DICTIONARY_NAMES) {
            final Dictionary dictionary = tmpState.getDictionary(key);
            // For locales whose suggestions are skipped, tset keeps only the default candidates.
            if (dictionary != null && !InputMethodUtils.shouldSkipSuggestions(tmpState.locale)) {
                final ArrayList<Candidates.SuggestionEntry> candidate_list =
                        dictionary.getSuggestions(composingText, prevWordsInfo, mParam, max);
                if (candidate_list != null) {
                    tset.addCandidates(candidate_list);
                    if (tset.allCandidates != null) {
                        tset.allCandidates.addAll(candidate_list);
                    }
                }
            }
        }
        return tset;
    }

    /**
     * Checks if a given word is a valid word for the current dictionary state.
     * @param word word string to be checked.
     * @param firstLetterCapitalized set to true if the first letter of the given word is
     *                               capitalized.
     * @return true if it is a valid word.
     */
    public boolean isValidWord(final String word, boolean firstLetterCapitalized) {
        if (TextUtils.isEmpty(word)) {
            return false;
        }
        final DictionaryState dictState = state;
        if (dictState.locale == null) {
            return false;
        }
        // Lowercases with the state's locale so its case rules apply. The lowercase form is tried
        // only when firstLetterCapitalized, so "Hello" can match "hello".
        final String lowercasedWord = word.toLowerCase(dictState.locale);
        for (final String tag : DICTIONARY_NAMES) {
            final Dictionary dictionary = dictState.getDictionary(tag);
            if (dictionary == null) {
                continue;
            }
            if (dictionary.isValidWord(word)
                    || firstLetterCapitalized && dictionary.isValidWord(lowercasedWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a flag on the main dictionary, if there is one.
     * @param val the value of the flag.
     */
    public void setMainDictionaryFlag(final boolean val) {
        final Dictionary mainDictionary = state.getDictionary(DictionaryState.MAIN);
        if (mainDictionary != null) {
            mainDictionary.setFlag(val);
        }
    }

    /**
     * The user put back the word they typed in place of a correction: the engine learns it, so
     * that it is no longer corrected.
     */
    public void onWordRestored(final String word) {
        NuanceSdkHolder.getSdk().addWord(word);
    }

    public void onTextEvent(String event) {

    }
}

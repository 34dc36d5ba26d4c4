/*
 * Wraps a Nuance SDK instance as the main dictionary: it loads language packs for a growing set of
 * locales, turns the SDK's selection list into ranked, typed suggestion entries, and drops
 * punctuation the keyboard already shows. addSubstitution asks the learning service for a
 * case-corrected form of the composing word and inserts it near the front of an existing list.
 * When that lookup throws a SecurityException naming the SMS permission, the class may ask for the
 * phone-state permission, and readPhonePermission, which the permission callbacks rewrite, decides
 * whether later failures ask again.
 */
package com.garrobex.inputmethod.core;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.garrobex.inputmethod.core.permissions.PermissionHelper;
import com.garrobex.inputmethod.core.permissions.PermissionRequester;
import com.garrobex.inputmethod.core.permissions.PermissionUtils;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.inputmethod.core.utils.TextSettings;
import com.garrobex.inputmethod.core.utils.WordFilter;
import com.garrobex.inputmethod.languagepack.LanguagePackManager;
import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.inputmethod.telemetry.PerfTimer;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.NuanceSDK;
import com.garrobex.nuanceshim.WordInfo;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * wrapper for nuance api with some sanity checks and filters
 */
public class NuanceDictionary extends Dictionary {


    /**
     * Insertion-ordered and free of duplicates; the whole set is handed to the language pack
     * loader each time locales are applied.
     */
    private Set<Locale> languages;

    /**
     * Starts true so the first permission failure may prompt; the permission callbacks then lower
     * or raise it.
     */
    private boolean readPhonePermission = true;

    /**
     * Reset at the start and stopped at the end of each getSuggestions call.
     */
    PerfTimer timer = new PerfTimer("SDKSuggestion");
    private NuanceSDK sdk;
    private Context context;

    public NuanceDictionary(NuanceSDK sdk, Context context, Locale locale) {
        super("main");
        this.sdk = sdk;
        languages = new LinkedHashSet<Locale>();
        languages.add(locale);
        this.context = context;
        // The first locale is loaded at once; whether loading succeeded is not kept here.
        applyLocales();
    }


    /**
     * Loads packs for every locale in the set; on success, a Chinese current session locale also
     * switches the SDK input method to that locale's keyboard variant. Returns whether loading
     * succeeded.
     */
    private boolean applyLocales() {
        if (LanguagePackManager.getInstance(context).load(sdk, languages.toArray(new Locale[]{}))) {
            final Locale locale = CoreSession.getInstance().getCurrentLocale();
            if (LocaleUtils2.isChinese(locale)) {
                sdk.setInputMethod(LocaleUtils2.getKeyboardVariant(locale));
            }
            return true;
        }
        return false;
    }


    @Override
    public ArrayList<Candidates.SuggestionEntry> getSuggestions(ComposingText word,
                                                                PrevWordsInfo prevWordsInfo,
                                                                KeyboardSettings
                                                                                         suggestionSettings,
                                                                int maxSuggestions) {
        timer.reset();
        final String text = word.getText();
        // The context buffer is set, and for Japanese with empty text the SDK is cleared, before
        // the selection list is built and read.
        setContext(prevWordsInfo, text);
        ArrayList<Candidates.SuggestionEntry> suggestions = new ArrayList<Candidates.SuggestionEntry>();
        // The returned value is only compared with 0 below, to decide on a repeated first entry.
        int indexType = sdk.buildSelectionList();
        int size = sdk.getSelectionListSize();
        PunctuationSuggestions punctuationSuggestions = getPunctuationList();
        Locale locale = getCurrentLocale();
        for (int i = 0; i < size; i++) {
            WordInfo nuanceWordInfo = sdk.getSelectionListWord(i);
            if (nuanceWordInfo != null) {
                // Skipped words still advance i, so the ranks of later words stay the same.
                if (isBlocked(nuanceWordInfo, punctuationSuggestions)) {
                    continue;
                }
                // Kind of suggestion, by how the word relates to the typed text
                int type;
                // The first matching branch wins: for typed "hel", an SDK word "hello" gets 2,
                // while "hel" at index 0 gets 0 unless the current language is Japanese.
                if (text.length() == 0) {
                    type = 8;
                } else if (i == 0 && StringUtils.equalsForLocale(text, nuanceWordInfo.word, locale)
                                   && !LocaleUtils2.isCurrentJapanese()) {
                    type = 0;
                } else if (StringUtils.startsWithForLocale(nuanceWordInfo.word, text, locale)
                           && !StringUtils.equalsForLocale(text, nuanceWordInfo.word, locale)) {
                    type = 2;
                } else if (i == 0 && !StringUtils.equalsForLocale(text, nuanceWordInfo
                        .word, locale) && LocaleUtils2.isCurrentChinese()) {
                    // Reached only for the first word in Chinese when it is not a locale-aware
                    // extension of the typed text; the typed text is added just ahead of it, with
                    // the same rank and type 0.
                    type = 1;
                    WordInfo asIs = new WordInfo();
                    asIs.word = text;
                    suggestions.add(new Candidates.SuggestionEntry(asIs.word, size - i, 0,
                            this, -1, Integer.MAX_VALUE, asIs));
                } else if (WordFilter.isFiltered(nuanceWordInfo.word)) {
                    type = 11;
                } else {
                    type = 1;
                }

                // Earlier SDK words rank higher: with size 5, index 0 gets 5 and index 4 gets 1.
                int rank = size - i;

                suggestions.add(new Candidates.SuggestionEntry(
                        nuanceWordInfo.word,
                        rank,
                        type,
                        this,
                        -1,
                        Integer.MAX_VALUE, nuanceWordInfo));
                // An exact first match is added a second time, with the same rank and type 0, when
                // the list build returned 0.
                if (i == 0 && indexType == 0
                    && text.length() > 0 && type == 0) {
                    suggestions.add(new Candidates.SuggestionEntry(
                            nuanceWordInfo.word,
                            rank,
                            0,
                            this,
                            -1,
                            Integer.MAX_VALUE, nuanceWordInfo));
                }
            }
        }
        timer.stop();
        return suggestions;
    }

    private void setContext(PrevWordsInfo prevWordsInfo, String text) {
        // Without prior context text the buffer is emptied, so context from an earlier call is not
        // reused.
        if (prevWordsInfo != null && prevWordsInfo.getContextText() != null) {
            sdk.setContextBuffer(prevWordsInfo.getContextText());
            clearIfEmpty(text);
        } else {
            sdk.setContextBuffer("");
        }
    }

    private void clearIfEmpty(final String text) {
        if (TextUtils.isEmpty(text) && LocaleUtils2.isCurrentJapanese()) {
            sdk.clear();
        }
    }

    /**
     * current punctuation row from the keyboard settings, or null if there are none.
     */
    private PunctuationSuggestions getPunctuationList() {
        KeyboardSettings
                keyboardSettings =
                SettingsManager.getInstance().getKeyboardSettings();
        if (keyboardSettings != null) {
            return keyboardSettings.textSettings.punctuations;
        } else {
            return null;
        }
    }

    /**
     * first language of the sdk, or null if it has none.
     */
    private Locale getCurrentLocale() {
        if (sdk.getLanguage().length > 0) {
            return sdk.getLanguage()[0];
        }
        return null;
    }

    /**
     * "." is always dropped; with no punctuation row it is the only blocked word, otherwise any
     * word equal to a row label is dropped too, compared exactly and case-sensitively.
     */
    static boolean isBlocked(WordInfo nuanceWordInfo, PunctuationSuggestions punctuationSuggestions) {
        if (".".equals(nuanceWordInfo.word)) {
            return true;
        }
        if (punctuationSuggestions == null) {
            return false;
        }
        for (int i = 0; i < punctuationSuggestions.size(); i++) {
            if (nuanceWordInfo.word.equals(punctuationSuggestions.getWord(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean addSubstitution(final ComposingText composingText,
                                   final ArrayList<Candidates.SuggestionEntry> sugggestions,
                                   final TextSettings textSettings) {
        final String originalWord = composingText.getText();
        // Null or empty composing text gives no substitution and leaves the list unchanged.
        if (Strings.isNullOrEmpty(originalWord)) {
            return false;
        }
        // All caps takes precedence over first-letter capitals; when neither applies, NO_CAPS is
        // used.
        final LearningService.CapsType capsType = composingText.isAllUpper() ? LearningService
                .CapsType.ALL_CAPS
                : composingText.shouldCapitalize()
                  ? LearningService.CapsType.FIRST_LETTER_CAPS
                  : LearningService.CapsType.NO_CAPS;

        try {
            String substitutionText = correctCase(originalWord, capsType, textSettings.locale);
            // Only a result that differs from the typed word is inserted, with the list size
            // before insertion as its rank and type 7.
            if (!substitutionText.equals(originalWord)) {
                Logger2.debug("NuanceDictionary", "Adding substitution: " + substitutionText);
                final Candidates.SuggestionEntry suggestion =
                        new Candidates.SuggestionEntry(
                                substitutionText, sugggestions.size(), 7,
                                SUBSTITUTION_TYPE,
                                -1, Integer.MAX_VALUE, null /*Tag*/);
                // Goes first in Japanese and second otherwise, keeping the top entry in place;
                // index 1 needs the list to already hold at least one entry.
                sugggestions.add(LocaleUtils2.isCurrentJapanese() ? 0 : 1, suggestion);
                return true;
            }
        } catch (SecurityException ex) {
            // A prompt happens only when the message names the SMS permission, phone-state access
            // is missing and the flag still allows asking; in each case the method then returns
            // false.
            if (ex.getMessage().contains(Manifest.permission.READ_SMS) &&
                !PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                readPhonePermission) {

                Logger2.info("NuanceDictionary", "Word substitution failed permissions check for " + originalWord);
                requestPhonePermission();
            }
        }
        return false;
    }


    /**
     * corrects the word, retrying without a trailing punctuation mark.
     */
    private String correctCase(String originalWord, LearningService.CapsType capsType, Locale
            locale) {
        LearningService learningService = LearningService.getInstance();
        // The full-word result stands unless the retry below corrects the stripped word
        // differently.
        String substitution = learningService.correct(originalWord, capsType, locale);
        // Strip off punctuation at the end of the word and try again
        if (originalWord.length() > 0 && Pattern.matches("\\p{Punct}", originalWord
                .substring(originalWord.length() - 1))) {
            final String baseWord = originalWord.substring(0, originalWord.length() - 1);
            if (baseWord.length() > 0) {
                final String baseSubstitution = learningService.correct(baseWord, capsType, locale);
                if (!baseWord.equals(baseSubstitution)) {
                    substitution = baseSubstitution + originalWord.substring(originalWord.length() - 1);
                }
            }
        }
        return substitution;
    }


    private void requestPhonePermission() {
        PermissionHelper.get(context).check(
                        new PermissionHelper.PermissionCheckListener() {
                            @Override
                            public void onPermissionChecked(boolean authorized,
                                                            boolean wasReset) {
                                // The flag follows wasReset, so a check reporting no reset stops
                                // later prompts; otherwise a request is made with a rationale, and
                                // its result sets the flag to whether access was granted.
                                readPhonePermission = wasReset;
                                if (readPhonePermission) {
                                    PermissionRequester permissionRequester = new PermissionRequester(context,
                                            new PermissionRequester.PermissionCallback() {
                                                @Override
                                                public void onPermissionResult(String permission,
                                                                                PermissionRequester.PermissionState state) {
                                                    readPhonePermission = state == PermissionRequester.PermissionState.PERMISSION_GRANTED;
                                                }
                                            });
                                    permissionRequester.requestPermission(
                                            Manifest.permission.READ_PHONE_STATE,
                                            context.getString(R.string.mynumber_permission_rationale));
                                }
                            }
                        }, null, Manifest.permission.READ_PHONE_STATE);
    }


    @Override
    public boolean isSpellingCorrect(String word) {
        return sdk.isSpellingCorrect(word);
    }

    @Override
    public String getSuffixString(String masterWord) {
        // Chinese gets no separator after a word; other locales get the SDK's default separator as
        // a one-character string.
        if (sdk.isCurrLocaleChinese()) {
            return "";
        }
        return String.valueOf(sdk.getDefaultWordSeparator());
    }

    @Override
    public boolean wordChanged(String committedText, int wordIndexInMessage, String prevWord, String
            committedWord) {
        // The SDK is told only when all three strings are non-null and non-empty; otherwise the
        // result is false.
        if(committedText != null && prevWord != null && committedWord != null
                && !committedText.isEmpty() && !prevWord.isEmpty() && !committedWord.isEmpty()) {
            return sdk.wordChanged(committedText, wordIndexInMessage, prevWord, committedWord);
        }

        return false;
    }

    @Override
    public boolean addLocales(Set<Locale> requestedLocales) {
        // New locales merge into the set, with duplicates dropped, and the whole set is reloaded;
        // the return is that load's result.
        super.addLocales(requestedLocales);
        languages.addAll(requestedLocales);
        return applyLocales();
    }

    @Override
    public void release(boolean async) {
        super.release(async);
    }
}

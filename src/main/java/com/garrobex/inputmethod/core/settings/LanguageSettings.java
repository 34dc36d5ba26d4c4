/*
 * Derives spacing and sentence rules from a locale's language code. Languages in the no-space list
 * turn off word spaces and the double-space period, one language gets its own sentence separator,
 * and the period set and capitalisation switches go to InputSettingsBase. The character tests
 * check single code points against fixed strings or Unicode general categories.
 */
package com.garrobex.inputmethod.core.settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Punctuation, spacing and capitalisation rules of the current input language.
 */
public class LanguageSettings extends InputSettingsBase {
    /** Languages written without spaces between words. */
    private static final List<String> NO_SPACE_LANGUAGES = Arrays.asList("ja", "zh", "th", "lo", "km", "my");
    /** Punctuation that sticks to the word before it and swaps places with an automatic space. */
    private static final String SWAP_PUNCTUATION = ".,;:!?)]}\u3002\u3001";
    /**
     * Characters that join the parts of one word; isWordSeparator never treats them as separators.
     */
    private static final String WORD_CONNECTORS = "'-\u2019";

    public final boolean currentLanguageHasSpaces;
    public final boolean supportsDoubleSpacePeriod;
    private final String sentenceSeparator;

    public LanguageSettings(final Locale locale, final boolean capitalizeInputAfterComma,
            final boolean capitalizeEndOfSentencePunc) {
        super(capitalizeInputAfterComma, capitalizeEndOfSentencePunc, ".\u3002\u0964");
        // A null locale is treated as a language with spaces whose sentences end with '.'.
        final String language = locale != null ? locale.getLanguage() : "";
        // Only the bare language code is compared, so zh_TW and ja_JP both count as written
        // without spaces.
        currentLanguageHasSpaces = !NO_SPACE_LANGUAGES.contains(language);
        supportsDoubleSpacePeriod = currentLanguageHasSpaces;
        // Only the language code "hi" gets the other separator; every other language ends a
        // sentence with '.'.
        sentenceSeparator = "hi".equals(language) ? "\u0964" : ".";
    }

    public String getSentenceSeparatorAndSpace() {
        return sentenceSeparator + " ";
    }

    /**
     * True for the seven Unicode punctuation categories; symbols such as '+' or '$' are not
     * punctuation here.
     */
    public boolean isPunctuation(final int codePoint) {
        switch (Character.getType(codePoint)) {
        case Character.CONNECTOR_PUNCTUATION:
        case Character.DASH_PUNCTUATION:
        case Character.START_PUNCTUATION:
        case Character.END_PUNCTUATION:
        case Character.INITIAL_QUOTE_PUNCTUATION:
        case Character.FINAL_QUOTE_PUNCTUATION:
        case Character.OTHER_PUNCTUATION:
            return true;
        default:
            return false;
        }
    }

    public boolean isSwapPunctuation(final int codePoint) {
        return SWAP_PUNCTUATION.indexOf(codePoint) >= 0;
    }

    public boolean isWordConnector(final int codePoint) {
        return WORD_CONNECTORS.indexOf(codePoint) >= 0;
    }

    /**
     * Connectors are checked first. '-' is DASH_PUNCTUATION but stays inside a word, while a space
     * or ',' separates words.
     */
    public boolean isWordSeparator(final int codePoint) {
        return !isWordConnector(codePoint) && (Character.isWhitespace(codePoint) || isPunctuation(codePoint));
    }
}

/*
 * Answers two language questions from a language code: whether its likely script has case, found
 * through ICU, and its index in the engine's language list.
 */
package com.garrobex.inputmethod.core.utils;

import android.icu.util.ULocale;

import java.util.Arrays;
import java.util.List;

/**
 * Facts about languages that the text logic and the prediction engine need.
 */
public final class LanguageUtils {

    /** Scripts with upper and lower case. */
    private static final List<String> CASED_SCRIPTS = Arrays.asList("Latn", "Cyrl", "Grek", "Armn");

    /** The engine's language ids: the index of the language code ("tr" is 14). */
    private static final List<String> ENGINE_LANGUAGES = Arrays.asList(
            "", "en", "fr", "de", "it", "es", "pt", "nl", "sv", "da", "no", "fi", "pl", "cs", "tr",
            "ru", "el", "hu", "ro", "ar", "he", "zh", "ja", "ko", "hi");

    private LanguageUtils() {
    }

    /** Whether the language is written in a script with capital letters. */
    public static boolean supportsCapitalization(final String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return false;
        }
        // addLikelySubtags supplies the usual script; for example, "ru" becomes Cyrl and so is
        // cased, while "zh" becomes Hans and is not.
        return CASED_SCRIPTS.contains(ULocale.addLikelySubtags(new ULocale(languageCode)).getScript());
    }

    /** The engine's id of the language (of a code such as "tr" or "tr_TR"), 0 when unknown. */
    public static int getLanguageId(final String language) {
        // Parsing first lets "tr_TR" reduce to "tr".
        final String code = language == null ? null : LocaleUtils2.parseLocale(language).getLanguage();
        // The old Hebrew code "iw", which older Java Locale versions return for "he", is mapped to
        // "he" before the lookup.
        final int id = code == null ? -1 : ENGINE_LANGUAGES.indexOf("iw".equals(code) ? "he" : code);
        // Unknown codes give -1, which is raised to 0, the empty entry; an empty code also lands
        // on 0.
        return Math.max(id, 0);
    }
}

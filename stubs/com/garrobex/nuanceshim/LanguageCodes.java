package com.garrobex.nuanceshim;

import java.util.Locale;

/**
 * Stand-in for the native prediction engine's language table (see NuanceSDK): the languages it
 * has language packs for, by ISO 639-1 code.
 */
public enum LanguageCodes {
    DE, EN, ES, FR, IT, JA, KO, VI, ZH;

    /** The engine's code of a language: its ISO 639-1 code ("fr"), in lower case. */
    public static String getLanguageCode(String language) {
        return language.toLowerCase(Locale.ROOT);
    }
}

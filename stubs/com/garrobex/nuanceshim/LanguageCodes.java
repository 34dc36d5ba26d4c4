package com.garrobex.nuanceshim;

import java.util.Locale;

/**
 * Stand-in for the native prediction engine's language table (see NuanceSDK): the languages it
 * has language packs for, by ISO 639-1 code, each with the prefix of its language file.
 */
public enum LanguageCodes {
    DE("deu"), EN("eng"), ES("spa"), FR("fra"), IT("ita"), JA("jpn"), KO("kor"), VI("vie"),
    ZH("zho");

    private final String filePrefix;

    LanguageCodes(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    /**
     * The file prefix of a language, or the language itself when the engine does not list it.
     */
    public static String getLanguageCode(String language) {
        for (LanguageCodes code : values()) {
            if (code.name().equalsIgnoreCase(language)) {
                return code.filePrefix;
            }
        }
        return language.toLowerCase(Locale.ROOT);
    }
}

/*
 * Turns locale strings into cached Locale objects and classifies locales by language and variant
 * for the input engine. parseLocale splits a string on underscores, or on hyphens when it has
 * none, and stores each result under a lock. The is* checks compare the language and the exact
 * variant text and return false for null. The isCurrent* forms apply those checks to the session's
 * current locale. getKeyboardVariant adds a settings choice for Cangjie locales.
 */
package com.garrobex.inputmethod.core.utils;

import android.text.TextUtils;

import com.garrobex.inputmethod.core.CoreSession;
import com.garrobex.inputmethod.core.settings.SettingsManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * A set of helper functions for handling {@code Locale}s.
 *
 */
public final class LocaleUtils2 {

    /**
     * Keyed by the input string as given, so "en_US" and "en-US" are stored separately; guarded by
     * synchronizing on the map itself.
     */
    private static final HashMap<String, Locale> localeCache = new HashMap<>();

    /**
     * Parse locale string and return appropriate {@link Locale} object.
     *
     * @param localeString locale language string.
     * @return Locale for the specified language or `null` if {@code localeString == null}.
     */
    public static Locale parseLocale(String localeString) {
        if (localeString == null) {
            return null;
        }

        Locale locale;

        // Lookup, parse and insert all run under the lock, so a thread that waits here finds the
        // entry another thread just added.
        synchronized (localeCache) {
            locale = localeCache.get(localeString);
            if (locale != null) {
                return locale;
            }

            // A limit of 3 gives one to three elements, with any further underscores left in the
            // variant, e.g. "zh_TW_a_b" gives zh, TW and a_b.
            String[] elements = localeString.split("_", 3);
            // A single element equal to the whole string means there was no underscore, so hyphens
            // are tried instead, e.g. "en-US" gives en and US.
            if (elements.length == 1 && elements[0].equals(localeString)) {
                elements = localeString.split("-", 3);
            }

            // tl becomes fil before the Locale is built, while the cache still keys on the
            // original string.
            if (elements.length >= 1 && "tl".equals(elements[0])) {
                elements[0] = "fil";
            }

            if (elements.length == 1) {
                // The Locale constructor lowercases the language and uppercases the country but
                // keeps the variant as written, and the variant checks below compare it
                // case-sensitively.
                locale = new Locale(elements[0]);
            } else if (elements.length == 2) {
                locale = new Locale(elements[0], elements[1]);
            } else if (elements.length == 3) {
                locale = new Locale(elements[0], elements[1], elements[2]);
            }

            if (locale != null) {
                localeCache.put(localeString, locale);
            }
        }

        return locale;
    }

    /**
     * Return `true` if locale has "zz" language, which is pseudo locale.
     *
     * @param locale locale to check if it's "zz" locale.
     * @return `true` if locale is "zz" locale.
     */
    public static boolean isPseudoLocale(Locale locale) {
        return (locale != null && locale.getLanguage().equals("zz"));
    }

    public static boolean isChinese(Locale locale) {
        return locale != null && locale.getLanguage().equals("zh");
    }

    public static boolean isCurrentChinese() {
        // A null current locale gives false, since each helper checks for null.
        return isChinese(CoreSession.getInstance().getCurrentLocale());
    }

    public static boolean isPinyin(Locale locale) {
        // Requires language zh and the variant exactly "pinyin", e.g. zh_CN_pinyin matches but
        // zh_CN does not.
        return locale != null &&
                isChinese(locale) && locale.getVariant().equals("pinyin");
    }

    public static boolean isCurrentPinyin() {
        return isPinyin(CoreSession.getInstance().getCurrentLocale());
    }

    public static boolean isStroke(Locale locale) {
        return locale != null &&
                isChinese(locale) && locale.getVariant().equals("stroke");
    }

    public static boolean isZhuyin(Locale locale) {
        return locale != null &&
                isChinese(locale) && locale.getVariant().equals("zhuyin");
    }

    public static boolean isCangjie(Locale locale) {
        return locale != null &&
                isChinese(locale) && locale.getVariant().equals("cangjie");
    }

    public static boolean isCurrentCangjie() {
        return isCangjie(CoreSession.getInstance().getCurrentLocale());
    }

    public static boolean isChineseOrJapanese(Locale locale) {
        // Checks only the language, so any region or variant of zh or ja matches.
        return locale != null &&
                (locale.getLanguage().equals("zh") || locale.getLanguage().equals("ja"));
    }

    public static boolean isCurrentJapanese() {
        return isJapanese(CoreSession.getInstance().getCurrentLocale());
    }

    /** The engine's inline word (the conversion of what is typed) is used for Japanese. */
    public static boolean isInlineWordEnabled() {
        return isCurrentJapanese();
    }

    public static boolean isJapanese(Locale locale) {
        return locale != null && locale.getLanguage().equals("ja");
    }

    public static boolean isCurrentKorean() {
        return isKorean(CoreSession.getInstance().getCurrentLocale());
    }

    private static boolean isKorean(Locale locale) {
        return locale != null && locale.getLanguage().equals("ko");
    }

    public static boolean isCurrentHindi() {
        return isHindi(CoreSession.getInstance().getCurrentLocale());
    }

    private static boolean isHindi(Locale locale) {
        return locale != null && locale.getLanguage().equals("hi");
    }

    public static boolean isCurrentFrench() {
        return isFrench(CoreSession.getInstance().getCurrentLocale());
    }

    private static boolean isFrench(Locale locale) {
        // Canadian French is excluded: fr and fr_FR give true, while fr_CA gives false.
        return locale != null && TextUtils.equals(locale.getLanguage(), "fr") &&
                !TextUtils.equals(locale.getCountry(), "CA");
    }

    public static String getKeyboardVariant(Locale locale) {
        if (isCangjie(locale)) {
            // cangjieInputMode 0 selects "cangjie", and any other value selects "quick_cangjie".
            if (SettingsManager.getInstance().getCurrent().cangjieInputMode == 0) {
                return "cangjie";
            }
            return "quick_cangjie";
        }
        // Other locales return their variant unchanged, often empty; here the locale must be
        // non-null, since its variant is read directly.
        return locale.getVariant();
    }
}

/*
 * Derives input-mode flags from the current locale held by CoreSession, plus one bit test on a
 * keyboard state value. Each mode check reads the session locale afresh, so the results follow
 * locale switches without any caching here.
 */
package com.garrobex.inputmethod.core.utils;

import com.garrobex.inputmethod.core.CoreSession;

import java.util.Locale;

/**
 * Input modes of the current language: ideographic (Chinese, Japanese), phonetic (typing the
 * sounds: pinyin, zhuyin, Japanese) and candidate (every word is picked from the candidates:
 * Chinese).
 */
public final class InputModeUtils {

    private InputModeUtils() {
    }

    /** Keyboard states 2, 3 and 4 (the low four bits) are the numeric layouts. */
    public static boolean isNumericMode(final int keyboardState) {
        // Keeps the low four bits; for example, 0x13 gives 3, so it is numeric, while 0x15 gives
        // 5, so it is not.
        final int state = keyboardState & 0xf;
        return state >= 2 && state <= 4;
    }

    public static boolean usesCandidateCommit(final Locale locale) {
        return LocaleUtils2.isChinese(locale);
    }

    public static boolean isCandidateMode() {
        return usesCandidateCommit(CoreSession.getInstance().getCurrentLocale());
    }

    public static boolean isIdeographicMode() {
        return LocaleUtils2.isChineseOrJapanese(CoreSession.getInstance().getCurrentLocale());
    }

    public static boolean isPhoneticMode() {
        final Locale locale = CoreSession.getInstance().getCurrentLocale();
        // Pinyin, zhuyin or Japanese input counts as phonetic; other Chinese locales do not.
        return LocaleUtils2.isPinyin(locale) || LocaleUtils2.isZhuyin(locale) || LocaleUtils2.isJapanese(locale);
    }
}

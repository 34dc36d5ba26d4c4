/*
 * Reads an input method subtype's locale, extra values and display names through static helpers,
 * with LocaleUtils2 doing all locale parsing. Subtype names need a Context, which init stores;
 * until init runs, getDisplayName falls back to a formatted locale name. The RTL, flick and
 * suggestion checks derive their answers from the subtype's locale or its KeyboardLayoutSet extra
 * value.
 */
package com.garrobex.inputmethod.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the locales, layout and names of this keyboard's input method subtypes.
 */
public final class InputMethodUtils {

    /** Subtype extra value holding a multi-language subtype's other locales, "fr_FR|de". */
    public static final String EXTRA_LOCALES = "ExtraLocales";
    /**
     * Extra value key holding the subtype's layout set name, such as "qwerty", read by
     * isFlickSubtype and LocaleUtils.
     */
    public static final String KEYBOARD_LAYOUT_SET = "KeyboardLayoutSet";

    /**
     * Null until init is called; getDisplayName checks for that.
     */
    private static Context context;

    private InputMethodUtils() {
    }

    /** Gives the context that subtype names are resolved with. */
    public static void init(final Context context) {
        // Keeps only the application context, so the static field holds no Activity or Service
        // alive.
        InputMethodUtils.context = context.getApplicationContext();
    }

    public static Locale getSubtypeLocale(final InputMethodSubtype subtype) {
        return LocaleUtils2.parseLocale(subtype.getLocale());
    }

    /** The other locales of a multi-language subtype, or null when it has one locale. */
    public static List<Locale> getExtraLocales(final InputMethodSubtype subtype) {
        final String value = subtype.getExtraValueOf(EXTRA_LOCALES);
        // An absent or empty extra value means a single-language subtype.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        final List<Locale> locales = new ArrayList<>();
        // The pipe is escaped because split takes a regex; "fr_FR|de" gives two locales.
        for (final String locale : value.split("\\|")) {
            locales.add(LocaleUtils2.parseLocale(locale));
        }
        return locales;
    }

    /** The pseudo locale of the language-less subtypes, which shows no language label. */
    public static boolean isSpecialLocale(final Locale locale) {
        return LocaleUtils2.isPseudoLocale(locale);
    }

    /** The name of the subtype as the system shows it; its locale's name before init. */
    public static String getDisplayName(final InputMethodSubtype subtype) {
        // A name resource id of 0 means the subtype has no name resource, so its locale is
        // formatted instead.
        if (context != null && subtype.getNameResId() != 0) {
            return subtype.getDisplayName(context, context.getPackageName(),
                    context.getApplicationInfo()).toString();
        }
        return formatLocaleName(subtype.getLocale());
    }

    /** "en_US" gives "English (United States)", in the user's language. */
    public static String formatLocaleName(final String localeString) {
        // getDisplayName() names the locale in the device's default locale, and the first letter
        // is then capitalized.
        return capitalize(LocaleUtils2.parseLocale(localeString).getDisplayName());
    }

    /** "fr" gives "French", in the user's language. */
    public static String getLanguageDisplayName(final String languageCode) {
        return capitalize(LocaleUtils2.parseLocale(languageCode).getDisplayLanguage());
    }

    private static String capitalize(final String name) {
        // Upper-cases only the first UTF-16 char, using the default locale; an empty name is
        // returned unchanged.
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
    }

    public static boolean isRtlLanguage(final String language) {
        // Only the language part is used; a null language counts as left-to-right.
        return language != null && TextUtils.getLayoutDirectionFromLocale(new Locale(language))
                == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtlSubtype(final InputMethodSubtype subtype) {
        return subtype != null && isRtlLanguage(getSubtypeLocale(subtype).getLanguage());
    }

    /** A subtype whose layout set is a flick (12-key) layout. */
    public static boolean isFlickSubtype(final InputMethodSubtype subtype) {
        // A null subtype or a missing layout extra gives null, and so false.
        final String layout = subtype == null ? null : subtype.getExtraValueOf(KEYBOARD_LAYOUT_SET);
        // A case-sensitive substring test: any layout set name containing "flick" counts.
        return layout != null && layout.contains("flick");
    }

    /** No dictionary suggestions for the language-less pseudo locale. */
    public static boolean shouldSkipSuggestions(final Locale locale) {
        // A null locale also skips suggestions.
        return locale == null || LocaleUtils2.isPseudoLocale(locale);
    }
}

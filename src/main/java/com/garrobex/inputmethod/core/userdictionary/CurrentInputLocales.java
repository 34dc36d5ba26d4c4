package com.garrobex.inputmethod.core.userdictionary;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.core.utils.LocaleUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** Utility for getting the list of languages currently selected for input */
public final class CurrentInputLocales {

    /**
     * Gets the current input locale together with the empty (all languages) locale
     *
     * @param context the application context
     * @return a tree set of the locales, empty if there is no current input locale
     */
    public static TreeSet<String> getInputLocaleSet(Context context) {
        // A TreeSet keeps entries sorted and unique, so "" (all languages) comes first.
        final TreeSet<String> locales = new TreeSet<String>();

        final String currentInputLocale = getCurrentInputLocale(context);
        // The all-languages entry is added only together with a current input locale. With none,
        // the set stays empty.
        if (currentInputLocale != null) {
            locales.add("");
            locales.add(currentInputLocale);
        }

        return locales;
    }

    /**
     * Returns at most one locale, that of the current input subtype, or an empty list.
     */
    public static List<Locale> getInputLocales(Context context) {
        List<Locale> locales = new ArrayList<Locale>();
        String currentInputLocale = getCurrentInputLocale(context);
        if (currentInputLocale != null) {
            locales.add(LocaleUtils2.parseLocale(currentInputLocale));
        }
        return locales;
    }

    /**
     * Gets the current input locale that the user has selected.
     *
     * @param context the application context
     * @return current locale
     */
    private static String getCurrentInputLocale(final Context context) {
        String language = null;
        InputMethodManager inputMethodManager
                = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // No input method service or no current subtype yields null, and so empty results.
        if (inputMethodManager == null) {
            return null;
        }
        InputMethodSubtype subtype = inputMethodManager.getCurrentInputMethodSubtype();

        if (subtype == null) {
            return null;
        }

        // The subtype's locale string, for example "en_US". If it is "", the set holds "" just
        // once, since adding it twice keeps one entry.
        language = subtype.getLocale();

        return language;
    }
}

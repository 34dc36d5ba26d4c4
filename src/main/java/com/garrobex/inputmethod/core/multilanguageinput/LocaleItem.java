/*
 * Wraps a locale string so that ordering, equality and hashing all use that raw string, while
 * toString gives the formatted name shown to the user.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import com.garrobex.inputmethod.core.utils.InputMethodUtils;

import java.util.Comparator;

/**
 * One locale that a subtype offers, as its locale string (for example "en_US"). Its text is the
 * locale's display name, as the spinners show it.
 */
public class LocaleItem implements Comparable<LocaleItem> {
    /**
     * Delegates to compareTo, so a list sorted with it is ordered by raw locale string and not by
     * the name shown.
     */
    public static final Comparator<LocaleItem> COMPARATOR = new Comparator<LocaleItem>() {
        @Override
        public int compare(LocaleItem a, LocaleItem b) {
            return a.compareTo(b);
        }
    };

    private final String localeString;

    public LocaleItem(String localeString) {
        this.localeString = localeString;
    }

    public String getLocaleString() {
        return localeString;
    }

    @Override
    public int compareTo(LocaleItem other) {
        return localeString.compareTo(other.localeString);
    }

    @Override
    public boolean equals(Object other) {
        // Matches compareTo and hashCode: two items are equal exactly when their locale strings
        // are equal.
        return other instanceof LocaleItem && compareTo((LocaleItem) other) == 0;
    }

    @Override
    public int hashCode() {
        return localeString.hashCode();
    }

    @Override
    public String toString() {
        return InputMethodUtils.formatLocaleName(localeString);
    }
}

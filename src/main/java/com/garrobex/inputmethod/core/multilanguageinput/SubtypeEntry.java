/*
 * Combines a primary LocaleItem with an ordered list of supporting ones. compareTo, equals and
 * hashCode look only at those locales, never at the display name, and toString builds the row
 * text.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's language entry: one primary locale and the locales that support it. Entries are
 * ordered, and equal, by their locales.
 */
public class SubtypeEntry implements Comparable<SubtypeEntry> {
    private final LocaleItem primaryLocale;
    private final ArrayList<LocaleItem> supportingLocales;
    private final String displayName;

    public SubtypeEntry(LocaleItem primaryLocale, ArrayList<LocaleItem> supportingLocales,
            String displayName) {
        this.primaryLocale = primaryLocale;
        this.supportingLocales = supportingLocales;
        // A null name falls back to the primary locale's formatted name, so getDisplayName never
        // returns null.
        this.displayName = displayName != null ? displayName : primaryLocale.toString();
    }

    public LocaleItem getPrimaryLocale() {
        return primaryLocale;
    }

    public List<LocaleItem> getSupportingLocales() {
        // Returns the stored list itself, so a change made through it also changes this entry's
        // ordering and hash.
        return supportingLocales;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int compareTo(SubtypeEntry other) {
        int result = primaryLocale.compareTo(other.primaryLocale);
        // Once the primaries are equal, the supporting locales are compared pairwise; when this
        // list is longer, its extra element makes the entry greater. For [fr] against [fr, de] the
        // pairs match, so the sizes decide: 1 - 2 = -1.
        for (int i = 0; result == 0 && i < supportingLocales.size(); i++) {
            result = i < other.supportingLocales.size()
                    ? supportingLocales.get(i).compareTo(other.supportingLocales.get(i)) : 1;
        }
        return result != 0 ? result : supportingLocales.size() - other.supportingLocales.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SubtypeEntry && compareTo((SubtypeEntry) other) == 0;
    }

    @Override
    public int hashCode() {
        // Built from the same locales that compareTo uses, so equal entries hash alike.
        return primaryLocale.hashCode() * 31 + supportingLocales.hashCode();
    }

    /** The list's text: "English (United States) + French". */
    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder(displayName);
        for (LocaleItem supporting : supportingLocales) {
            text.append(" + ").append(supporting);
        }
        return text.toString();
    }
}

/*
 * Two small string helpers for the diagnostics code: a null fallback and a space replacement.
 */
package com.garrobex.util;

/**
 * String helpers of the diagnostics code.
 */
public final class StringUtils2 {

    private StringUtils2() {
    }

    /**
     * The first argument unless it is null, else the second (which may be null too).
     */
    public static String firstNonNull(String first, String second) {
        return first != null ? first : second;
    }

    public static String replaceSpacesWithUnderscores(String s) {
        // Only the space character is replaced, not tabs; "a b  c" gives "a_b__c". A null s throws
        // NullPointerException.
        return s.replace(' ', '_');
    }
}

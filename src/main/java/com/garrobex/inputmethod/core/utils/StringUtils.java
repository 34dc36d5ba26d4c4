/*
 * Static string and code point helpers. The case tests, symbol tests, RTL tests and "unplannable"
 * tests work on code points, so surrogate pairs count as one character. toMap and toListMap parse
 * "key=value" resource entries, and toListMap reuses toMap before splitting each value on commas.
 */
package com.garrobex.inputmethod.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * String and code point helpers.
 */
public final class StringUtils {

    /** Returned by {@link #toUpperCaseCodePoint} when there is no single upper-case code point. */
    public static final int NOT_A_CODE = -21;

    /** Separates a key from its value(s) in the resource arrays read by {@link #toMap}. */
    private static final String KEY_SEPARATOR = "=";
    /**
     * Separates the values in an entry read by toListMap.
     */
    private static final String LIST_SEPARATOR = ",";

    private StringUtils() {
    }

    public static boolean isEmpty(final String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(final String text) {
        return !isEmpty(text);
    }

    public static String newSingleCodePointString(final int codePoint) {
        // Character.toChars throws IllegalArgumentException for a value outside the code point
        // range, such as NOT_A_CODE.
        return new String(Character.toChars(codePoint));
    }

    public static boolean containsCodePoint(final String text, final int codePoint) {
        // indexOf(int) also finds supplementary code points stored as surrogate pairs.
        return text != null && text.indexOf(codePoint) >= 0;
    }

    public static int[] toCodePointArray(final CharSequence text) {
        // A surrogate pair becomes one element; an unpaired surrogate stays as its own value.
        return text.codePoints().toArray();
    }

    public static boolean hasLineBreakCharacter(final String text) {
        // Catches CR, LF and CRLF alike.
        return text != null && (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0);
    }

    /** A visible character that is neither a letter, a digit nor white space. */
    public static boolean isSymbol(final int codePoint) {
        // codePoint > 0 excludes NUL and negative markers such as NOT_A_CODE. Testing both
        // isWhitespace and isSpaceChar also excludes the no-break space. For example, '@' is a
        // symbol, while 'a', '7' and ' ' are not.
        return codePoint > 0 && !Character.isISOControl(codePoint) && !Character.isLetterOrDigit(codePoint)
                && !Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint);
    }

    public static boolean isAsciiOnly(final CharSequence text) {
        // Empty text counts as ASCII-only, because allMatch on an empty stream is true.
        return text.codePoints().allMatch(c -> c < 0x80);
    }

    /** Whether the text has letters and every one of them is upper case. */
    public static boolean isUpperOnly(final CharSequence text) {
        // "ABC1" gives true, "AbC" false, and "123" false because it has no letters.
        return text.codePoints().anyMatch(Character::isLetter)
                && text.codePoints().filter(Character::isLetter).allMatch(Character::isUpperCase);
    }

    /**
     * Upper-cases one code point for the locale. Gives {@link #NOT_A_CODE} when the upper case
     * is not one code point (German sharp s) or, with {@code markUnchanged}, when it is the same.
     */
    public static int toUpperCaseCodePoint(final int codePoint, final boolean upperCase, final Locale locale,
            final boolean markUnchanged) {
        // When no upper case is requested, the code point comes back as is, even with
        // markUnchanged set.
        if (!upperCase) {
            return codePoint;
        }
        final String upper = newSingleCodePointString(codePoint).toUpperCase(locale);
        // For example, U+00DF (sharp s) upper-cases to "SS", which is two code points, so
        // NOT_A_CODE is returned.
        if (upper.codePointCount(0, upper.length()) != 1) {
            return NOT_A_CODE;
        }
        // The locale matters: in Turkish, 'i' becomes U+0130 rather than 'I'.
        final int result = upper.codePointAt(0);
        // With markUnchanged, 'A' and digits give NOT_A_CODE, because upper-casing leaves them as
        // they are.
        return markUnchanged && result == codePoint ? NOT_A_CODE : result;
    }

    public static boolean equalsForLocale(final String a, final String b, final Locale locale) {
        // Null on either side gives false, so two nulls are not equal.
        return a != null && b != null && a.toLowerCase(locale).equals(b.toLowerCase(locale));
    }

    public static boolean startsWithForLocale(final String text, final String prefix, final Locale locale) {
        // Both sides are lower-cased with the same locale before the prefix test; null on either
        // side gives false.
        return text != null && prefix != null && text.toLowerCase(locale).startsWith(prefix.toLowerCase(locale));
    }

    /** Equal regardless of case in the given language. */
    public static boolean isEquivalent(final String a, final String b, final String language) {
        // The language code is parsed into a Locale first, so Turkish dotted and dotless i are
        // compared by Turkish rules.
        return equalsForLocale(a, b, LocaleUtils2.parseLocale(language));
    }

    /** Whether the text has right-to-left characters, whose cursor moves no plan can follow. */
    public static boolean hasComplexText(final String text) {
        return text.codePoints().anyMatch(c -> {
            // Only strong RTL classes count (Hebrew, Arabic); digits and neutral characters do
            // not.
            final byte d = Character.getDirectionality(c);
            return d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        });
    }

    public static boolean hasUnplannableText(final String text) {
        // True if any single code point fails the isUnplannable test.
        return text.codePoints().anyMatch(StringUtils::isUnplannable);
    }

    /**
     * Whether the code point cannot be planned as one key event: a character outside the basic
     * plane, a combining mark or an invisible format character.
     */
    public static boolean isUnplannable(final int codePoint) {
        // Any code point above 0xFFFF counts, emoji included.
        if (Character.isSupplementaryCodePoint(codePoint)) {
            return true;
        }
        switch (Character.getType(codePoint)) {
            case Character.NON_SPACING_MARK:
            case Character.ENCLOSING_MARK:
            case Character.COMBINING_SPACING_MARK:
            case Character.FORMAT:
            // Reached only for an unpaired surrogate, which codePoints() passes through as a lone
            // value.
            case Character.SURROGATE:
                return true;
            default:
                return false;
        }
    }

    /** Two or more runs of text separated by white space. */
    public static boolean isMultiWord(final String text) {
        // Trimming first keeps leading space from producing an empty first part. "a b" gives 2
        // parts, "  a " gives 1, and "" gives 1.
        return text != null && text.trim().split("\\s+").length > 1;
    }

    /** Letters only. */
    public static boolean isSingleWord(final String text) {
        // Empty text gives false, and so does "don't", because the apostrophe is not a letter.
        return isNotEmpty(text) && text.codePoints().allMatch(Character::isLetter);
    }

    /** Letters joined by at least one of the given connector code points (for example '-'), letters at both ends. */
    public static boolean isCompoundWord(final String text, final int[] connectors) {
        if (isEmpty(text) || connectors == null) {
            return false;
        }
        final int[] codePoints = toCodePointArray(text);
        // The array is non-empty here, because empty text returned above.
        if (!Character.isLetter(codePoints[0]) || !Character.isLetter(codePoints[codePoints.length - 1])) {
            return false;
        }
        boolean joined = false;
        for (final int c : codePoints) {
            // Each code point is compared against every connector in turn; the lists are expected
            // to be short.
            final boolean connector = Arrays.stream(connectors).anyMatch(x -> x == c);
            if (!connector && !Character.isLetter(c)) {
                return false;
            }
            // Records that at least one connector was seen. With {'-'}, "well-known" gives true,
            // "well" false and "-a" false.
            joined |= connector;
        }
        return joined;
    }

    /**
     * Reads "key=value" entries. Entries with an empty value are kept only when
     * {@code keepEmpty} is set.
     */
    public static HashMap<String, String> toMap(final String[] entries, final boolean keepEmpty) {
        final HashMap<String, String> map = new HashMap<>();
        for (final String entry : entries) {
            // Splits at the first "=", so "a=b=c" gives key "a" and value "b=c". An entry without
            // "=" becomes a key with the value "".
            final int split = entry.indexOf(KEY_SEPARATOR);
            final String key = split < 0 ? entry : entry.substring(0, split);
            final String value = split < 0 ? "" : entry.substring(split + 1);
            if (keepEmpty || !value.isEmpty()) {
                // A later entry with the same key overwrites the earlier one.
                map.put(key, value);
            }
        }
        return map;
    }

    /** Reads "key=value1,value2" entries into lists, as {@link #toMap} does. */
    public static HashMap<String, ArrayList<String>> toListMap(final String[] entries, final boolean keepEmpty) {
        final HashMap<String, ArrayList<String>> map = new HashMap<>();
        for (final HashMap.Entry<String, String> e : toMap(entries, keepEmpty).entrySet()) {
            final ArrayList<String> values = new ArrayList<>();
            // split drops trailing empty strings and the filter drops inner ones, so "x,,y" gives
            // [x, y]. An empty value, kept only with keepEmpty, gives an empty list.
            for (final String value : e.getValue().split(LIST_SEPARATOR)) {
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
            map.put(e.getKey(), values);
        }
        return map;
    }
}

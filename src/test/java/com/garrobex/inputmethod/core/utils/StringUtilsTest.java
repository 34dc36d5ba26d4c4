/*
 * Checks StringUtils helpers and TextLevelState. It covers the level given to a stretch of text,
 * upper-casing one code point, the checks for emoji, combining marks and right-to-left text, and
 * parsing "key=value" resource entries into maps.
 */
package com.garrobex.inputmethod.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    /**
     * Feeds the whole text to TextLevelState, with the hyphen and apostrophe passed as the extra
     * characters allowed inside a word.
     */
    private static int level(final String text) {
        final TextLevelState state = new TextLevelState();
        state.update(0, text.length(), text, Locale.ENGLISH, new int[] {'-', '\''});
        return state.getLevel();
    }

    @Test
    public void textLevelsFollowTheWordRules() {
        // Two words give 3, one word 1, and a hyphenated word 2. Digits, a lone hyphen or a
        // trailing hyphen give 0.
        assertEquals(3, level("two words"));
        assertEquals(1, level("word"));
        assertEquals(2, level("well-known"));
        assertEquals(0, level("4x4"));
        assertEquals(0, level("-"));
        assertEquals(0, level("well-"));
    }

    @Test
    public void upperCaseCodePointMarksUnchangedAndMultiCharResults() {
        // With the Turkish locale, 'i' gets a different capital than with English.
        assertEquals(0x130, StringUtils.toUpperCaseCodePoint('i', true, new Locale("tr"), true));
        assertEquals('I', StringUtils.toUpperCaseCodePoint('i', true, Locale.ENGLISH, true));
        // With the last flag false, a character whose upper case is more than one char gives
        // NOT_A_CODE.
        assertEquals(StringUtils.NOT_A_CODE, StringUtils.toUpperCaseCodePoint('\u00df', true, Locale.GERMAN, false));
        // With the last flag true, a character already in upper case gives NOT_A_CODE to mark
        // "unchanged". With it false, the character itself comes back.
        assertEquals(StringUtils.NOT_A_CODE, StringUtils.toUpperCaseCodePoint('A', true, Locale.ENGLISH, true));
        assertEquals('A', StringUtils.toUpperCaseCodePoint('A', true, Locale.ENGLISH, false));
        // With the second flag false, the code point comes back unchanged.
        assertEquals('a', StringUtils.toUpperCaseCodePoint('a', false, Locale.ENGLISH, true));
    }

    @Test
    public void plannerRulesFlagEmojiMarksAndRightToLeftText() {
        assertTrue(StringUtils.isUnplannable(0x1F600));
        // A combining mark makes the text unplannable; the same letter precomposed does not.
        assertTrue(StringUtils.hasUnplannableText("cafe\u0301"));
        assertFalse(StringUtils.hasUnplannableText("caf\u00e9"));
        // Right-to-left letters make text complex.
        assertTrue(StringUtils.hasComplexText("abc \u05e9\u05dc\u05d5\u05dd"));
        assertFalse(StringUtils.hasComplexText("abc"));
    }

    @Test
    public void resourceMapsKeepEmptyValuesOnlyWhenAsked() {
        final String[] entries = {"a=b", "c=", "d"};
        // "c=" and "d" have no value and are dropped unless the flag is true, so only "a" is left.
        // With the flag, a key with no "=" maps to "".
        assertEquals(1, StringUtils.toMap(entries, false).size());
        assertEquals("", StringUtils.toMap(entries, true).get("d"));
        // List values are split on commas, and an empty value gives an empty list when kept.
        assertEquals(Arrays.asList("x", "y"), StringUtils.toListMap(new String[] {"k=x,y"}, false).get("k"));
        assertTrue(StringUtils.toListMap(new String[] {"k="}, true).get("k").isEmpty());
    }
}

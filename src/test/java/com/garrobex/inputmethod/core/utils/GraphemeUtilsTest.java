/*
 * Checks that GraphemeUtils counts the chars of the whole grapheme next to the cursor, not just
 * the one code point given. It also covers the fallback for empty or null text.
 */
package com.garrobex.inputmethod.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphemeUtilsTest {

    /**
     * Three surrogate pairs joined by two single-char joiners: 8 chars forming one grapheme.
     */
    private static final String FAMILY = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67";

    @Test
    public void countsTheWholeGraphemeBesideTheCursor() {
        assertEquals(FAMILY.length(), GraphemeUtils.charCountBefore("hi " + FAMILY, 0x1F467));
        // The letter and the mark after it form one grapheme of 2 chars.
        assertEquals(2, GraphemeUtils.charCountBefore("cafe\u0301", 0x301));
        assertEquals(1, GraphemeUtils.charCountBefore("ab", 'b'));
        assertEquals(FAMILY.length(), GraphemeUtils.charCountAfter(FAMILY + " there", 0x1F468));
        // A surrogate pair is 2 chars, and the following "x" is not counted.
        assertEquals(2, GraphemeUtils.charCountAfter("\uD83D\uDE00x", 0x1F600));
    }

    @Test
    public void emptyTextFallsBackToTheCodePoint() {
        // With no text, the code point's own char count is used: 2 for a supplementary code point,
        // 1 for a BMP one, and 0 for -1.
        assertEquals(2, GraphemeUtils.charCountBefore("", 0x1F600));
        assertEquals(1, GraphemeUtils.charCountAfter(null, 'a'));
        assertEquals(0, GraphemeUtils.charCountBefore("", -1));
    }
}

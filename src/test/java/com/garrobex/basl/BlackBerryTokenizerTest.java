/*
 * Checks that splitting keeps the apostrophe inside a word, makes commas and exclamation marks
 * separate tokens, and drops runs of spaces.
 */
package com.garrobex.basl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class BlackBerryTokenizerTest {
    @Test
    public void wordsAndPunctuationAreTokensAndSpacesAreNot() {
        assertEquals(Arrays.asList("Don't", "go", ",", "Anna", "!"),
                BlackBerryTokenizer.toSequence(new BlackBerryTokenizer("en").split("Don't  go, Anna! ")));
    }
}

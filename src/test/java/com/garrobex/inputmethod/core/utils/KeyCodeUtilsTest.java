/*
 * Checks that codeFromText reads decimal or hex numbers after the "!code/" prefix and returns 0
 * otherwise.
 */
package com.garrobex.inputmethod.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyCodeUtilsTest {

    @Test
    public void keyTextsNameKeyCodesOnlyWithThePrefix() {
        assertEquals(-5, KeyCodeUtils.codeFromText("!code/-5"));
        assertEquals(0x41, KeyCodeUtils.codeFromText("!code/0x41"));
        // A name after the prefix is not parsed, so it also gives 0.
        assertEquals(0, KeyCodeUtils.codeFromText("!code/delete"));
        assertEquals(0, KeyCodeUtils.codeFromText(":-)"));
    }
}

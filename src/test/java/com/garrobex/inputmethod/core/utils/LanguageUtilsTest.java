/*
 * Checks LanguageUtils: which language codes support capitalisation, and which engine language ID
 * a locale string maps to.
 */
package com.garrobex.inputmethod.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilsTest {

    @Test
    public void capitalisationFollowsTheLanguagesScript() {
        assertTrue(LanguageUtils.supportsCapitalization("en"));
        assertTrue(LanguageUtils.supportsCapitalization("ru"));
        assertFalse(LanguageUtils.supportsCapitalization("zh"));
        assertFalse(LanguageUtils.supportsCapitalization("ar"));
        // An empty code gives false.
        assertFalse(LanguageUtils.supportsCapitalization(""));
    }

    @Test
    public void engineLanguageIdsIgnoreTheRegion() {
        // ComposingText treats engine language 14 (Turkish) specially.
        assertEquals(14, LanguageUtils.getLanguageId("tr_TR"));
        // An unknown language gives 0.
        assertEquals(0, LanguageUtils.getLanguageId("xx"));
    }
}

/*
 * Checks how InputTypeUtils classifies android.text.InputType values into password, email, URI,
 * number and full-text fields, and how getImeAction picks the action from an EditorInfo. The class
 * and variation bits are combined as an editor would send them.
 */
package com.garrobex.inputmethod.core.utils;

import static android.text.InputType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTypeUtilsTest {

    @Test
    public void classifiesPasswordEmailUrlAndNumberFields() {
        // A number-class password counts as well as the two text-class ones.
        for (final int password : new int[] {TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD,
                TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_PASSWORD, TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD}) {
            assertTrue(InputTypeUtils.isPasswordInputType(password));
            assertTrue(InputTypeUtils.isVisibleOrMaskedPasswordInputType(password));
            // Password fields are never full-text.
            assertFalse(InputTypeUtils.isFullTextInputType(password));
        }
        final int visible = TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        // The visible password is left out of isPasswordInputType but matched by
        // isVisibleOrMaskedPasswordInputType.
        assertFalse(InputTypeUtils.isPasswordInputType(visible));
        assertTrue(InputTypeUtils.isVisibleOrMaskedPasswordInputType(visible));

        final int email = TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
        // The variation checks take the variation bits alone, so the class is masked off first.
        assertTrue(InputTypeUtils.isEmailVariation(email & TYPE_MASK_VARIATION));
        assertFalse(InputTypeUtils.isUriInputType(email));
        assertFalse(InputTypeUtils.isVisibleOrMaskedPasswordInputType(email));

        // The no-suggestions flag does not stop a URI field from matching.
        final int url = TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI | TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        assertTrue(InputTypeUtils.isUriInputType(url));
        assertTrue(InputTypeUtils.isUriVariation(url & TYPE_MASK_VARIATION));
        assertFalse(InputTypeUtils.isEmailVariation(url & TYPE_MASK_VARIATION));

        final int number = TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL;
        // Number fields count as neither text nor full text.
        assertFalse(InputTypeUtils.isTextInputType(number));
        assertFalse(InputTypeUtils.isFullTextInputType(number));
        assertFalse(InputTypeUtils.isVisibleOrMaskedPasswordInputType(number));
    }

    @Test
    public void textVariationsDoNotMatchOtherClasses() {
        // The same variation bits mean other things in the number, phone and date classes.
        assertFalse(InputTypeUtils.isUriInputType(TYPE_CLASS_NUMBER | TYPE_TEXT_VARIATION_URI));
        // The same holds for the date and phone classes: only the text class matches these checks.
        assertFalse(InputTypeUtils.isVisiblePasswordInputType(TYPE_CLASS_DATETIME | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        assertFalse(InputTypeUtils.isPasswordInputType(TYPE_CLASS_PHONE | TYPE_TEXT_VARIATION_PASSWORD));
        assertFalse(InputTypeUtils.isShortMessageInputType(TYPE_CLASS_NUMBER | TYPE_TEXT_VARIATION_SHORT_MESSAGE));
    }

    @Test
    public void fullTextExcludesFilterAndPhoneticFields() {
        // A long message counts as full text.
        assertTrue(InputTypeUtils.isFullTextInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_LONG_MESSAGE));
        // Filter and phonetic fields are left out of full text.
        assertFalse(InputTypeUtils.isFullTextInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_FILTER));
        assertFalse(InputTypeUtils.isFullTextInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PHONETIC));
    }

    @Test
    public void imeActionPrefersCustomLabelThenNoEnterFlag() {
        final EditorInfo info = new EditorInfo();
        info.imeOptions = EditorInfo.IME_ACTION_SEARCH;
        // With no flags, the action is the one in imeOptions.
        assertEquals(EditorInfo.IME_ACTION_SEARCH, InputTypeUtils.getImeAction(info));
        info.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        // The no-enter flag turns the action into NONE.
        assertEquals(EditorInfo.IME_ACTION_NONE, InputTypeUtils.getImeAction(info));
        info.actionLabel = "Post";
        // A custom label wins over the flag and gives 256.
        assertEquals(256, InputTypeUtils.getImeAction(info));
        // A null EditorInfo gives NONE.
        assertEquals(EditorInfo.IME_ACTION_NONE, InputTypeUtils.getImeAction(null));
    }
}

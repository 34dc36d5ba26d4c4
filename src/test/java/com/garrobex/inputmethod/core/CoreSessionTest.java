/*
 * Checks that CoreSession and InputModeUtils follow whichever subtype the shadow
 * InputMethodManager reports as current. Each select call reinitialises the session, then sets a
 * subtype built from a locale string and an extra value of comma-separated key=value pairs, whose
 * ExtraLocales entry lists locales separated by '|'.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.inputmethod.compat.SubtypeCompat;
import com.garrobex.inputmethod.core.utils.InputModeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CoreSessionTest {

    private static void select(final String locale, final String extra) {
        final Context context = RuntimeEnvironment.getApplication();
        CoreSession.init(context);
        final InputMethodSubtype subtype = SubtypeCompat.createSubtype(0, 0, locale, "keyboard", extra, false, false, 0);
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setCurrentInputMethodSubtype(subtype);
    }

    @Test
    public void followsTheSelectedSubtypeAndItsExtraLocales() {
        select("en_US", "KeyboardLayoutSet=qwerty,ExtraLocales=fr_FR|de");
        final CoreSession session = CoreSession.getInstance();
        assertEquals(Locale.US, session.getCurrentLocale());
        // fr_FR becomes Locale.FRANCE and the bare de becomes Locale.GERMAN, language only;
        // comparing as lists also checks that their order is kept.
        assertEquals(Arrays.asList(Locale.FRANCE, Locale.GERMAN), Arrays.asList(session.getAdditionalLocales().toArray()));

        // The session taken before this select still reports the new subtype's language, and a
        // subtype without ExtraLocales gives an empty collection.
        select("ar", "KeyboardLayoutSet=arabic");
        assertEquals("ar", session.getCurrentLanguage());
        assertTrue(session.getAdditionalLocales().isEmpty());
    }

    @Test
    public void inputModesFollowTheCurrentLanguage() {
        // InputModeUtils takes no session argument, so these results come from the current subtype
        // alone; the two Chinese subtypes differ only in the locale string's third part.
        select("zh_CN_pinyin", "");
        assertTrue(InputModeUtils.isCandidateMode());
        assertTrue(InputModeUtils.isPhoneticMode());
        select("zh_TW_cangjie", "");
        assertTrue(InputModeUtils.isIdeographicMode());
        assertFalse(InputModeUtils.isPhoneticMode());
        select("ja_JP", "");
        assertTrue(InputModeUtils.isPhoneticMode());
        assertFalse(InputModeUtils.isCandidateMode());
        select("en_US", "");
        assertFalse(InputModeUtils.isIdeographicMode());
    }
}

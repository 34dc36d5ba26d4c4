/*
 * Runs the input method through ImeHost and checks the layouts it shows for text, phone and number
 * fields. It also covers shift and symbol page changes, the emoji palette and its recents, and the
 * custom symbol page. KeyboardBuilder is also checked on its own, for the layout set chosen from a
 * subtype and a preference. A controller singleton field is cleared before each test so
 * preferences from the test before are not reused. Each test creates its own host, which is closed
 * after it.
 */
package com.garrobex.inputmethod.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.KeyCodes;
import com.garrobex.inputmethod.core.utils.EmojiRegistryTest;
import com.garrobex.inputmethod.keyboard.emoji.EmojiPageKeyboardView;
import com.garrobex.inputmethod.keyboard.internal.KeyboardStateMachine;
import com.garrobex.keyboard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The keyboard's layouts and pages as the service shows them, and the builder's choice of layout set. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmojiRegistryTest.EmojiFontPaint.class)
public class KeyboardLayoutsTest {
    /**
     * Key codes sent for the emoji key and for the key that moves to the next symbol page.
     */
    private static final int EMOJI = -11;
    private static final int MORE_SYMBOLS = -8;

    /**
     * Created inside each test, so stop checks it for null.
     */
    private ImeHost host;

    /**
     * Each test has a new Application, while the controller is one per process: it would keep the
     * themed context (and so the preferences) of the test before.
     */
    @Before
    public void newProcess() {
        ReflectionHelpers.setField(KeyboardController.getInstance(), "mThemedContext", null);
    }

    @After
    public void stop() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * The keyboard the host's view shows now, which changes with each shift or page key.
     */
    private Keyboard2 shown() {
        return host.keyboardView().getKeyboard();
    }

    private KeyboardStateMachine state() {
        return host.ime.getKeyboardState();
    }

    /**
     * Joins the labels of the first count keys; subList throws if there are fewer keys than that.
     */
    private static String labels(List<Key> keys, int count) {
        final StringBuilder sb = new StringBuilder();
        for (Key key : keys.subList(0, count)) {
            sb.append(key.getLabel());
        }
        return sb.toString();
    }

    @Test
    public void textFieldGetsQwertyInCapitalsWhenShiftedAndPhoneAndNumberFieldsTheirOwnLayouts() {
        host = new ImeHost(InputType.TYPE_CLASS_TEXT);
        assertEquals("qwertyuiop", labels(shown().topKeys, 10));
        final Key q = shown().getKeyByCode('q');
        final Key w = shown().getKeyByCode('w');
        final Key a = shown().getKeyByCode('a');
        // q and w share a row without overlapping, and a sits in a row below them.
        assertEquals(q.getY(), w.getY());
        assertTrue(w.getX() > q.getX() + q.getWidth() - 1);
        assertTrue(a.getY() >= q.getY() + q.getHeight());
        assertNotNull(shown().getKeyByCode(KeyCodes.SHIFT));

        host.tapIfShown(KeyCodes.SHIFT);
        assertEquals("QWERTYUIOP", labels(shown().topKeys, 10));
        // The shifted layout has no lower-case q key.
        assertNull(shown().getKeyByCode('q'));
        host.tapKeys("ok");
        // Shift applies to one letter only, so "ok" becomes "Ok".
        assertEquals("Ok", host.text());

        // Rebinding the same host to another field type swaps the layout.
        host.bind(InputType.TYPE_CLASS_PHONE);
        assertNull(shown().getKeyByCode('q'));
        assertNotNull(shown().getKeyByCode('#'));
        assertTrue(shown().keyboardId.isPhoneKeyboard());

        host.bind(InputType.TYPE_CLASS_NUMBER);
        assertNull(shown().getKeyByCode('#'));
        // The number layout starts with the digits and "-", and has no "#" key.
        assertEquals("123-", labels(shown().getKeys(), 4));
    }

    @Test
    public void subtypeChangedBySystemGivesItsLayoutInTheSameField() {
        host = new ImeHost(InputType.TYPE_CLASS_TEXT);
        host.tapKeys("a");
        // The text typed before the switch stays, and new keys come from the new layout.
        host.switchSubtype(1);
        assertEquals("azertyuiop", labels(shown().topKeys, 10));
        host.tapKeys("z");
        assertEquals("az", host.text());
    }

    @Test
    public void shiftAndSymbolKeysMovePagesAndASentenceStartShifts() {
        host = new ImeHost();
        // An empty field with sentence capitals starts shifted by itself.
        assertTrue(state().isAutoCapEnabled());
        assertNotNull(shown().getKeyByCode('Q'));
        host.tapKeys("a");
        assertFalse(state().isAutoCapEnabled());
        assertNotNull(shown().getKeyByCode('q'));
        host.tapKeys(". ");
        assertTrue(state().isAutoCapEnabled());
        // A tap of shift drops the automatic shift; two taps lock it.
        host.tapIfShown(KeyCodes.SHIFT);
        host.tapKeys("b");
        host.tapIfShown(KeyCodes.SHIFT);
        host.tapIfShown(KeyCodes.SHIFT);
        assertTrue(state().getShiftState().isShiftLocked());
        // The lock holds over several letters, giving "AB".
        host.tapKeys("ab");

        // The symbol pages cycle, and the way back keeps the lock.
        host.tapIfShown(KeyCodes.SYMBOLS);
        assertTrue(state().isSymbolsActive());
        assertEquals("1234567890", labels(shown().topKeys, 10));
        host.tapIfShown(MORE_SYMBOLS);
        assertEquals("~`", labels(shown().topKeys, 2));
        // The second tap goes past the last page back to the first symbol page, where '7' is.
        host.tapIfShown(MORE_SYMBOLS);
        host.tapIfShown('7');
        host.tapIfShown(KeyCodes.SYMBOLS);
        assertTrue(state().isAlphabetMode());
        host.tapKeys("c");
        // Trace: "a" auto-capitalised to "A", then ". ", "b" unshifted, "AB" locked, "7" from the
        // symbols page, and "C" because the lock came back with the letters.
        assertEquals("A. bAB7C", host.text());

        // Space on a symbol page goes back to the letters.
        host.tapIfShown(KeyCodes.SYMBOLS);
        host.tapIfShown(',');
        host.tapIfShown(' ');
        assertTrue(state().isAlphabetMode());
        // The letters show in lower case afterwards.
        assertNotNull(shown().getKeyByCode('q'));
    }

    /** What the input menu's emoji button sends: a key without a touch position. */
    private void openEmoji() {
        // The -1 coordinates stand for a key press with no touch point.
        host.ime.onPressKey(EMOJI, -1, -1, 0, false);
        host.idle();
    }

    private ViewPager emojiPager() {
        return host.ime.getKeyboardController().getEmojiPalettesView().findViewById(R.id.emoji_keyboard_pager);
    }

    /** The page view the pager holds at this position. */
    private static EmojiPageKeyboardView emojiPage(ViewPager pager, int position) {
        // Child order does not follow page position, so each child's position is read from its
        // layout params.
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View child = pager.getChildAt(i);
            if ((int) ReflectionHelpers.getField(child.getLayoutParams(), "position") == position) {
                return (EmojiPageKeyboardView) child;
            }
        }
        throw new AssertionError("no page at " + position);
    }

    private void touch(View view, Key key) {
        // Taps the key's centre, with a down and an up 50 ms apart, then idles so the key is
        // handled.
        final float x = key.getX() + key.getWidth() / 2f;
        final float y = key.getY() + key.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
    }

    @Test
    public void emojiPagesComeFromTheRegistryAndATypedEmojiLeadsTheRecentsOfTheNextStart() {
        host = new ImeHost();
        openEmoji();
        assertTrue(host.ime.getKeyboardController().isEmojiPalettesShown());
        ViewPager pager = emojiPager();
        // Nothing recent yet: the palette opens on the first page of smileys, the registry's first.
        final EmojiPageKeyboardView smileys = emojiPage(pager, pager.getCurrentItem());
        assertEquals("\uD83D\uDE00\uD83D\uDE02", labels(smileys.getKeyboard().getKeys(), 2));
        // Page 0 is the recents page, empty on a first start.
        assertTrue(emojiPage(pager, 0).getKeyboard().getKeys().isEmpty());
        touch(smileys, smileys.getKeyboard().getKeys().get(1));
        touch(smileys, smileys.getKeyboard().getKeys().get(0));
        // The keys are tapped in reverse, so the text is the second emoji then the first.
        assertEquals("\uD83D\uDE02\uD83D\uDE00", host.text());
        host.close();

        // A new host stands for the next start; the recents carry over to it.
        host = new ImeHost();
        openEmoji();
        pager = emojiPager();
        // The emoji typed last leads the recents.
        assertEquals("\uD83D\uDE00\uD83D\uDE02", labels(emojiPage(pager, 0).getKeyboard().getKeys(), 2));
    }

    @Test
    public void customSymbolsPageShowsTheSavedSymbolsLastOrFirstAsSet() {
        final Context app = RuntimeEnvironment.getApplication();
        // What the symbol page settings save: one symbol a slot, an empty slot keeping its default.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_symbol_customization_vkb", true)
                .putString("pref_vkb_symbol_page_layout", "\u00a7\u0378\u0378\u00b1").commit();
        // Tells the builder the layout settings changed, so the host built next reads the new
        // preference.
        KeyboardBuilderHost.notifyLayoutChanged();
        host = new ImeHost(InputType.TYPE_CLASS_TEXT);
        host.tapIfShown(KeyCodes.SYMBOLS);
        host.tapIfShown(MORE_SYMBOLS);
        host.tapIfShown(MORE_SYMBOLS);
        // The custom page is reached with two more-symbols taps. It shows the saved symbols, and
        // the empty slots keep their defaults.
        assertEquals("\u00a72\u00b14", labels(shown().topKeys, 4));
        // A symbol from the custom page is typed like any other key.
        host.tapIfShown('\u00b1');
        assertEquals("\u00b1", host.text());

        // Custom page first: the symbol key opens it, and the next page is the first standard one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vkb_custom_page_first", true).commit();
        // Rebinding picks up the new preference.
        host.bind(InputType.TYPE_CLASS_TEXT);
        host.tapIfShown(KeyCodes.SYMBOLS);
        assertEquals("\u00a72\u00b14", labels(shown().topKeys, 4));
        host.tapIfShown(MORE_SYMBOLS);
        // With the custom page first, the next page is the first standard symbol page.
        assertEquals("1234", labels(shown().topKeys, 4));
    }

    private static InputMethodSubtype subtype(String locale, String extra) {
        return new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale(locale)
                .setSubtypeMode("keyboard").setSubtypeExtraValue(extra).build();
    }

    private static String topRow(InputMethodSubtype subtype, String preference) {
        // Builds a keyboard without the service; geometry and subtype must be set before build.
        final KeyboardBuilderHost.KeyboardBuilder builder =
                new KeyboardBuilderHost.KeyboardBuilder(RuntimeEnvironment.getApplication(), null);
        builder.setKeyboardGeometry(400, 600);
        builder.setSubtype(subtype);
        builder.setLayoutPreference(preference);
        // Returns the labels of the first six keys of the top row of the built keyboard.
        return labels(builder.build().getKeyboard(0, true).topKeys, 6);
    }

    @Test
    public void layoutSetComesFromTheSubtypeUnlessAKnownPreferenceOverridesIt() {
        // With no preference, the layout set is the one named in the subtype's extra value.
        assertEquals("qwertz", topRow(subtype("de_DE", "KeyboardLayoutSet=qwertz,AsciiCapable"), ""));
        // A preference of "azerty" overrides the subtype's layout set.
        assertEquals("azerty", topRow(subtype("de_DE", "KeyboardLayoutSet=qwertz"), "azerty"));
        // A preference of "dvorak" does not override it, and the subtype's layout set is used.
        assertEquals("qwertz", topRow(subtype("de_DE", "KeyboardLayoutSet=qwertz"), "dvorak"));
        // A subtype that names no layout set gets qwerty.
        assertEquals("qwerty", topRow(subtype("en_US", "AsciiCapable"), null));
        try {
            // A layout set the builder cannot build throws BuildException, which carries its name.
            topRow(subtype("en_US", "KeyboardLayoutSet=dvorak"), null);
            fail();
        } catch (KeyboardBuilderHost.BuildException e) {
            assertEquals("dvorak", e.keyboardName);
        }
    }
}

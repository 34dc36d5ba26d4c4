/*
 * Drives the keyboard service through ImeHost, which starts it as Android would and binds an
 * editor. The tests then send touches, swipes, hardware key events and picks from the suggestion
 * strip, and assert the editor's text or the strip's contents. A new host is created before each
 * test and closed after it. Tests that change static state, such as the forced keypad mode or the
 * keypad layout, restore it in finally, because later tests in the same run would otherwise
 * inherit it.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.inputmethod.core.settings.SettingsActivity;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.inputmethod.keyboard.auxbar.AuxBarView;
import com.garrobex.inputmethod.keyboard.emoji.EmojiPageKeyboardView;
import com.garrobex.inputmethod.substitution.SubstitutionManager;
import com.garrobex.keyboard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The keyboard's jobs, from the service as Android starts it and an editor bound to it. */
@RunWith(RobolectricTestRunner.class)
public class BlackBerryIMETest {
    private ImeHost host;

    @Before
    public void start() {
        host = new ImeHost();
    }

    @After
    public void stop() {
        // Closing the service here means no test sees the previous test's keyboard.
        host.close();
    }

    @Test
    public void touchedKeysTypeWithAutoCapitalisationAndDoubleSpacePeriod() {
        // The double space after "world" becomes ". ", and the next letter is capitalised, as is
        // the first letter of the field.
        host.tapKeys("hello world  it works");
        assertEquals("Hello world. It works", host.text());

        // Removes only the last "s".
        host.tapIfShown(KeyCodes.DELETE);
        assertEquals("Hello world. It work", host.text());
    }

    @Test
    public void shiftCapitalisesOneLetterAndTwoTapsLockCapitals() {
        // A plain text field with no sentence-caps flag, so the capitals below come from shift.
        host.bind(InputType.TYPE_CLASS_TEXT);
        // One tap capitalises "a" only. Two taps lock capitals for "cd", and a further tap
        // releases the lock before "e", giving "AbCDe".
        host.tapIfShown(KeyCodes.SHIFT);
        host.tapKeys("ab");
        host.tapIfShown(KeyCodes.SHIFT);
        host.tapIfShown(KeyCodes.SHIFT);
        host.tapKeys("cd");
        host.tapIfShown(KeyCodes.SHIFT);
        host.tapKeys("e");
        assertEquals("AbCDe", host.text());
    }

    @Test
    public void symbolPagesGiveDigitsAndPunctuation() {
        // type reaches the digits and punctuation through the symbol pages, while tapKeys only
        // touches letter keys.
        host.type("Call 911, now!");
        assertEquals("Call 911, now!", host.text());

        // A sentence ended on the symbols page starts the next one with a capital.
        host.tapKeys(" ok");
        host.type("?");
        host.tapKeys(" fine");
        assertEquals("Call 911, now! Ok? Fine", host.text());
    }

    @Test
    public void stripShowsCandidatesAndAPickCommitsOne() {
        host.tapKeys("hel");
        // The list is the failure message, so a miss shows what the strip offered.
        assertTrue(host.suggestions().toString(), host.suggestions().contains("Hello"));

        host.pick("Hello");
        // Committing a picked word also adds a space after it.
        assertEquals("Hello ", host.text());
    }

    @Test
    public void misspeltWordIsCorrectedOnSpaceAndBackspaceRevertsIt() {
        // On space "teh" becomes "the"; a delete straight after brings back the typed word and
        // keeps the space.
        host.tapKeys("hello teh ");
        assertEquals("Hello the ", host.text());

        host.tapIfShown(KeyCodes.DELETE);
        assertEquals("Hello teh ", host.text());
    }

    @Test
    public void nextWordSuggestionsFollowACommittedWord() {
        host.tapKeys("nice day nice ");
        // Learned from this same text: after the second "nice", only "day" is predicted.
        assertEquals(Arrays.asList("day"), host.suggestions());
    }

    @Test
    public void typedNewWordsAreLearnedAndPredictedAfterTheWordBefore() {
        host.tapKeys("good morning zorblax good ");
        // The new word is typed between two uses of "good", yet the prediction after "good" is
        // "morning", and "zorblax" is offered below from its prefix.
        assertEquals(Arrays.asList("morning"), host.suggestions());

        host.tapKeys("zorb");
        assertTrue(host.suggestions().toString(), host.suggestions().contains("zorblax"));
    }

    @Test
    public void punctuationPickedAfterASpaceTakesItsPlace() {
        host.tapKeys("wait ");
        // The comma replaces the space before it, and a space follows it.
        host.pick(",");
        assertEquals("Wait, ", host.text());

        // After a picked word and the space its commit added, too.
        host.tapKeys("peop");
        host.pick("people");
        // A picked word adds its own space, and the comma takes the place of that space too.
        host.pick(",");
        assertEquals("Wait, people, ", host.text());
    }

    @Test
    public void substitutionIsOfferedWhileTypingAndReplacesTheShortcutOnSpace() {
        SubstitutionManager.getInstance().addSubstitution("on my way", "omw", true);
        host.tapKeys("omw");
        // The typed shortcut comes first and the phrase second, both capitalised at the sentence
        // start.
        assertEquals(Arrays.asList("Omw", "On my way"), host.suggestions().subList(0, 2));

        host.tapKeys(" ");
        assertEquals("On my way ", host.text());
    }

    @Test
    public void swipedPathsCommitTheirWordsCapitalisedAtASentenceStart() throws InterruptedException {
        // Straight strokes of great (g to r) and thanks (t to h) graze keys between the letters.
        for (String word : new String[] {"hello", "world", "quiet", "great", "thanks"}) {
            // Each swiped word is committed with a trailing space; only the first one starts a
            // sentence.
            host.swipe(word);
        }
        assertEquals("Hello world quiet great thanks ", host.text());
    }

    @Test
    public void hardwareKeysTypeWithShiftHeld() {
        // Shift is held only for O, so K after the release stays lower case.
        host.hardwareDown(KeyEvent.KEYCODE_SHIFT_LEFT, 0);
        host.pressHardware(KeyEvent.KEYCODE_O, 0);
        host.hardwareUp(KeyEvent.KEYCODE_SHIFT_LEFT);
        host.pressHardware(KeyEvent.KEYCODE_K, 0);
        assertEquals("Ok", host.text());
    }

    @Test
    public void keypadKeyPressedAgainCyclesThroughItsAlternatesInsideAWord() {
        // The forced mode is static, so the finally block puts it back to 0 for later tests.
        KeyboardDetector.setForcePkbMode(1);
        try {
            host.bind(InputType.TYPE_CLASS_TEXT);
            // f, which has no alternates, ends the cycle of a before e starts its own.
            for (int keyCode : new int[] {KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_F,
                    KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_E}) {
                // The last three presses of e leave é, so the word ends as "café".
                host.pressHardware(keyCode, 0);
            }
            assertEquals("café", host.text());
        } finally {
            KeyboardDetector.setForcePkbMode(0);
        }
    }

    @Test
    public void altWithKeysOfAnAzertyKeypadTypesTheirSymbols() {
        // The device's keypad is AZERTY, as its system property tells on a device.
        ReflectionHelpers.setStaticField(KeyboardDetector.class, "keypadLayout", "azerty");
        try {
            for (int keyCode : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_Z}) {
                // Alt goes down and up around each key, so every key is typed as its alt symbol
                // and the three keys give "#*1".
                host.hardwareDown(KeyEvent.KEYCODE_ALT_LEFT, 0);
                host.pressHardware(keyCode, 0);
                host.hardwareUp(KeyEvent.KEYCODE_ALT_LEFT);
            }
            assertEquals("#*1", host.text());
        } finally {
            ReflectionHelpers.setStaticField(KeyboardDetector.class, "keypadLayout", "qwerty");
        }
    }

    @Test
    public void holdingAHardwareKeyShowsItsAccentsAndTouchingOneReplacesTheLetter() {
        // A press of 1 rather than 0 is the held press that shows the accents bar; the letter is
        // capitalised at the start of the field.
        host.pressHardware(KeyEvent.KEYCODE_E, 1);
        assertEquals("E", host.text());

        final AuxBarView bar = host.find(AuxBarView.class);
        for (Keyboard.Key key : bar.getKeyboard().getKeys()) {
            // Labels are trimmed before comparing, so padding around a label does not hide the
            // key.
            if ("é".equals(key.label.toString().trim())) {
                // Touches the key's centre, for example x 40 and width 20 give 50, in the bar's
                // own coordinates.
                host.touchAt(bar, key.x + key.width / 2f, key.y + key.height / 2f, 0);
            }
        }
        // The touched accent replaces the typed E, and it stays lower case.
        assertEquals("é", host.text());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inputMenuOpensTheEmojiPaletteAndATouchedEmojiIsCommitted() {
        // The word being typed is committed before the emoji, which is committed once.
        host.tapKeys("hi");
        host.tapIfShown(KeyCodes.INPUT_MENU);
        assertTrue(host.ime.getKeyboardController().getUnifiedInputMenu().isShown());

        host.keyboardView().getRootView().findViewById(R.id.uim_button_emoji).performClick();
        // Runs posted work so the palette is on screen before the page is looked up.
        host.idle();
        assertTrue(host.ime.getKeyboardController().isEmojiPalettesShown());
        final EmojiPageKeyboardView page = host.find(EmojiPageKeyboardView.class);
        final Key emoji = page.getKeyboard().getKeys().get(0);
        host.touch(page, emoji, 0);
        // "hi" was capitalised and committed before the emoji, and the emoji's output text appears
        // once.
        assertEquals("Hi" + emoji.getOutputText(), host.text());
    }

    @Test
    public void inputBoardBarOpensTheClipboardHistoryAndATouchedClipIsPasted() {
        final Context app = RuntimeEnvironment.getApplication();
        // commit() writes the value at once, so it is in place before the input menu key is
        // tapped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_uim_enabled", false).commit();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copy", "copied text"));
        host.tapIfShown(KeyCodes.INPUT_MENU);
        // Waits 2000 ms so that delayed work has run before the bar is looked up.
        host.pause(2000);

        final SimplifiedKeyboardView bar = (SimplifiedKeyboardView) host.keyboardView().getRootView()
                .findViewById(R.id.unified_input_menu_bar_view);
        // Touching the key with code -25 must leave the clipboard history list shown.
        host.touch(bar, bar.getKeyboard().getKeyByCode(-25), 0);
        final RecyclerView history = (RecyclerView) host.keyboardView().getRootView().findViewById(R.id.clipboardView);
        assertTrue(history.isShown());
        // Clicking the text of the first row must paste that clip into the field.
        history.getChildAt(0).findViewById(R.id.clipboard_text_container).performClick();
        host.idle();
        assertEquals("copied text", host.text());
    }

    @Test
    public void inputBoardBarOpensTheCursorControlPanel() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_uim_enabled", false).commit();
        host.tapIfShown(KeyCodes.INPUT_MENU);
        host.pause(2000);
        final View root = host.keyboardView().getRootView();
        final SimplifiedKeyboardView bar = (SimplifiedKeyboardView) root.findViewById(R.id.unified_input_menu_bar_view);
        host.touch(bar, bar.getKeyboard().getKeyByCode(KeyCodes.FCC), 0);
        assertTrue(root.findViewById(R.id.left_fcc_caret).isShown());
    }

    @Test
    public void keysBesideTheInputMenuEdgeTypeAndTheFrameIsAsTallAsTheKeyboard() {
        host.bind(InputType.TYPE_CLASS_TEXT);
        // Measures and lays out the view, so the key positions and heights below are real.
        final ViewGroup inputView = host.layOut();
        // q at its centre, the others at three quarters of their width.
        for (char letter : "qwsz".toCharArray()) {
            final Key key = host.keyboardView().getKeyboard().getKeyByCode(letter);
            // q is touched at 2/4 of its width, the others at 3/4; for a key at x 0 and width 100
            // that is 50 or 75.
            final int quarters = letter == 'q' ? 2 : 3;
            final Rect point = new Rect(key.getX() + key.getWidth() * quarters / 4, key.getY() + key.getHeight() / 2, 0, 0);
            // Key positions are relative to the keyboard view, while touchAt is sent to the input
            // view, so the point is shifted into its coordinates.
            inputView.offsetDescendantRectToMyCoords(host.keyboardView(), point);
            host.touchAt(inputView, point.left, point.top, 0);
        }
        assertEquals("qwsz", host.text());
        // The frame is checked against the keyboard view's own height.
        assertEquals(host.keyboardView().getHeight(), inputView.findViewById(R.id.keyboard_frame).getHeight());
    }

    @Test
    public void settingsKeyOpensSettingsAndAChangedSettingChangesTheNextInput() {
        host.tapIfShown(KeyCodes.INPUT_MENU);
        host.keyboardView().getRootView().findViewById(R.id.uim_button_settings).performClick();
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        // With auto_cap false, the field's sentence-caps flag no longer capitalises, so "ok" stays
        // lower case.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("auto_cap", false).commit();
        host.bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        host.tapKeys("ok");
        assertEquals("ok", host.text());
    }
}

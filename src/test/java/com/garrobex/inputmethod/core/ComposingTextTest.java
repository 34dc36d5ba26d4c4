/*
 * Tests ComposingText on its own, feeding it Event and InputEvent2 objects directly, with no
 * keyboard service involved. Every composer is built on the shared engine from the SDK holder,
 * which is disposed after each test. The tests cover composing and deleting letters, restoring a
 * resumed word, tracking the learning state of a word at an offset, and converters selected by
 * name that turn Hangul jamo or Telex keys into composed letters.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

import com.garrobex.inputmethod.event.Event;
import com.garrobex.inputmethod.events.InputEvent2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComposingTextTest {
    /**
     * A new composer for each test, built on whatever engine the holder gives at that point.
     */
    private final ComposingText composer = new ComposingText(NuanceSdkHolder.getSdk());

    @After
    public void disposeEngine() {
        NuanceSdkHolder.disposeSdk();
    }

    private static Event key(final int code) {
        // The same value serves as both the code point and the key code, as for a plain letter
        // key.
        return Event.createSoftwareKeypressEvent(code, code, null, false, 0);
    }

    @Test
    public void eventsComposeTheWordAndDeleteRemovesTheLastLetter() {
        composer.addEvent(key('h'), 1);
        composer.addEvent(key('i'), 0);
        composer.addEvent(key('s'), 0);
        assertEquals("his", composer.getText());
        // Letters were only appended, so the cursor is at the end of the word, not inside it.
        assertFalse(composer.isCursorInsideWord());

        // A delete event removes only the last letter; text remains, so hasText stays true.
        composer.processEvent(Event.createSoftwareKeypressEvent(KeyEvent.KEYCODE_DEL, -5, null, false, 0));
        assertEquals("hi", composer.getText());
        assertTrue(composer.hasText());
    }

    @Test
    public void aResumedWordIsRestoredAsPlainTypedText() {
        composer.setKeys(new int[] {'t', 'h', 'e'}, new int[6]);
        // Marking the keys as resumed makes the composer report a restored word and a dirty state.
        composer.setResumed(true);
        assertTrue(composer.hasRestoredWord());
        assertTrue(composer.isDirty());

        // Restoring sets the plain typed text and clears both the restored and the dirty flags.
        composer.restoreWord("teh");
        assertEquals("teh", composer.getText());
        assertFalse(composer.hasRestoredWord());
        assertFalse(composer.isDirty());
    }

    @Test
    public void learningFollowsTheWordAtItsOffsetUntilCleared() {
        composer.setStartOffset(4);
        assertTrue(composer.isLearningActive());
        // Learning is active, but there are no segments until a word is reported.
        assertNull(composer.getLearningSegments());
        composer.updateLearningWord(4, "helo");
        composer.updateLearningWord(4, "hello");
        // The repeated "hello" is not recorded again, so the segments are "helo" and "hello".
        composer.updateLearningWord(4, "hello");
        // A second word does not move the offset: InputLogic learns the first one before it.
        composer.setStartOffset(11);
        assertEquals(4, composer.getLearningCursor());
        assertEquals(Arrays.asList("helo", "hello"), composer.getLearningSegments());
        assertTrue(composer.hasLearningData());

        // Clearing ends learning and drops the recorded segments.
        composer.clearLearningState();
        assertFalse(composer.isLearningActive());
        assertFalse(composer.hasLearningData());
    }

    private String type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each character goes in as its own key event, and the composer's whole text is
            // returned.
            composer.processKey(InputEvent2.newKeyEvent(keys.charAt(i), 0, 0, false));
        }
        return composer.getText();
    }

    @Test
    public void koreanJamoComposeIntoSyllables() {
        composer.selectConverter("HangulConverter");
        // The first three jamo compose one syllable and the last three compose a second.
        assertEquals("한글", type("ㅎㅏㄴㄱㅡㄹ"));
        // A final consonant moves on to the next syllable when a vowel follows it.
        assertEquals("한그러", type("ㅓ"));
    }

    @Test
    public void backspaceTakesOffTheLastJamoNotTheSyllable() {
        composer.selectConverter("HangulConverter");
        type("ㄷㅏㄹㄱ");
        // A delete key event carries its key code where a touch keeps x, as the key mappers build it.
        composer.processKey(InputEvent2.newKeyEvent(-1, Keyboard.KEYCODE_DELETE, null));
        // Only the final jamo is removed, and the syllable is left with its earlier final
        // consonant.
        assertEquals("달", composer.getText());
    }

    @Test
    public void telexKeysBecomeVietnameseLettersAndTones() {
        composer.selectConverter("VietnameseTelexConverter");
        // In Telex, "ee" gives ê and a following "s" adds the acute tone.
        assertEquals("tiếng", type("tieengs"));
        // Resetting clears the composed word, so the next type starts from nothing.
        composer.reset();
        // "ee" gives ê, and "j" adds the dot-below tone to it.
        assertEquals("Việt", type("Vieetj"));
        composer.reset();
        // A tone key typed twice takes the tone back and stays a letter.
        assertEquals("as", type("ass"));
    }
}

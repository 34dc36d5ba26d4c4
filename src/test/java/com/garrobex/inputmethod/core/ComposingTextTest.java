package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;

import android.inputmethodservice.Keyboard;

import com.garrobex.inputmethod.events.InputEvent2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComposingTextTest {
    private final ComposingText composer = new ComposingText(NuanceSdkHolder.getSdk());

    @After
    public void disposeEngine() {
        NuanceSdkHolder.disposeSdk();
    }

    private String type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            composer.processKey(InputEvent2.newKeyEvent(keys.charAt(i), 0, 0, false));
        }
        return composer.getText();
    }

    @Test
    public void koreanJamoComposeIntoSyllables() {
        composer.selectConverter("HangulConverter");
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
        assertEquals("달", composer.getText());
    }

    @Test
    public void telexKeysBecomeVietnameseLettersAndTones() {
        composer.selectConverter("VietnameseTelexConverter");
        assertEquals("tiếng", type("tieengs"));
        composer.reset();
        assertEquals("Việt", type("Vieetj"));
        composer.reset();
        // A tone key typed twice takes the tone back and stays a letter.
        assertEquals("as", type("ass"));
    }
}

/*
 * Checks CapsModeUtils.getCapsMode on text before the cursor: whether sentence caps apply after a
 * field start, a sentence end or a line break. It also checks how the second LanguageSettings flag
 * changes that.
 */
package com.garrobex.inputmethod.core.utils;

import static android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
import static android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
import static android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
import static org.junit.Assert.assertEquals;

import com.garrobex.inputmethod.core.settings.LanguageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CapsModeUtilsTest {
    private static final int SENTENCES = TYPE_TEXT_FLAG_CAP_SENTENCES;
    /**
     * PLAIN and AFTER_COMMA differ only in the second constructor flag, which the comma and number
     * cases below depend on.
     */
    private static final LanguageSettings PLAIN = new LanguageSettings(Locale.ENGLISH, false, true);
    private static final LanguageSettings AFTER_COMMA = new LanguageSettings(Locale.ENGLISH, true, true);

    private static int caps(final String text, final LanguageSettings settings) {
        // Always asks for sentence caps, so a result of SENTENCES means capitalise and 0 means
        // don't.
        return CapsModeUtils.getCapsMode(text, SENTENCES, settings, false);
    }

    @Test
    public void capitalisesAtFieldStartAndAfterSentenceEnd() {
        // An empty field counts as a sentence start.
        assertEquals(SENTENCES, caps("", PLAIN));
        assertEquals(SENTENCES, caps("Hello world. ", PLAIN));
        // A closing bracket after the question mark still counts as a sentence end.
        assertEquals(SENTENCES, caps("Really?) ", PLAIN));
        assertEquals(0, caps("Hello ", PLAIN));
        assertEquals(0, caps("Hello", PLAIN));
        // Neither an ellipsis nor an abbreviation like "e.g." ends a sentence.
        assertEquals(0, caps("Wait... ", PLAIN));
        assertEquals(0, caps("See e.g. ", PLAIN));
    }

    @Test
    public void commaBeforeLineBreakStopsCapsOnlyWithTheSetting() {
        assertEquals(SENTENCES, caps("Hello,\n", PLAIN));
        assertEquals(0, caps("Hello,\n", AFTER_COMMA));
        // The same setting keeps a number with a period from ending the sentence.
        assertEquals(SENTENCES, caps("page 3. ", PLAIN));
        // With the flag set, "3." is read as a number, not a sentence end.
        assertEquals(0, caps("page 3. ", AFTER_COMMA));
    }

    @Test
    public void modesWithoutSentenceCapsKeepWordsAndCharacters() {
        final int words = TYPE_TEXT_FLAG_CAP_WORDS | TYPE_TEXT_FLAG_CAP_CHARACTERS;
        // Without the sentence flag, the word and character flags asked for come back as they are
        // after a space.
        assertEquals(words, CapsModeUtils.getCapsMode("Hello ", words, PLAIN, false));
        // The character flag is returned even in the middle of a word.
        assertEquals(TYPE_TEXT_FLAG_CAP_CHARACTERS,
                CapsModeUtils.getCapsMode("Hello", TYPE_TEXT_FLAG_CAP_CHARACTERS, PLAIN, false));
    }
}

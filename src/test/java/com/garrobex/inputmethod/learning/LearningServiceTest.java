/*
 * Exercises LearningService's personal dictionary. Words are added with an optional shortcut, a
 * locale where "" applies to all locales, and a fixed-case flag. The tests check that entries
 * survive commit and reopening, and that correct() expands a shortcut in the typed word's case
 * unless the entry is fixed-case. They also check that correct() ignores shortcuts of other
 * locales and expands macros, and that replaceWord drops the old shortcut.
 */
package com.garrobex.inputmethod.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.garrobex.basl.DictionaryWord;
import com.garrobex.inputmethod.core.NuanceSdkHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LearningServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void disposeEngine() {
        NuanceSdkHolder.disposeSdk();
    }

    @Test
    public void personalWordsAndSubstitutionsAreKeptAndShortcutsCorrected() {
        LearningService service = new LearningService(app);
        assertTrue(service.addWord("on my way", "omw", "en_US", false));
        assertTrue(service.addWord("Garrobex", null, "", false));
        service.commit();

        // A second instance reads back what commit stored, which shows the entries persist beyond
        // the first instance.
        LearningService reopened = new LearningService(app);
        // Each list is expected to hold one item, so the first entry from the iterator is the word
        // under test.
        DictionaryWord personal = reopened.getEntry(reopened.getWords("", false).iterator().next());
        assertEquals("Garrobex", reopened.getWord(personal));
        assertEquals("omw", reopened.getShortcut(reopened.getWords("en_US", true).iterator().next()));
        // Caps type follows the typed shortcut: "Omw" with first-letter caps gives "On my way",
        // and "OMW" with all caps gives the whole phrase in capitals.
        assertEquals("On my way", reopened.correct("Omw", LearningService.CapsType.FIRST_LETTER_CAPS, Locale.US));
        assertEquals("ON MY WAY", reopened.correct("OMW", LearningService.CapsType.ALL_CAPS, Locale.US));
        // A word that matches no shortcut comes back unchanged.
        assertEquals("omwx", reopened.correct("omwx", LearningService.CapsType.NO_CAPS, Locale.US));
        // A personal word reaches the engine, which then knows it.
        assertTrue(NuanceSdkHolder.getSdk().isSpellingCorrect("Garrobex"));
    }

    @Test
    public void fixedCaseSubstitutionKeepsItsCaseAndOtherLocalesDoNotApply() {
        LearningService service = new LearningService(app);
        service.addWord("iPhone", "ip", "", true);
        service.addWord("bonjour", "bj", "fr_FR", false);
        // With fixed case set, "Ip" typed with first-letter caps still gives "iPhone", not
        // "IPhone".
        assertEquals("iPhone", service.correct("Ip", LearningService.CapsType.FIRST_LETTER_CAPS, Locale.US));
        // The "bj" shortcut belongs to fr_FR, so under Locale.US it is left as typed.
        assertEquals("bj", service.correct("bj", LearningService.CapsType.NO_CAPS, Locale.US));
    }

    @Test
    public void macrosInAPhraseAreExpanded() {
        LearningService service = new LearningService(app);
        service.addWord("Sent from Android %V%p", "sig", "", true);
        // The expected text shows "%V%p" expanding to the platform's release version string.
        assertEquals("Sent from Android " + Build.VERSION.RELEASE,
                service.correct("sig", LearningService.CapsType.NO_CAPS, Locale.US));
    }

    @Test
    public void replacingASubstitutionDropsTheOldShortcut() {
        LearningService service = new LearningService(app);
        service.addWord("see you", "cu", "", false);
        // Arguments are the old phrase and shortcut, then the new phrase, new shortcut, locale and
        // fixed-case flag.
        assertTrue(service.replaceWord("see you", "cu", "see you later", "cul", "", false));
        assertFalse(service.getShortcuts().containsKey("cu"));
        assertEquals("see you later", service.correct("cul", LearningService.CapsType.NO_CAPS, Locale.US));
    }
}

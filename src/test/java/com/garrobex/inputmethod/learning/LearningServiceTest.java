package com.garrobex.inputmethod.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrobex.basl.DictionaryWord;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.nuanceshim.NuanceSDK;
import com.garrobex.nuanceshim.WordInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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

        LearningService reopened = new LearningService(app);
        DictionaryWord personal = reopened.getEntry(reopened.getWords("", false).iterator().next());
        assertEquals("Garrobex", reopened.getWord(personal));
        assertEquals("omw", reopened.getShortcut(reopened.getWords("en_US", true).iterator().next()));
        assertEquals("On my way", reopened.correct("Omw", LearningService.CapsType.FIRST_LETTER_CAPS, Locale.US));
        assertEquals("ON MY WAY", reopened.correct("OMW", LearningService.CapsType.ALL_CAPS, Locale.US));
        assertEquals("omwx", reopened.correct("omwx", LearningService.CapsType.NO_CAPS, Locale.US));
        // A personal word reaches the engine, which then knows it.
        assertTrue(NuanceSdkHolder.getSdk().isSpellingCorrect("Garrobex"));
    }

    @Test
    public void fixedCaseSubstitutionKeepsItsCaseAndOtherLocalesDoNotApply() {
        LearningService service = new LearningService(app);
        service.addWord("iPhone", "ip", "", true);
        service.addWord("bonjour", "bj", "fr_FR", false);
        assertEquals("iPhone", service.correct("Ip", LearningService.CapsType.FIRST_LETTER_CAPS, Locale.US));
        assertEquals("bj", service.correct("bj", LearningService.CapsType.NO_CAPS, Locale.US));
    }

    @Test
    public void replacingASubstitutionDropsTheOldShortcut() {
        LearningService service = new LearningService(app);
        service.addWord("see you", "cu", "", false);
        assertTrue(service.replaceWord("see you", "cu", "see you later", "cul", "", false));
        assertFalse(service.getShortcuts().containsKey("cu"));
        assertEquals("see you later", service.correct("cul", LearningService.CapsType.NO_CAPS, Locale.US));
    }

    @Test
    public void committedWordIsLearnedSuggestedListedAndDeletable() throws Exception {
        NuanceSDK sdk = NuanceSdkHolder.getSdk();
        sdk.setLanguage(new Locale[]{Locale.US});
        for (char c : "zorbly".toCharArray()) {
            sdk.processKeyBySymbol(c);
        }
        sdk.buildSelectionList();
        WordInfo typed = sdk.getSelectionListWord(0);
        assertFalse(sdk.isSpellingCorrect("zorbly"));
        // As LearningHandler.learnWord does for a committed entry.
        sdk.selectionListSelectWord(typed.selectionListIndex, true, typed.spell);

        sdk.processKeyBySymbol('z');
        sdk.processKeyBySymbol('o');
        sdk.buildSelectionList();
        assertEquals("zorbly", sdk.getSelectionListWord(1).word);

        assertEquals(Collections.singletonList("zorbly"), learnedWords());
        assertTrue(sdk.deleteDLMWord("zorbly"));
        assertEquals(Collections.emptyList(), learnedWords());
    }

    private List<String> learnedWords() throws InterruptedException {
        final AtomicReference<List<String>> words = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        LearningService.getInstance().requestLearnedWords(new LearningService.WordsCallback() {
            @Override
            public void onWordsLoaded(List<String> loaded) {
                words.set(loaded);
                done.countDown();
            }
        }, false);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return words.get();
    }
}

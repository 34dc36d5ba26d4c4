/*
 * Checks how committed words enter the engine's dynamic learning model. Each test loads US English
 * dictionaries, builds suggestions by feeding typed characters into a ComposingText, and passes a
 * suggestion to LocalLearningHandler.learnWord. It then checks the word's validity, its rank among
 * suggestions, the next-word prediction after a context, and its presence in LearningService's
 * learned-word list. It also checks that turning dynamic learning off stops learning. Dictionaries
 * and the engine are released after every test.
 */
package com.garrobex.inputmethod.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.ComposingText;
import com.garrobex.inputmethod.core.DictionaryManager;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.PrevWordsInfo;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.events.InputEvent2;
import com.garrobex.nuanceshim.WordInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LearningHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DictionaryManager manager = new DictionaryManager();
    /**
     * The composer is bound to the shared engine when the test instance is built, and disposeSdk
     * after the test drops that engine.
     */
    private final ComposingText composer = new ComposingText(NuanceSdkHolder.getSdk());

    @After
    public void disposeEngine() {
        manager.releaseDictionaries();
        NuanceSdkHolder.disposeSdk();
    }

    /**
     * Suggestions with no previous text, for a word typed on its own.
     */
    private ArrayList<Candidates.SuggestionEntry> suggest(String typed) {
        return suggest(null, typed);
    }

    /**
     * Resets the composer so each call starts empty, then sends every character as a key event.
     * before is passed as the previous-words context, and the candidate list is returned. The
     * tests treat entry 0 as the typed word itself.
     */
    private ArrayList<Candidates.SuggestionEntry> suggest(String before, String typed) {
        composer.reset();
        for (char c : typed.toCharArray()) {
            composer.processKey(InputEvent2.newKeyEvent(c, 0, 0, false));
        }
        return manager.getSuggestions(composer, new PrevWordsInfo(before, new WordInfo()), null,
                SettingsManager.getInstance().getCurrent(), 0).candidates;
    }

    @Test
    public void committedWordIsLearnedSuggestedListedAndDeletable() throws Exception {
        // Loading runs asynchronously, and awaitLoading blocks for up to five seconds before the
        // dictionaries are queried.
        manager.reloadDictionaries(app, Locale.US, false, false, false, null);
        manager.awaitLoading(5, TimeUnit.SECONDS);
        assertFalse(manager.isValidWord("zorbly", false));

        LocalLearningHandler handler = new LocalLearningHandler(app);
        handler.active = true;
        // "zorbly" is not in the dictionary, so the top suggestion is the typed text itself, and
        // that is what gets learned.
        handler.learnWord(suggest("zorbly").get(0));

        assertTrue(manager.isValidWord("zorbly", false));
        // For the prefix "zor", the learned word comes second, at index 1, behind entry 0.
        assertEquals("zorbly", suggest("zor").get(1).word);
        assertEquals(Collections.singletonList("zorbly"), learnedWords());
        // As the learned-words screen deletes a word.
        assertTrue(NuanceSdkHolder.getSdk().deleteDLMWord("zorbly"));
        assertEquals(Collections.emptyList(), learnedWords());
    }

    @Test
    public void wordsCommittedAfterAWordArePredictedAfterIt() throws Exception {
        manager.reloadDictionaries(app, Locale.US, false, false, false, null);
        manager.awaitLoading(5, TimeUnit.SECONDS);
        LocalLearningHandler handler = new LocalLearningHandler(app);
        // "see" is learned first, and then "zorbly" is committed with text ending in "see " before
        // it, so the pair is recorded.
        handler.learnWord(suggest("see").get(0));
        handler.learnWord(suggest("I will see ", "zorbly").get(0));

        // An empty typed word after "We see " asks for a next-word prediction, which should be the
        // word learned after "see".
        Candidates.SuggestionEntry prediction = suggest("We see ", "").get(0);
        assertEquals("zorbly", prediction.word);
        assertTrue(prediction.isKindOf(8));
    }

    @Test
    public void withDynamicLearningOffACommittedWordIsNotLearned() throws Exception {
        manager.reloadDictionaries(app, Locale.US, false, false, false, null);
        manager.awaitLoading(5, TimeUnit.SECONDS);
        // Learning is switched off on the LearningService singleton before the word is committed.
        LearningService.getInstance().setDynamicLearningEnabled(false);

        new LocalLearningHandler(app).learnWord(suggest("zorbly").get(0));

        assertFalse(manager.isValidWord("zorbly", false));
    }

    /**
     * Requests the learned words asynchronously and waits up to five seconds on the latch. The
     * value set before countDown is visible once await returns.
     */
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

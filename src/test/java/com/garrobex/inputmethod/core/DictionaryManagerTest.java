/*
 * Tests DictionaryManager against its word engine under Robolectric: each test first loads the US
 * English dictionaries and waits for them, and each ends by releasing them and disposing the
 * shared engine. The suggest helper types a word key by key into a ComposingText built on that
 * same engine and returns the suggested words in the order the manager ranks them.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.TextSettings;
import com.garrobex.inputmethod.events.InputEvent2;
import com.garrobex.inputmethod.learning.LearningService;
import com.garrobex.nuanceshim.NuanceSession;
import com.garrobex.nuanceshim.WordInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerTest {
    private final DictionaryManager manager = new DictionaryManager();
    /**
     * Built on the statically held engine, the one disposeEngine disposes after each test.
     */
    private final ComposingText composer = new ComposingText(NuanceSdkHolder.getSdk());

    @Before
    public void loadEnglish() throws InterruptedException {
        // The load may finish after the call returns, so awaitLoading waits at most 5 seconds
        // before any test queries the manager.
        manager.reloadDictionaries(RuntimeEnvironment.getApplication(), Locale.US, false, false, false, null);
        manager.awaitLoading(5, TimeUnit.SECONDS);
    }

    @After
    public void disposeEngine() {
        // The manager lets go of its dictionaries before the engine they use is disposed.
        manager.releaseDictionaries();
        NuanceSdkHolder.disposeSdk();
    }

    private List<String> suggest(String typed) {
        composer.reset();
        for (char c : typed.toCharArray()) {
            // Each char becomes one key event, so "Omw," is four keys including the comma.
            composer.processKey(InputEvent2.newKeyEvent(c, 0, 0, false));
        }
        // No previous word, a blank WordInfo and the current settings; the candidates come back in
        // rank order.
        TextSettings result = manager.getSuggestions(composer, new PrevWordsInfo(null, new WordInfo()), null,
                SettingsManager.getInstance().getCurrent(), 0);
        List<String> words = new ArrayList<>();
        for (Candidates.SuggestionEntry entry : result.candidates) {
            words.add(entry.word);
        }
        return words;
    }

    @Test
    public void prefixGivesRankedCompletionsAndOnlyListedWordsAreValid() {
        assertTrue(manager.isMainDictionaryReady());
        // The typed "hel" heads the list although isValidWord rejects it, so the typed entry comes
        // first whether or not it is a word.
        assertEquals(List.of("hel", "help", "hello"), suggest("hel").subList(0, 3));
        assertFalse(manager.isValidWord("hel", false));
        assertTrue(manager.isValidWord("hello", false));
        assertTrue(manager.isValidWord("Hello", true));
    }

    @Test
    public void misspeltWordIsOfferedItsCorrectionUntilTheUserRestoresIt() {
        // Index 1, because index 0 holds the typed "teh"; once restored, the typo counts as a
        // valid word.
        assertEquals("the", suggest("teh").get(1));
        manager.onWordRestored("teh");
        assertTrue(manager.isValidWord("teh", false));
    }

    @Test
    public void wordEditedInTheFieldIsLearnedInItsLastForm() {
        manager.getMainDictionary().learnText("I will see zorbly", 11, "zorbly", List.of("zorb", "zorbly"));
        assertTrue(manager.isValidWord("zorbly", false));
        assertFalse(manager.isValidWord("zorb", false));
    }

    @Test
    public void punctuationOfTheSettingsRowIsNotSuggested() {
        // Added straight to the engine; it is the one suggestion left once the row's "?" is
        // dropped.
        NuanceSdkHolder.getSdk().addWord("?!");
        // "?" is in the row, so even the typed "?" is left out.
        assertEquals(List.of("?!"), suggest("?"));
    }

    @Test
    public void shortcutIsSubstitutedAfterTheTypedWordKeepingItsPunctuation() {
        LearningService.getInstance().addWord("on my way", "omw", "", false);
        LearningService.getInstance().addWord("for example", "e.g.", "", false);
        NuanceDictionary dictionary = (NuanceDictionary) manager.getMainDictionary();
        TextSettings textSettings = SettingsManager.getInstance().getCurrent().textSettings;

        // suggest only loads the composer here. The typed "Omw," keeps its capital and its comma
        // in "On my way,", which addSubstitution appends after the typed entry, at index 1.
        suggest("Omw,");
        ArrayList<Candidates.SuggestionEntry> entries = new ArrayList<>(List.of(typedEntry()));
        assertTrue(dictionary.addSubstitution(composer, entries, textSettings));
        assertEquals("On my way,", entries.get(1).word);

        // A shortcut ending in punctuation is not cut before it.
        suggest("e.g.");
        entries = new ArrayList<>(List.of(typedEntry()));
        assertTrue(dictionary.addSubstitution(composer, entries, textSettings));
        assertEquals("for example", entries.get(1).word);
    }

    private Candidates.SuggestionEntry typedEntry() {
        // The composer's current text as a typed entry, the kind the manager's own lists start
        // with.
        return new Candidates.SuggestionEntry(composer.getText(), 1, 0, Dictionary.TYPE_TYPED, -1, -1, null);
    }

    @Test
    public void downloadedLanguagePackIsPredictedFrom() throws Exception {
        File german = NuanceSession.getLanguageFile(RuntimeEnvironment.getApplication(), "de");
        // One word and a number per line, tab-separated; after reloading for Locale.GERMANY the
        // manager predicts from this file, hallo (90) before halb (60).
        Files.write(german.toPath(), "hallo\t90\nhalb\t60\n".getBytes(StandardCharsets.UTF_8));
        manager.reloadDictionaries(RuntimeEnvironment.getApplication(), Locale.GERMANY, false, false, false, null);
        manager.awaitLoading(5, TimeUnit.SECONDS);

        assertEquals(List.of("hal", "hallo", "halb"), suggest("hal"));
        // The English "hello" is no longer valid, so the German load replaced the English
        // dictionary rather than adding to it.
        assertFalse(manager.isValidWord("hello", false));
    }

    @Test
    public void releasedManagerHasNoDictionary() {
        // The @After method then releases the manager a second time, which must not fail.
        manager.releaseDictionaries();
        assertFalse(manager.isMainDictionaryReady());
        assertFalse(manager.isValidWord("hello", false));
    }
}

/*
 * Keeps the user's personal words and word substitutions in two in-memory maps, loaded from
 * JSON-lines files under the given folder when the wrapper is built. The readers and editors
 * (getWords, addWord, deleteWord, getShortcuts) work only on the maps and hold the object's lock.
 * Nothing reaches disk until commit writes each map that changed since it was loaded or last
 * saved. expandMacros stands apart: it fills the macro tags in an entry's word from the
 * DynamicMacroType handlers at the moment it is called.
 */
package com.garrobex.basl;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The user's dictionary (AUD): personal words and word substitutions, each for a locale or for all
 * of them, kept under a folder in the LoadConfig files, one JSON record a line.
 */
public final class AudWrapper {
    /**
     * Folder that holds both files; each map supplies its own file name from its LoadConfig entry.
     */
    private final File mRoot;
    private final PersonalWordsMap mPersonalWords =
            new PersonalWordsMap(LoadConfig.PERSONAL_WORDS.getFilename());
    /**
     * Holds only WordSubstitution entries, which is why getShortcuts can cast each value back to
     * that type.
     */
    private final PersonalWordsMap mSubstitutions =
            new PersonalWordsMap(LoadConfig.WORD_SUBSTITUTIONS.getFilename());

    public AudWrapper(File root) {
        mRoot = root;
        // Both files are read during construction, so each new wrapper costs disk reads; a missing
        // file is skipped.
        load(mPersonalWords, false);
        load(mSubstitutions, true);
    }

    /**
     * The words of the user's dictionary for the locale and for all languages, phrases split into
     * their words. The store has no separate set for cvmbFlag.
     */
    static Set<String> getAudWordsAsTokenizedStringSet(Context context, boolean cvmbFlag, Locale locale) {
        // A fresh wrapper rereads both files on each call, so edits made in another wrapper show
        // here only after that wrapper's commit.
        AudWrapper aud = new AudWrapper(context.getFilesDir());
        Set<String> words = new HashSet<>();
        // Both maps feed the set, personal words first and then substitutions; a substitution adds
        // its word, never its shortcut.
        for (boolean substitutions : new boolean[]{false, true}) {
            List<PersonalWord> entries = aud.getWords(BaslConstants.LOCALE_ALL, substitutions);
            entries.addAll(aud.getWords(locale.toString(), substitutions));
            for (PersonalWord entry : entries) {
                // Splits on runs of white space, so "see  you soon" adds "see", "you" and "soon";
                // the set drops duplicates across entries.
                words.addAll(Arrays.asList(entry.getWord().split("\\s+")));
            }
        }
        return words;
    }

    private static String toKey(String locale) {
        // Null and "" both mean all languages, so callers may pass either.
        return TextUtils.isEmpty(locale) ? BaslConstants.LOCALE_ALL : locale;
    }

    /** The entries of one locale ("" or null for all languages). */
    public synchronized List<PersonalWord> getWords(String locale, boolean substitutions) {
        List<PersonalWord> result = new ArrayList<>();
        // Scans the whole map; the locale match is exact, so asking for "en" does not return
        // "en_US" entries.
        for (PersonalWord entry : (substitutions ? mSubstitutions : mPersonalWords).getBackingMap().values()) {
            if (entry.getLocale().equals(toKey(locale))) {
                result.add(entry);
            }
        }
        return result;
    }

    /** A personal word, or with a shortcut a substitution; one with the same word is replaced. */
    public synchronized boolean addWord(String word, String shortcut, String locale, boolean autoCaps) {
        // An empty or null word is refused before either map changes.
        if (TextUtils.isEmpty(word)) {
            return false;
        }
        // The shortcut picks the map: null makes a personal word, and any other value, even "",
        // makes a substitution. The result is whatever the map's put returns.
        return shortcut == null
                ? mPersonalWords.put(new PersonalWord(word, toKey(locale), autoCaps))
                : mSubstitutions.put(new WordSubstitution(word, shortcut, toKey(locale), autoCaps));
    }

    public synchronized boolean deleteWord(String shortcut, String word) {
        // Uses the same null test as addWord to pick the map, then looks the entry up by its word.
        PersonalWordsMap map = shortcut == null ? mPersonalWords : mSubstitutions;
        PersonalWord entry = map.getBackingMap().get(word);
        // False when no entry has that word.
        return entry != null && map.removeIfPresent(entry);
    }

    /** The substitutions by shortcut. */
    public synchronized Map<String, WordSubstitution> getShortcuts() {
        // Two substitutions with the same shortcut collapse into one here; the one met later in
        // the map's iteration wins.
        Map<String, WordSubstitution> shortcuts = new HashMap<>();
        for (PersonalWord entry : mSubstitutions.getBackingMap().values()) {
            WordSubstitution substitution = (WordSubstitution) entry;
            shortcuts.put(substitution.getShortcut(), substitution);
        }
        return shortcuts;
    }

    /**
     * The word of an entry with its macros (%D, %T, %d, %t, %V, %p) expanded. A macro that may
     * have no text (the phone number) then goes; any other stays as it was written.
     */
    public static String expandMacros(Context context, DictionaryWord entry, Locale locale) {
        String word = entry.getWord();
        // An entry the filter rejects comes back unchanged, and no handler is called.
        if (!new DynamicWordSubstitutionFilter().filter(entry)) {
            return word;
        }
        // Tags are tried in the enum's order, and every occurrence of a tag is replaced at once; a
        // handler runs only when its tag appears in the word.
        for (DynamicMacroType type : DynamicMacroType.values()) {
            if (word.contains(type.getTag())) {
                String text = type.getHandler().getDynamicText(context, locale);
                // Example: a handler returns "". If its type can expect empty text, the tag is
                // removed; otherwise the tag stays in the word as written.
                if (!TextUtils.isEmpty(text) || type.getCanExpectNullOrEmpty()) {
                    word = word.replace(type.getTag(), text == null ? "" : text);
                }
            }
        }
        return word;
    }

    /** Writes the files of what changed. */
    public synchronized boolean commit() {
        // The non-short-circuit & still saves the second file when the first save fails; the
        // result is true only if both saves succeed.
        return save(mPersonalWords) & save(mSubstitutions);
    }

    private void load(PersonalWordsMap map, boolean substitutions) {
        File file = new File(mRoot, map.getFilename());
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            // Each non-empty line is one JSON record; blank lines are skipped.
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    map.put(substitutions ? WordSubstitution.fromJson(line)
                            : (PersonalWord) PersonalWord.fromJson(line));
                }
            }
        } catch (IOException | JSONException e) {
            // A read or parse error stops reading at that line; entries read before it stay in the
            // map.
            LogUtil.e("AudWrapper", "Could not read " + file + ": " + e);
        }
        // Clears the dirty flag after loading, so the entries just read do not count as changes
        // for commit.
        map.setDirty(false);
    }

    private boolean save(PersonalWordsMap map) {
        // A map with no changes is not rewritten and counts as a success.
        if (!map.isDirty()) {
            return true;
        }
        File file = new File(mRoot, map.getFilename());
        // Rewrites the whole file from the map, one JSON record and a newline per entry, replacing
        // the earlier content.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (DictionaryWord entry : map.asCollection()) {
                out.write(entry.toJson() + "\n");
            }
        } catch (IOException | JSONException e) {
            LogUtil.e("AudWrapper", "Could not write " + file + ": " + e);
            // On failure the map stays dirty, so a later commit tries the write again.
            return false;
        }
        map.setDirty(false);
        return true;
    }
}

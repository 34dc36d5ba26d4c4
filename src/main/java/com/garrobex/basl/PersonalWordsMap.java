/*
 * Holds personal words in a HashMap keyed only by the word text, so two words that differ only in
 * locale share one entry. Each successful add, replace or remove marks the map dirty through the
 * inherited setDirty.
 */
package com.garrobex.basl;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class PersonalWordsMap extends DictionaryWordObservable {
    private final HashMap<String, PersonalWord> mPersonalWords = new HashMap<>();

    PersonalWordsMap(String filename) {
        this.mFilename = filename;
    }

    /**
     * Returns the live map, so changes made through it are not marked dirty.
     */
    Map<String, PersonalWord> getBackingMap() {
        return mPersonalWords;
    }

    boolean putIfAbsent(PersonalWord personalWord) {
        Preconditions.checkNotNull(personalWord);
        String word = personalWord.getWord();
        if (mPersonalWords.containsKey(word)) {
            return false;
        } else {
            mPersonalWords.put(word, personalWord);
            setDirty(true);
            return true;
        }
    }

    boolean put(PersonalWord personalWord) {
        Preconditions.checkNotNull(personalWord);
        String word = personalWord.getWord();
        // Replaces any existing entry for the same word text, and always returns true.
        mPersonalWords.put(word, personalWord);
        setDirty(true);
        return true;
    }

    boolean removeIfPresent(PersonalWord personalWord) {
        Preconditions.checkNotNull(personalWord);
        String word = personalWord.getWord();
        PersonalWord result = mPersonalWords.remove(word);
        if (result == null) {
            return false;
        } else {
            setDirty(true);
            return true;
        }
    }

    @Override
    void clear() {
        mPersonalWords.clear();
    }

    @Override
    Collection<? extends DictionaryWord> asCollection() {
        return mPersonalWords.values();
    }

}

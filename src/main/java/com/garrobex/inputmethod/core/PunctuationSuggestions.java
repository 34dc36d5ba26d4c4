/*
 * Holds the punctuation row as suggestion entries built from key-spec strings. getWord gives a
 * spec's label, getText the text the spec outputs, and getEntry rebuilds an entry from that output
 * text.
 */
package com.garrobex.inputmethod.core;

import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.inputmethod.keyboard.internal.KeySpecParser;

import java.util.ArrayList;
import java.util.Arrays;

public final class PunctuationSuggestions extends Candidates {


    private PunctuationSuggestions(ArrayList<SuggestionEntry> words) {
        // Passes no extra data and false for the three flags, so the entries given here are the
        // whole list.
        super(words, null, false, false, false, 0);
    }


    public static PunctuationSuggestions fromStrings(String[] words) {
        ArrayList<SuggestionEntry> result = new ArrayList<>();
        for (String word : words) {
            result.add(wordSuggestion(word));
        }
        return new PunctuationSuggestions(result);
    }

    @Override
    public String getText(int index) {
        String s = super.getText(index);
        int code = KeySpecParser.getCode(s);
        // When getCode returns -4, the spec's output text is used; any other code gives a
        // one-code-point string.
        if (code == -4) {
            return KeySpecParser.getOutputText(s);
        } else {
            return StringUtils.newSingleCodePointString(code);
        }
    }

    @Override
    public String getWord(int index) {
        return KeySpecParser.getLabel(super.getText(index));
    }

    @Override
    public SuggestionEntry getEntry(int index) {
        return wordSuggestion(getText(index));
    }

    @Override
    public String toString() {
        return "PunctuationSuggestions: " +
               " words=" + Arrays.toString(entries.toArray());
    }

    private static SuggestionEntry wordSuggestion(String word) {
        // Every entry gets rank Integer.MAX_VALUE, type 5 and the punctuation kind.
        return new SuggestionEntry(word, Integer.MAX_VALUE, 5,
                Dictionary.PUNCTUATION_TYPE, -1, -1, null);
    }

    @Override
    public boolean isPunctuation() {
        return true;
    }
}

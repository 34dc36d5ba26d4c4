/*
 * Wraps the platform's word BreakIterator for one language in a lazy iterator. The iterator yields
 * every non-blank segment between boundaries, so words and punctuation come out and white space
 * does not. toSequence drains such an iterator into a list.
 */
package com.garrobex.basl;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Splits text into the tokens of a language: its words ("don't" stays one word) and its
 * punctuation marks, without the white space between them.
 */
public final class BlackBerryTokenizer {
    private final Locale locale;

    /**
     * @param language the language code, such as "en"
     */
    public BlackBerryTokenizer(final String language) {
        // A null language falls back to the root locale's break rules.
        locale = language == null ? Locale.ROOT : new Locale(language);
    }

    /** @return the tokens of the text, in order, read as the iterator moves on */
    public Iterator<String> split(final String text) {
        // Each call builds its own BreakIterator, so iterators from separate calls never share a
        // position.
        final BreakIterator boundaries = BreakIterator.getWordInstance(locale);
        boundaries.setText(text);
        return new Iterator<String>() {
            private int start = boundaries.first();
            // Must stay declared after start, because field initializers run in order and advance
            // reads start. Fetching one token ahead lets hasNext answer without moving the
            // iterator.
            private String next = advance();

            private String advance() {
                for (int end = boundaries.next(); end != BreakIterator.DONE; end = boundaries.next()) {
                    final String token = text.substring(start, end);
                    start = end;
                    // Example: "Hi, you" has boundaries 0, 2, 3, 4 and 7, giving the segments
                    // "Hi", ",", " " and "you"; the blank " " is skipped.
                    if (!token.trim().isEmpty()) {
                        return token;
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public String next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                final String token = next;
                next = advance();
                return token;
            }
        };
    }

    /** @return all the tokens left in the iterator */
    public static List<String> toSequence(final Iterator<String> tokens) {
        final List<String> sequence = new ArrayList<>();
        while (tokens.hasNext()) {
            sequence.add(tokens.next());
        }
        return sequence;
    }
}

/*
 * Turns a run of Telex keystrokes into Vietnamese text by replaying every key of the composition
 * into a fresh buffer, where each key either appends itself or rewrites an earlier letter. Letters
 * are decomposed (NFD) to test and swap their marks, and each changed letter is recomposed (NFC)
 * into a single char. The engine is then cleared and fed the converted letters one by one as its
 * keys, so it sees the converted word rather than the raw keys.
 */
package com.garrobex.inputmethod.core;

import com.garrobex.nuanceshim.NuanceSDK;

import java.text.Normalizer;

/**
 * Vietnamese Telex input: aa, ee, oo give â, ê, ô; aw, ow, uw give ă, ơ, ư; dd gives đ; s, f, r,
 * x, j put the acute, grave, hook, tilde and dot-below tone on the syllable's vowel and z takes
 * the tone off. Typing the same mark twice takes it back and keeps the letter.
 */
public class VietnameseTelexConverter extends BaseTextConverter {
    /**
     * TONE_KEYS and TONES are parallel, so the key at index i puts the combining mark at index i:
     * 'r' (index 2) gives the hook.
     */
    private static final String TONE_KEYS = "sfrxj";
    private static final String TONES = "\u0301\u0300\u0309\u0303\u0323";
    /**
     * The three letter marks are kept apart from the tones, so toggleMark and toneIndex can tell a
     * modified vowel from a toned one.
     */
    private static final char CIRCUMFLEX = '\u0302';
    private static final char BREVE = '\u0306';
    private static final char HORN = '\u031B';
    private static final String VOWELS = "aeiouy";

    public VietnameseTelexConverter() {
    }

    @Override
    public void reset() {
        super.reset();
        // Recorded so that a backspace takes back the last mark.
        this.enabled = true;
    }

    @Override
    public ConverterType getType() {
        return ConverterType.VIETNAMESE_TELEX;
    }

    /**
     * Each char goes to the engine as one key press, so a converted letter such as ô reaches it as
     * a single symbol.
     */
    @Override
    public void onCommit(CharSequence text, NuanceSDK sdk) {
        for (int i = 0; i < text.length(); i++) {
            sdk.processKeyBySymbol(text.charAt(i));
        }
    }

    /**
     * Converts the whole composed text and gives the engine the converted letters as its keys.
     */
    @Override
    CharSequence transform(CharSequence text, NuanceSDK sdk) {
        final StringBuilder out = new StringBuilder();
        // Replays from scratch on every call, so the output depends only on the full key sequence:
        // "tieengs" gives t, i, ê (from "ee"), n, g, and then s puts the acute on ê, giving
        // "tiếng".
        for (int i = 0; i < text.length(); i++) {
            apply(out, text.charAt(i));
        }
        final String result = Normalizer.normalize(out, Normalizer.Form.NFC);
        // Clearing first drops the keys fed on the previous call, so the engine holds only this
        // result and not this result appended to earlier input.
        sdk.clear();
        onCommit(result, sdk);
        return result;
    }

    /**
     * Tone keys and z are tried first; when setTone declines (no vowel, or the same tone taken
     * back) the key falls through and is typed as a letter or as a letter mark.
     */
    private static void apply(StringBuilder out, char key) {
        final char lower = Character.toLowerCase(key);
        final int last = out.length() - 1;
        // prevBase is the last char's base letter with its marks stripped, or 0 on an empty
        // buffer, so "â" followed by 'a' still matches 'a'.
        final String prev = last >= 0 ? decompose(out.charAt(last)) : "";
        final char prevBase = prev.isEmpty() ? 0 : Character.toLowerCase(prev.charAt(0));
        final int tone = TONE_KEYS.indexOf(lower);
        if ((tone >= 0 || lower == 'z') && setTone(out, tone >= 0 ? TONES.charAt(tone) : 0)) {
            return;
        }
        // A third 'a' after "aa" finds the circumflex on â, removes it and appends the key, so
        // "aaa" gives "aa".
        if ((lower == 'a' || lower == 'e' || lower == 'o') && prevBase == lower) {
            if (!toggleMark(out, last, CIRCUMFLEX)) {
                out.append(key);
            }
        } else if (lower == 'w' && (prevBase == 'a' || prevBase == 'o' || prevBase == 'u')) {
            // 'w' after a, o or u gives ă, ơ or ư; after "uo" it also horns the u, so "uow" gives
            // "ươ". A 'w' after any other letter is simply appended.
            final char mark = prevBase == 'a' ? BREVE : HORN;
            if (!toggleMark(out, last, mark)) {
                out.append(key);
            } else if (prevBase == 'o' && last > 0
                    && Character.toLowerCase(decompose(out.charAt(last - 1)).charAt(0)) == 'u') {
                toggleMark(out, last - 1, HORN);
            }
        } else if (lower == 'd' && prevBase == 'd') {
            // Rewrites the first d in place and keeps its case: "dd" gives đ and "Dd" gives Đ. A
            // third d sees đ, which has no decomposition, so that d is appended.
            out.setCharAt(last, Character.isUpperCase(out.charAt(last)) ? '\u0110' : '\u0111');
        } else {
            out.append(key);
        }
    }

    /**
     * Puts a mark on the letter at index, or takes it off (false) when it is there already, so
     * that the key is typed as a letter.
     */
    private static boolean toggleMark(StringBuilder out, int index, char mark) {
        // Every letter mark is stripped before the new one goes in, so one mark replaces another:
        // "aaw" turns â into ă. Any tone on the letter is kept.
        final String letter = decompose(out.charAt(index));
        final boolean had = letter.indexOf(mark) >= 0;
        final StringBuilder plain = new StringBuilder();
        for (char c : letter.toCharArray()) {
            if (c != CIRCUMFLEX && c != BREVE && c != HORN) {
                plain.append(c);
            }
        }
        if (!had) {
            // The mark goes right after the base char and ahead of any tone, so NFC can compose a
            // with breve and acute into ắ.
            plain.insert(1, mark);
        }
        // Only the first char of the NFC result is stored, so the marked letter must compose into
        // a single char.
        out.setCharAt(index, Normalizer.normalize(plain, Normalizer.Form.NFC).charAt(0));
        return !had;
    }

    /**
     * Sets the tone (0 for none) on the vowel of the last syllable. False when there is no vowel,
     * or when the same tone is there and is taken off, so that the key is typed as a letter.
     */
    private static boolean setTone(StringBuilder out, char tone) {
        // Walks back over trailing consonants to the end of the last vowel run, then over the
        // vowels to its start. A non-letter stops the first walk, so a tone key typed after a
        // space or digit finds no vowel.
        int end = out.length();
        while (end > 0 && !isVowel(out.charAt(end - 1)) && Character.isLetter(out.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > 0 && isVowel(out.charAt(start - 1))) {
            start--;
        }
        // In "qu" and "gi" the u or i belongs to the consonant when another vowel follows, so it
        // is skipped: "quas" puts the tone on a, giving "quá", while "gis" keeps it on i, giving
        // "gí".
        if (start > 0 && end - start > 1) {
            final char before = Character.toLowerCase(out.charAt(start - 1));
            final char first = Character.toLowerCase(out.charAt(start));
            if ((before == 'q' && first == 'u') || (before == 'g' && first == 'i')) {
                start++;
            }
        }
        if (start == end) {
            return false;
        }
        // closed is true when consonants follow the vowel run.
        final int target = toneIndex(out, start, end, end < out.length());
        final String letter = decompose(out.charAt(target));
        // Any existing tone is removed first, so a new tone replaces the old one: "as" followed by
        // "f" turns á into à.
        final String plain = letter.replaceAll("[" + TONES + "]", "");
        // Typing the same tone again takes it off and returns false, so that key is appended as
        // well: "ass" gives "as".
        final boolean same = tone != 0 && letter.indexOf(tone) >= 0;
        // z on a vowel without a tone changes nothing and returns false, so the z is typed as a
        // letter.
        if (tone == 0 && plain.equals(letter)) {
            return false;
        }
        out.setCharAt(target, Normalizer.normalize(same || tone == 0 ? plain : plain + tone,
                Normalizer.Form.NFC).charAt(0));
        return !same;
    }

    /** The vowel that takes the tone in out[start, end). */
    private static int toneIndex(StringBuilder out, int start, int end, boolean closed) {
        // A vowel with a letter mark wins, searched from the right, so in ươ the tone goes on ơ.
        for (int i = end - 1; i >= start; i--) {
            final String letter = decompose(out.charAt(i));
            if (letter.indexOf(CIRCUMFLEX) >= 0 || letter.indexOf(BREVE) >= 0 || letter.indexOf(HORN) >= 0) {
                return i;
            }
        }
        // A single vowel, or a run closed by a consonant, takes the tone on its last vowel:
        // "toans" gives "toán".
        if (end - start == 1 || closed) {
            return end - 1;
        }
        // An open run of three vowels takes the tone on the middle one: "hoais" gives "hoái".
        if (end - start >= 3) {
            return start + 1;
        }
        // An open pair takes the second vowel for oa, oe and uy and the first one otherwise:
        // "hoas" gives "hoá" and "muas" gives "múa".
        final String pair = (decompose(out.charAt(start)).substring(0, 1)
                + decompose(out.charAt(start + 1)).substring(0, 1)).toLowerCase();
        return pair.equals("oa") || pair.equals("oe") || pair.equals("uy") ? start + 1 : start;
    }

    private static boolean isVowel(char c) {
        // The base letter is tested, so ê, ơ, ư and toned vowels count as vowels too, while đ does
        // not.
        return VOWELS.indexOf(Character.toLowerCase(decompose(c).charAt(0))) >= 0;
    }

    /**
     * Returns the base char followed by its combining marks; a char without a decomposition comes
     * back as itself.
     */
    private static String decompose(char c) {
        return Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
    }
}

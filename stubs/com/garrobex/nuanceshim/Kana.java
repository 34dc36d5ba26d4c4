package com.garrobex.nuanceshim;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Japanese part of the engine stand-in (see NuanceSDK): a plain stand-in, as no package
 * serves a Japanese converter. Romaji typed on the letter keys is read as kana (Hepburn and
 * Kunrei spellings, "nn" or a lone n as ん, a doubled consonant as っ), in hiragana and in
 * katakana; there is no conversion to kanji.
 */
final class Kana {

    private static final String VOWELS = "aiueo";
    /** The consonants of the rows of the kana table below, five kana a row, ・ where none is. */
    private static final String[] ROWS = {"", "k", "s", "t", "n", "h", "m", "y", "r", "w", "g", "z", "d", "b",
            "p"};
    private static final String TABLE = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや・ゆ・よ"
            + "らりるれろわ・・・をがぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽ";
    private static final Map<String, String> SYLLABLES = new HashMap<>();

    static {
        for (int r = 0; r < ROWS.length; r++) {
            for (int v = 0; v < VOWELS.length(); v++) {
                char kana = TABLE.charAt(r * 5 + v);
                if (kana != '・') {
                    SYLLABLES.put(ROWS[r] + VOWELS.charAt(v), String.valueOf(kana));
                }
            }
        }
        String[] spellings = {"shi", "し", "chi", "ち", "tsu", "つ", "fu", "ふ", "ji", "じ"};
        for (int i = 0; i < spellings.length; i += 2) {
            SYLLABLES.put(spellings[i], spellings[i + 1]);
        }
        // Consonant + y + a, u, o, and sh, ch, j + a, u, o: the i-kana and a small ya, yu, yo.
        String[][] palatals = {{"ky", "き"}, {"sh", "し"}, {"sy", "し"}, {"ch", "ち"}, {"ty", "ち"},
                {"ny", "に"}, {"hy", "ひ"}, {"my", "み"}, {"ry", "り"}, {"gy", "ぎ"}, {"j", "じ"},
                {"zy", "じ"}, {"by", "び"}, {"py", "ぴ"}};
        for (String[] palatal : palatals) {
            SYLLABLES.put(palatal[0] + "a", palatal[1] + "ゃ");
            SYLLABLES.put(palatal[0] + "u", palatal[1] + "ゅ");
            SYLLABLES.put(palatal[0] + "o", palatal[1] + "ょ");
        }
    }

    private Kana() {
    }

    /** The romaji as hiragana; letters that make no kana yet stay as typed. */
    static String hiragana(String romaji) {
        String letters = romaji.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < letters.length()) {
            char c = letters.charAt(i);
            String next = i + 1 < letters.length() ? letters.substring(i + 1, i + 2) : "";
            if (c == 'n' && !startsSyllable(letters, i + 1)) {
                out.append('ん');
                // "nn" is one ん, unless the second n begins the next kana ("konnichiha").
                i += next.equals("n") && !startsSyllable(letters, i + 2) ? 2 : 1;
                continue;
            }
            if (!next.isEmpty() && c == next.charAt(0) && VOWELS.indexOf(c) < 0) {
                out.append('っ');
                i++;
                continue;
            }
            int length = Math.min(3, letters.length() - i);
            while (length > 0 && !SYLLABLES.containsKey(letters.substring(i, i + length))) {
                length--;
            }
            if (length == 0) {
                out.append(romaji.charAt(i++));
            } else {
                out.append(SYLLABLES.get(letters.substring(i, i + length)));
                i += length;
            }
        }
        return out.toString();
    }

    /** Whether a vowel or y, which join a consonant before them, is at this index. */
    private static boolean startsSyllable(String letters, int index) {
        return index < letters.length() && "aiueoy".indexOf(letters.charAt(index)) >= 0;
    }

    /** The same kana in katakana. */
    static String katakana(String hiragana) {
        StringBuilder out = new StringBuilder(hiragana);
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (c >= 'ぁ' && c <= 'ゖ') {
                out.setCharAt(i, (char) (c + 0x60));
            }
        }
        return out.toString();
    }
}

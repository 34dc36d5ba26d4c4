package com.garrobex.nuanceshim;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The Chinese part of the engine stand-in (see NuanceSDK): pinyin typed on the letter keys to
 * the characters read so. The readings come from the Maven package com.belerweb:pinyin4j 2.5.1
 * (BSD licence); the characters are those of GB2312, in its order, so its 3,755 common characters
 * come before the rarer ones. One syllable at a time: no words of several characters.
 */
final class Pinyin {

    /** Toneless syllables ("ni", ü as "v") to their characters. */
    private static Map<String, List<String>> syllables;

    private Pinyin() {
    }

    /** The characters read as the typed letters, then those whose reading starts with them. */
    static List<String> candidates(String typed) {
        Map<String, List<String>> table = table();
        String letters = typed.toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        if (table.containsKey(letters)) {
            found.addAll(table.get(letters));
        }
        for (Map.Entry<String, List<String>> e : table.entrySet()) {
            if (e.getKey().startsWith(letters) && e.getKey().length() > letters.length()) {
                found.addAll(e.getValue());
            }
        }
        return found;
    }

    private static synchronized Map<String, List<String>> table() {
        if (syllables != null) {
            return syllables;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        Charset gb2312 = Charset.forName("GB2312");
        syllables = new LinkedHashMap<>();
        // GB2312's characters: rows 0xB0-0xF7, cells 0xA1-0xFE.
        for (int row = 0xB0; row <= 0xF7; row++) {
            for (int cell = 0xA1; cell <= 0xFE; cell++) {
                String character = new String(new byte[]{(byte) row, (byte) cell}, gb2312);
                String[] readings;
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(character.charAt(0), format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    throw new IllegalStateException(e);
                }
                Set<String> distinct = new LinkedHashSet<>();
                for (int i = 0; readings != null && i < readings.length; i++) {
                    distinct.add(readings[i]);
                }
                for (String reading : distinct) {
                    List<String> characters = syllables.get(reading);
                    if (characters == null) {
                        characters = new ArrayList<>();
                        syllables.put(reading, characters);
                    }
                    characters.add(character);
                }
            }
        }
        return syllables;
    }
}

/*
 * Builds, once at class load, the set of single-code-point strings assumed to be displayable
 * emoji. It does this by walking fixed inclusive code point ranges.
 */
package com.garrobex.inputmethod.core.utils;

import java.util.Collection;
import java.util.HashSet;

/**
 * The emoji taken as supported where the platform cannot check a glyph: the assigned characters
 * of the first emoji blocks (miscellaneous symbols, pictographs, emoticons).
 */
public final class ImListLoader {

    /**
     * Both ends of each range are inclusive, as the loop's <= shows.
     */
    private static final int[][] BLOCKS = {{0x2600, 0x26FF}, {0x1F300, 0x1F64F}};

    /**
     * Filled by load() during class initialization; later calls read the same set.
     */
    public static final Collection<String> supportedEmoji = load();

    private ImListLoader() {
    }

    private static Collection<String> load() {
        final HashSet<String> emoji = new HashSet<>();
        for (final int[] block : BLOCKS) {
            for (int c = block[0]; c <= block[1]; c++) {
                // Unassigned code points are skipped, so the set depends on the Unicode version of
                // the runtime's character data.
                if (Character.isDefined(c)) {
                    // toChars gives a surrogate pair for code points above 0xFFFF, so entries in
                    // the second range are two-char strings.
                    emoji.add(new String(Character.toChars(c)));
                }
            }
        }
        return emoji;
    }
}

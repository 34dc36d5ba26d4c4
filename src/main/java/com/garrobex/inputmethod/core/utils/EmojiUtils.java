package com.garrobex.inputmethod.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Utility class to handle the Emoji modifiers.
 *
 * <p>
 *   Also, this class provides a standard validation logic that can be used in several places in the input pipeline.
 * </p>
 *
 * @hide
 */

public final class EmojiUtils {

    /**
     * The only Companion instance, since its constructor is private.
     */
    public static final EmojiUtils.Companion Companion = new EmojiUtils.Companion();

    private static final Integer maxEmojiLength;

    private static final Set<String> emojiModifiers;

    static {
        // Longest key of the emoji table, or null if the table is empty.
        Set<String> keys = EmojiRegistry.INSTANCE.getEntries().keySet();
        Collection<Integer> lengths = new ArrayList<>(keys.size());
        for (String key : keys) {
            // Lengths are UTF-16 char counts, not code points.
            lengths.add(key.length());
        }
        Integer max = null;
        for (Integer length : lengths) {
            if (max == null || max < length) {
                max = length;
            }
        }
        maxEmojiLength = max;
        // Insertion order is kept. contains matches whole strings only.
        emojiModifiers = new LinkedHashSet<>(Arrays.asList("◩", "\uFE0F", "🏻", "🏼", "🏽", "🏾", "🏿"));
    }

    /**
     * The live set is returned, not a copy, so callers must not modify it.
     */
    public static final Set getEmojiModifiers() {
        return emojiModifiers;
    }

    public static final boolean isEmoji(final String s) {
        return Companion.isEmoji(s);
    }

    /**
     * Null when the registry has no entries, so callers must check before unboxing.
     */
    public static final Integer getMaxEmojiLength() {
        return maxEmojiLength;
    }

    /**
     * Companion object holding the emoji checks.
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * @param emoji
         *
         * @return <b>true</b> if the {@code String} is an emoji modifier or a known Emoji
         */
        public final boolean isEmoji(final String emoji) {
            // A lone modifier counts as an emoji even without a registry entry.
            if ((EmojiUtils.getEmojiModifiers().contains(emoji))) {
                return true;
            }
            if ((EmojiRegistry.INSTANCE.getEntries().get(emoji)) == null) {
                return false;
            }
            return true;
        }
    }
}

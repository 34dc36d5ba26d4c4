/*
 * Defines the nine emoji categories, each with a display label and a 1-based index, and looks them
 * up by either one. At class load, a label-to-category map is built in declaration order, and the
 * Companion lookups read it. Index 0 is not used here; the category manager takes 0 to mean its
 * recents page.
 */
package com.garrobex.inputmethod.keyboard.emoji;

import java.util.LinkedHashMap;
import java.util.Map;

public enum EmojiCategory {

    SMILEYS_PEOPLE("Smileys and People", 1),

    ANIMALS_NATURE("Animals and Nature", 2),

    FOOD_DRINK("Food and Drink", 3),

    TRAVEL_PLACES("Travel and Places", 4),

    ACTIVITIES("Activities", 5),

    OBJECTS("Objects", 6),

    SYMBOLS("Symbols", 7),

    FLAGS("Flags", 8),

    EMOTICON("Emoticon", 9);

    public static final Companion Companion = new Companion();

    /** Companion.fromLabel for Kotlin callers, which cannot reach it through the field. */
    public static EmojiCategory fromLabel(String label) {
        return Companion.fromLabel(label);
    }
    private static final Map<String, EmojiCategory> categoryMap;

    static {
        EmojiCategory[] enumValues = values();
        Map<String, EmojiCategory> map = new LinkedHashMap<>();
        for (EmojiCategory category : enumValues) {
            // Labels are the keys, so lookups must pass the exact, case-sensitive label, such as
            // "Food and Drink".
            map.put(category.label, category);
        }
        categoryMap = map;
    }

    private final String label;
    private final int index;

    EmojiCategory(String label, int index) {
        this.label = label;
        this.index = index;
    }

    public final String getLabel() {
        return label;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Returns null outside 1 to 9.
     */
    public static final EmojiCategory fromIndex(int category) {
        return Companion.fromIndex(category);
    }

    public static final class Companion {
        private Companion() {}

        public final Map<String, EmojiCategory> getLabelToCategory() {
            return categoryMap;
        }

        public final EmojiCategory fromLabel(String category) {
            return getLabelToCategory().get(category);
        }

        public final EmojiCategory fromIndex(int category) {
            // This goes by declaration order, not the index field, so the two must stay in step.
            // For example, fromIndex(3) returns values()[2], which is FOOD_DRINK, while 0 or 10
            // return null.
            if (category > 0 && category <= EmojiCategory.values().length) {
                return EmojiCategory.values()[category - 1];
            }
            return null;
        }
    }
}

package com.garrobex.inputmethod.core.utils;

import java.util.Locale;

/**
 * Keeps the level of the last updated text range and whether that state is still valid.
 *
 * Call {@code update(...)} to set the state and {@code invalidate()} to mark it as stale.
 *
 */
public class TextLevelState {
    /**
     * Define the different text levels.
     */
    private static final int LEVEL_UNDEFINED = 0;
    private static final int LEVEL_SINGLE_WORD = 1;
    private static final int LEVEL_COMPOUND_WORD = 2;
    private static final int LEVEL_MULTI_WORD = 3;

    private static final int[] LEVELS = {
            LEVEL_UNDEFINED,
            LEVEL_SINGLE_WORD,
            LEVEL_COMPOUND_WORD,
            LEVEL_MULTI_WORD
    };

    private static final int[] NO_INTS = new int[0];

    private String text;
    private int start;
    private int end;

    private int initialStart;
    private boolean valid;

    /** The text of the last update. */
    private String lastText;

    private Locale locale;
    private int[] dictionary;

    private boolean enabled = true;

    private int levelIndex;
    private boolean hasLevel;

    /**
     * Converts the text into the correct level.
     *
     * @param text The text to classify
     * @param dictionaryCodePoints The code points taken into account for the compound level.
     * @return The level of the text.
     */
    private static final int classifyText(final String text, final int[] dictionaryCodePoints) {
        // The checks run in order and the first match wins. Multi-word takes precedence over
        // single-word, and compound is tried only if both fail.
        if (StringUtils.isMultiWord(text)) {
            return LEVEL_MULTI_WORD;
        } else if (StringUtils.isSingleWord(text)) {
            return LEVEL_SINGLE_WORD;
        } else if (StringUtils.isCompoundWord(text, dictionaryCodePoints)) {
            return LEVEL_COMPOUND_WORD;
        }

        return LEVEL_UNDEFINED;
    }

    public TextLevelState() {
        // Running update here leaves every field non-null. The invalidate call then makes the
        // fresh instance report not valid.
        update(-1, -1, "",
                Locale.getDefault(), NO_INTS);
        invalidate();
    }

    /**
     * Update the text level state. Does nothing once the state is disabled.
     *
     * @param start The start of the content being updated.
     * @param end The end of the content being updated.
     * @param content The text at the zone being updated.
     * @param locale The locale of the content.
     * @param dictionaryCodePoints The content of code points to take into account.
     */
    public void update(final int start,
                       final int end,
                       final String content,
                       Locale locale, int[] dictionaryCodePoints) {
        // Once disabled, the previous state, including its validity, is kept unchanged.
        if (!enabled) {
            return;
        }

        initialStart = start;

        text = content;
        this.start = start;
        this.end = end;

        lastText = content;

        final int level = classifyText(text, dictionaryCodePoints);

        this.locale = locale;
        dictionary = dictionaryCodePoints;

        // The undefined level resets the index to 0, so getLevel then returns 0 and hasLevel is
        // false.
        if (level == LEVEL_UNDEFINED) {
            levelIndex = 0;
            hasLevel = false;
        } else {
            // The search runs downward from the top and stops at 0. Since LEVELS[i] equals i,
            // level 2 gives levelIndex 2.
            for (levelIndex = LEVELS.length - 1;
                 levelIndex > 0 && LEVELS[levelIndex] != level;
                 levelIndex--) { }
            hasLevel = true;
        }

        valid = true;
    }

    /**
     * Marks the state as no longer valid.
     */
    public void invalidate() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Disables any further updates.
     */
    public void disable() {
        enabled = false;
    }

    /**
     * Whether the zone being updated matches the current state.
     *
     * @param start The start of the zone
     * @param end The end of the zone
     * @return True if the values passed in match the internal state.
     */
    public boolean matchesPosition(final int start, final int end) {
        return start == this.start && end == this.end;
    }

    /**
     * The level between 0 and 3 inclusive.
     *
     * @return 0 for undefined, 1 for single, 2 for compound, and 3 for multi word.
     */
    public int getLevel() {
        // levelIndex is always within 0..3, because update is the only place it is set.
        return LEVELS[levelIndex];
    }
}

/*
 * Holds the keys of one emoji page, placing each added key into the next grid cell, computed from
 * the key's size and the keyboard width, and stopping at maxKeys. For the recents page,
 * loadRecentKeys rebuilds the keys from a tab-joined preference string, and addKeyFirst moves an
 * emoji to the front and writes the list back. addPendingKey only queues an emoji, and the move
 * happens on a later flushPendingRecentKeys call. Keys are built from EmojiRegistry entries, or as
 * plain text keys when the registry has none.
 */
package com.garrobex.inputmethod.keyboard.emoji;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrobex.inputmethod.core.utils.EmojiRegistry;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.internal.KeyLabelCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One page of emoji keys, laid out row by row in the cells of the template keyboard's key 48.
 * The recents page (category 0) keeps its emoji, newest first, in the preferences.
 */
public class EmojiPageKeyboard extends Keyboard2 {

    static final String PREF_RECENT_KEYS = "pref_emoji_recent_keys";
    /**
     * Joins the saved emoji texts in PREF_RECENT_KEYS and splits them again on load.
     */
    private static final String SEPARATOR = "\t";
    private static final int TEMPLATE_KEY_CODE = 48;

    private final SharedPreferences preferences;
    private final Key templateKey;
    /**
     * Cap on keys per page; addKey ignores keys past it, which is how the oldest recent drops off.
     */
    private final int maxKeys;
    private final int categoryId;
    private final Locale locale;
    /**
     * Placed keys in cell order; getKeys exposes a read-only view of this list.
     */
    private final List<Key> pageKeys = new ArrayList<>();
    private final List<String> pendingRecentKeys = new ArrayList<>();

    public EmojiPageKeyboard(SharedPreferences preferences, Keyboard2 template, int maxKeys,
            int categoryId, Locale locale) {
        super(template);
        this.preferences = preferences;
        this.templateKey = template.getKeyByCode(TEMPLATE_KEY_CODE);
        this.maxKeys = maxKeys;
        this.categoryId = categoryId;
        this.locale = locale;
    }

    @Override
    public List<Key> getKeys() {
        // The view is live, so later addKey or clear calls show through it, but callers cannot
        // modify it.
        return Collections.unmodifiableList(pageKeys);
    }

    /** Add a key in the next free cell; null keys (unused slots of a last page) are skipped. */
    public void addKey(Key key) {
        // The cell index is the current size, so keys fill cells in the order they are added.
        if (key != null && pageKeys.size() < maxKeys) {
            pageKeys.add(place(key, pageKeys.size()));
        }
    }

    /** Fill the recents page from the preferences, newest first. */
    public void loadRecentKeys() {
        // With nothing saved the default yields no entries and the page stays empty.
        String saved = preferences.getString(PREF_RECENT_KEYS, "");
        // Cleared first so that a reload replaces the keys rather than appending to them.
        pageKeys.clear();
        for (String emoji : TextUtils.split(saved, SEPARATOR)) {
            if (!emoji.isEmpty()) {
                addKey(createKey(emoji));
            }
        }
    }

    /** Queue an emoji for the recents while the recents page is on screen. */
    public void addPendingKey(String emoji) {
        pendingRecentKeys.add(emoji);
    }

    /** Move the queued emoji to the front of the recents, the last queued first. */
    public void flushPendingRecentKeys() {
        // Each emoji goes to the front in turn, so queuing a then b gives the order b, a, followed
        // by the older recents.
        for (String emoji : pendingRecentKeys) {
            addKeyFirst(emoji);
        }
        pendingRecentKeys.clear();
    }

    /**
     * Put the emoji first on the recents, dropping its older place and the oldest key past the
     * page size, and save the recents.
     */
    public void addKeyFirst(String emoji) {
        // Works on a copy so that every key can be placed again from cell 0 after the insert.
        List<Key> keys = new ArrayList<>(pageKeys);
        // Iterates backwards so that removing an index does not skip the next element; every
        // earlier key with the same output text is removed.
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (emoji.equals(keys.get(i).getOutputText())) {
                keys.remove(i);
            }
        }
        // The new key is created unplaced; the addKey loop below gives it cell 0 and moves every
        // other key one cell on.
        keys.add(0, createKey(emoji));
        pageKeys.clear();
        // Re-adding through addKey places every key again and drops those past maxKeys, e.g. with
        // maxKeys 3 and recents b, c, d, adding a keeps a, b, c.
        for (Key key : keys) {
            addKey(key);
        }
        // Only the recents page persists; on other categories the change stays in memory.
        if (categoryId == 0) {
            List<String> texts = new ArrayList<>();
            for (Key key : pageKeys) {
                texts.add(key.getOutputText());
            }
            // apply writes asynchronously; the saved order is the page order after truncation.
            preferences.edit().putString(PREF_RECENT_KEYS, TextUtils.join(SEPARATOR, texts)).apply();
        }
    }

    private Key createKey(String emoji) {
        KeyLabelCode labelCode = EmojiRegistry.INSTANCE.getEmojiKey(emoji);
        // With no registry entry the key shows the emoji and types it as text, with code -4 and no
        // variants.
        if (labelCode == null) {
            labelCode = new KeyLabelCode(emoji, 0, -4, emoji);
        }
        return new Key(templateKey, labelCode, EmojiRegistry.INSTANCE.getEmojiKeys(emoji, locale));
    }

    /** The key moved to cell index, counting row by row. */
    private Key place(Key key, int index) {
        // The gaps come from the inherited keyboardMode and keyWidthUnit fields, taken as
        // horizontal and vertical gap respectively.
        int hGap = keyboardMode;
        int vGap = keyWidthUnit;
        int cellWidth = key.getWidth() + hGap;
        int cellHeight = key.getHeight() + vGap;
        // At least one column, so a key wider than the keyboard still gets a cell instead of
        // causing a division by zero.
        int columns = Math.max(1, keyboardWidth / cellWidth);
        // Example: keyboard width 1000, key width 90 and gap 10 give cells of 100 and 10 columns;
        // index 13 is column 3, row 1, so x is 305.
        int x = (index % columns) * cellWidth + hGap / 2;
        int y = (index / columns) * cellHeight + vGap / 2;
        // The position passed adds one more gap, so index 13 in that example lands at x 315; every
        // other property is copied from the key.
        return new Key(key.getLabelCode(), key.getSecondarySpec(), key.getCornerHintStyle(),
                key.getHintLabel(), key.getLabelFlags(), key.getBackgroundType(), key.getWidth(),
                key.getHeight(), x + hGap, y + vGap, hGap, vGap, key.getStyleName(),
                key.getMoreKeys(), key.getPopupTexts(), key.getPopupColumns(),
                key.getLabelAlignment(), key.getPopupFlags(), key.getHints(), key.getMappedCode(),
                key.getPrefix());
    }
}

/*
 * Turns the emoji list of one category into pages of emoji keys. The constructor gets the locale
 * from the host's subtype, the page size from a resource integer, and a template keyboard and
 * template key from the host. buildEmojiPages makes one key per emoji from the template key,
 * taking its label, code and locale hints from EmojiRegistry. It then splits the keys into pages
 * of a fixed size and wraps each page in an EmojiPageKeyboard built on the template keyboard.
 */
package com.garrobex.inputmethod.keyboard;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.inputmethod.core.utils.EmojiRegistry;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.keyboard.emoji.EmojiCategory;
import com.garrobex.inputmethod.keyboard.emoji.EmojiPageKeyboard;
import com.garrobex.inputmethod.keyboard.internal.KeyHint;
import com.garrobex.inputmethod.keyboard.internal.KeyLabelCode;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * EmojiPagesBuilder builds the emoji pages for a requested emoji category.
 * Each page is a {@link EmojiPageKeyboard}.
 */
public final class EmojiPagesBuilder {

    private final int templateLayoutId;

    private Context context;

    private SharedPreferences preferences;

    private KeyboardBuilderHost keyboardLayoutSet;

    /**
     * Emoji strings per category, in the order their keys are laid out across the pages.
     */
    private Map<EmojiCategory, ? extends List<String>> supportedPrimaryKeys;

    private final Locale locale;

    /**
     * Slots per page; used both to split the keys and as the capacity given to each
     * EmojiPageKeyboard.
     */
    private final int maxPageKeyCount;

    // Code of the key in the template keyboard that every emoji key is copied from.
    private final int templateKeyCode;

    private final Keyboard2 templateKeyboard;

    private final Key templateKey;

    public EmojiPagesBuilder(Context context,
                             SharedPreferences pref,
                             KeyboardBuilderHost keyboardLayoutSet,
                             Map<EmojiCategory, ? extends List<String>> supportedPrimaryKeys) {
        this.context = context;
        this.preferences = pref;
        this.keyboardLayoutSet = keyboardLayoutSet;
        this.supportedPrimaryKeys = supportedPrimaryKeys;

        templateKeyCode = 48;
        templateLayoutId = 12;

        locale = InputMethodUtils.getSubtypeLocale(this.keyboardLayoutSet.getParams().mSubtype);
        maxPageKeyCount = context.getResources().getInteger(R.integer.config_emoji_keyboard_max_page_key_count);

        // The template keyboard and key are looked up once here and reused by every
        // buildEmojiPages call.
        Keyboard2 keyboard = this.keyboardLayoutSet.getKeyboard(templateLayoutId);
        templateKeyboard = keyboard;

        Key key = templateKeyboard.getKeyByCode(templateKeyCode);
        templateKey = key;
    }

    public final List<EmojiPageKeyboard> buildEmojiPages(EmojiCategory category) {
        List<Key> keys;

        List<String> list = supportedPrimaryKeys.get(category);
        keys = new ArrayList<>();

        // A category with no entry in the map throws here, before any key is built.
        if (list == null) {
            throw new NullPointerException();
        }

        for (String emoji : list) {
            KeyLabelCode keyLabelCode = EmojiRegistry.INSTANCE.getEmojiKey(emoji);
            KeyHint[] keyHints = EmojiRegistry.INSTANCE.getEmojiKeys(emoji, locale);

            // Each key is built from the shared template key together with this emoji's label-code
            // and hints.
            keys.add(new Key(templateKey, keyLabelCode, keyHints));
        }
        // With 50 emoji and a page size of 20, this gives 3 pages: two full ones and one with 10
        // keys followed by 10 empty slots.
        Key[][] patrition = splitIntoPages(keys, maxPageKeyCount);
        List<EmojiPageKeyboard> emojiPageKeyboards = new ArrayList<>(patrition.length);
        for (Key[] pkeys : patrition) {
            EmojiPageKeyboard pageKeyboard = new EmojiPageKeyboard(preferences, templateKeyboard, maxPageKeyCount,
                    category.getIndex(), locale);

            // Every page array has partitionSize slots, so this check passes for any positive page
            // size, and each slot, empty ones included, is passed to addKey.
            if (pkeys.length != 0) {
                for (Key key : pkeys) {
                    pageKeyboard.addKey(key);
                }
            }

            emojiPageKeyboards.add(pageKeyboard);
        }
        return emojiPageKeyboards;
    }

    private final Key[][] splitIntoPages(List<? extends Key> keys, int partitionSize) {
        ArrayList<Key> keyList = new ArrayList<>(keys);
        Key[][] result;

        // This is ceiling division: 50 keys at size 20 give 49 / 20 + 1 = 3 pages. An empty list
        // gives -1 / 20 + 1 = 1 page, because integer division truncates toward zero. A size of 0
        // throws ArithmeticException.
        result = new Key[(keyList.size() - 1) / partitionSize + 1][];

        // Every page gets partitionSize slots; unused slots of the last page stay null.
        for (int i = 0; i < result.length; i++) {
            result[i] = new Key[partitionSize];
        }

        int size = keyList.size();
        for (int index = 0; index < size; index++) {
            // Key n goes to page n / size at slot n % size; with size 20, key 45 lands on page 2,
            // slot 5.
            result[index / partitionSize][index % partitionSize] = keyList.get(index);
        }
        return result;
    }

    public final Locale getLocale() {
        return locale;
    }
}

/*
 * Holds one laid-out keyboard: its measurements, its key list, lists of top and bottom keys, a map
 * of keys by mapped code, a grid for finding keys near a point, a multi-tap table and a meta-state
 * mask for hardware keys. It is built from KeyboardLayoutParams or copied from another Keyboard2,
 * and a copy shares the key list, grid and code map with its source. Lookups by key code go
 * through a per-instance SparseArray cache that fills on demand and is guarded by synchronizing on
 * itself. replaceKey keeps the list, grid, code map and cache in step. The hardware-key methods
 * branch on the keyboard mode, the hardware keyboard type and the keypad type reported by
 * KeyboardDetector.
 */
package com.garrobex.inputmethod.keyboard;

import android.util.SparseArray;
import android.view.KeyEvent;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.core.utils.IntPairUtils;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.StringUtils;
import com.garrobex.inputmethod.events.KeyProcessor.MetaStateMask;
import com.garrobex.inputmethod.keyboard.internal.KeyHint;
import com.garrobex.inputmethod.keyboard.internal.KeyboardLayoutInfo;
import com.garrobex.inputmethod.keyboard.internal.KeyboardLayoutParams;
import com.garrobex.inputmethod.keyboard.internal.KeyboardTextSet;
import com.garrobex.inputmethod.keyboard.internal.MultiTapTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Loaded keyboard layout data for display in Softkeyboard.
 */
public class Keyboard2 {
    public final KeyboardId keyboardId;

    public final int maxKeyWidth;
    public final int maxKeyHeight;
    public final int horizontalGap;
    public final int verticalGap;

    private final MetaStateMask modifierState;

    public final int keyboardWidth;
    public final int keyboardHeight;
    public final KeyboardTextSet textsSet;
    public final int keyPadding;
    public final int verticalKeyGap;
    public final int keyHeight;
    public final int keyWidthUnit;
    public final int keyboardMode;

    public final int gridWidth;
    public final int layoutHeight;
    public final int layoutWidth;
    /**
     * Built in the constructor from the key list; getNearbyKeys reads from it, and replaceKey
     * invalidates it after changing the list.
     */
    private final KeyGrid keyGrid;

    private final List<Key> keys;
    public final List<Key> topKeys;
    public final List<Key> bottomKeys;
    /**
     * Keyed by each key's mapped code, unlike keyCache, which is keyed by getCode; replaceKey
     * updates the entry under the old key's mapped code.
     */
    private final SparseArray<Key> keysByCode;

    public final KeyboardLayoutInfo layoutInfo;

    private final Locale locale;
    private final boolean allowsLetterInput;
    private final MultiTapTable multiTapTable;

    /**
     * The copy shares the key list, the top and bottom key lists, the code map and the grid with
     * the source by reference, so replaceKey on either keyboard changes the list, map and grid
     * both use. The copy's locale is the default locale, and its key cache starts empty.
     */
    protected Keyboard2(Keyboard2 keyboard) {
        keyboardId = keyboard.keyboardId;

        gridWidth = keyboard.gridWidth;
        layoutHeight = keyboard.layoutHeight;
        layoutWidth = keyboard.layoutWidth;

        maxKeyWidth = keyboard.maxKeyWidth;
        maxKeyHeight = keyboard.maxKeyHeight;
        horizontalGap = keyboard.horizontalGap;
        verticalGap = keyboard.verticalGap;

        keyboardWidth = keyboard.keyboardWidth;
        keyboardHeight = keyboard.keyboardHeight;
        textsSet = keyboard.textsSet;

        keyPadding = keyboard.keyPadding;

        verticalKeyGap = keyboard.verticalKeyGap;
        keyHeight = keyboard.keyHeight;
        keyWidthUnit = keyboard.keyWidthUnit;

        keyboardMode = keyboard.keyboardMode;

        keysByCode = keyboard.keysByCode;

        locale = Locale.getDefault();

        keys = keyboard.keys;
        topKeys = keyboard.topKeys;
        bottomKeys = keyboard.bottomKeys;
        layoutInfo = keyboard.layoutInfo;

        keyGrid = keyboard.keyGrid;

        allowsLetterInput = keyboard.allowsLetterInput;
        multiTapTable = keyboard.multiTapTable;
        modifierState = keyboard.modifierState;
    }

    public Keyboard2(KeyboardLayoutParams keyboardLayoutParams) {

        keyboardId = keyboardLayoutParams.mId;

        gridWidth = keyboardLayoutParams.mGridWidth;
        layoutHeight = keyboardLayoutParams.mLayoutHeight;
        layoutWidth = keyboardLayoutParams.mLayoutWidth;

        maxKeyWidth = keyboardLayoutParams.mMaxKeyWidth;
        maxKeyHeight = keyboardLayoutParams.mMaxKeyHeight;
        horizontalGap = keyboardLayoutParams.mHorizontalGap;
        verticalGap = keyboardLayoutParams.mVerticalGap;

        keyboardWidth = keyboardLayoutParams.mKeyboardWidth;
        keyboardHeight = keyboardLayoutParams.mKeyboardHeight;
        textsSet = keyboardLayoutParams.mTextsSet;

        keyPadding = keyboardLayoutParams.mKeyPadding;

        verticalKeyGap = keyboardLayoutParams.mVerticalKeyGap;
        keyHeight = keyboardLayoutParams.mKeyHeight;
        keyWidthUnit = keyboardLayoutParams.mKeyWidthUnit;

        keyboardMode = keyboardLayoutParams.mKeyboardMode;

        keysByCode = keyboardLayoutParams.mKeysByCode;

        locale = keyboardLayoutParams.mId.mLocale;
        // The key list is a copy, so replaceKey's set leaves the params list alone. topKeys and
        // bottomKeys are read-only views that still reflect later changes to the params lists.
        keys = new ArrayList<Key>(keyboardLayoutParams.mKeys);
        topKeys = Collections.unmodifiableList(keyboardLayoutParams.mTopKeys);
        bottomKeys = Collections.unmodifiableList(keyboardLayoutParams.mBottomKeys);

        layoutInfo = keyboardLayoutParams.mLayoutInfo;

        keyGrid = new KeyGrid(locale.toString(),
                keyboardLayoutParams.mKeyGridCellWidth,
                keyboardLayoutParams.mKeyGridCellHeight,
                layoutWidth,
                layoutHeight,
                verticalGap,
                horizontalGap,
                keys,
                keyboardLayoutParams.mKeyGridConfig);

        multiTapTable = keyboardLayoutParams.mMultiTapTable;

        allowsLetterInput = keyboardLayoutParams.mAllowsLetterInput;
        // This must run after keyboardId is set, since computeMetaState switches on its mode and
        // hardware keyboard type. The same value is passed as both arguments of MetaStateMask.
        int metaState = computeMetaState();

        modifierState = new MetaStateMask(metaState, metaState);
    }

    /**
     * Letter input must be allowed at all. After that, modes 0 and 2 accept any code point and
     * every other mode accepts only letters, so '5' is refused in mode 1 and accepted in mode 2.
     */
    public boolean isAllowedCodePoint(int codePoint) {
        if (!allowsLetterInput) {
            return false;
        }

        if (keyboardId.mMode == 0 || keyboardId.mMode == 2) {
            return true;
        } else {
            return Character.isLetter(codePoint);
        }
    }

    public boolean isRegularKeyboard() {
        // A keyboard counts as regular only when it is none of symbols, number, phone or emoji.
        return !keyboardId.isSymbolsKeyboard() &&
                !keyboardId.isNumberKeyboard() &&
                !keyboardId.isPhoneKeyboard() &&
                !keyboardId.isEmojiKeyboard();
    }

    public KeyGrid getKeyGrid() {
        return keyGrid;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public Key getKeyByLabel(String label) {
        // A null label returns null; otherwise the result is the first key in list order whose
        // label equals it.
        if (label == null) return null;

        for (Key key : getKeys()) {
            if (label.equals(key.getLabel())) {
                return key;
            }
        }
        return null;
    }

    public Key getKeyByCode(int keyCode) {
        // Code -21 returns null at once and is never put in the cache.
        if (keyCode == -21) {
            return null;
        }

        synchronized (keyCache) {
            // A cached entry is returned even when its value is null. A code found missing once is
            // therefore not searched again until replaceKey or isKeyOnKeyboard caches a key under
            // it.
            final int index = keyCache.indexOfKey(keyCode);

            if (index >= 0) {
                return keyCache.valueAt(index);
            }

            for (Key key : getKeys()) {
                // The first key in list order with the code is cached and returned, so of two keys
                // with the same code the later one is never found here.
                if (key.getCode() == keyCode) {
                    keyCache.put(keyCode, key);
                    return key;
                }
            }

            keyCache.put(keyCode, null);

            return null;
        }
    }

    /** The first key in list order laid out in the named key style, or null. */
    public Key getKeyByStyle(String styleName) {
        for (Key key : getKeys()) {
            if (styleName.equals(key.getStyleName())) {
                return key;
            }
        }
        return null;
    }

    /**
     * The code a hardware key types under this keyboard's meta state (alt-locked on number
     * keyboards), or 0 when the meta state changes nothing or the key types nothing with it.
     */
    public int mapKeyEvent(KeyEvent event) {
        int metaState = modifierState.applyMask(event.getMetaState());
        return metaState == event.getMetaState() ? 0 : event.getUnicodeChar(metaState);
    }

    /**
     * The accented and other alternates of a character: the more-keys of the key that types it,
     * in capitals when the text is. Null when no key types it or the key has none.
     */
    public String[] getAlternates(String text) {
        Key key = findKeyByText(text);
        String[] labels = key != null ? key.getMoreKeyLabels() : null;
        // Capitals are used when lowercasing changes the text: for "E" every label is uppercased
        // in the keyboard's locale, while for "e" the labels stay as the key returned them.
        if (labels != null && !text.equals(text.toLowerCase(locale))) {
            for (int i = 0; i < labels.length; i++) {
                labels[i] = labels[i].toUpperCase(locale);
            }
        }
        return labels;
    }

    /** The texts the key that types this text offers in its popup, or null. */
    public String[] getCompletions(String text) {
        Key key = findKeyByText(text);
        return key != null ? key.getPopupTexts() : null;
    }

    private Key findKeyByText(String text) {
        if (text == null) {
            return null;
        }
        for (Key key : getKeys()) {
            String printable = key.getPrintableText();
            // The match ignores case, so "E" finds the key whose printable text is "e"; the first
            // match in list order wins.
            if (printable != null && printable.equalsIgnoreCase(text)) {
                return key;
            }
        }
        return null;
    }

    public Key findKeyByCodePoint(int codePoint) {
        for (final Key key : getKeys()) {
            // Only printable keys with non-empty text are checked, first by their own text and
            // then by each hint's display text. A code point that appears only in a hint still
            // finds its key.
            if (key.isPrintable()) {
                final String label = key.getPrintableText();
                if (label != null && label.length() > 0) {
                    if (StringUtils.containsCodePoint(label, codePoint)) {
                        return key;
                    }

                    final KeyHint[] hints = key.getHints();
                    if (hints != null && hints.length > 0) {
                        for (KeyHint hint : hints) {
                            String displayText = hint.getDisplayText();
                            if (displayText != null && displayText.length() > 0) {
                                if (StringUtils.containsCodePoint(displayText, codePoint)) {
                                    return key;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isKeyOnKeyboard(Key key) {
        synchronized (keyCache) {
            // Both checks compare by reference. indexOfValue finds the key only if this exact
            // object is cached; otherwise the list scan looks for the same object and caches it
            // under its code, replacing any entry for that code.
            if (keyCache.indexOfValue(key) >= 0) {
                return true;
            }

            for (Key testKey : getKeys()) {
                if (testKey == key) {
                    keyCache.put(testKey.getCode(), testKey);
                    return true;
                }
            }
        }

        return false;
    }

    public boolean replaceKey(Key oldKey, Key newKey) {
        // indexOf finds the first element equal to oldKey; if oldKey is not in the list, nothing
        // changes and false is returned.
        int oldKeyIndex = keys.indexOf(oldKey);

        if (oldKeyIndex > -1) {
            keys.set(oldKeyIndex, newKey);

            // The grid was built from the old list, so it is marked invalid right after the swap.
            keyGrid.invalidate();

            // The code-map entry is found by the old key's mapped code, and newKey is stored under
            // that same code even if its own mapped code differs. If there is no such entry, none
            // is added.
            int oldKeyCodeIndex = keysByCode.indexOfKey(oldKey.getMappedCode());
            if (oldKeyCodeIndex > -1) {
                keysByCode.setValueAt(oldKeyCodeIndex, newKey);
            }

            synchronized (keyCache) {
                // The old code is removed before the new one is put, so when both keys share a
                // code the cache ends up holding newKey.
                keyCache.delete(oldKey.getCode());
                keyCache.put(newKey.getCode(), newKey);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Maps a key code to its key, or to null for a code known to be missing. Every read and write
     * synchronizes on this array, and each instance, copies included, has its own.
     */
    private final SparseArray<Key> keyCache = new SparseArray<Key>();

    @Override
    public String toString() {
        return keyboardId.toString();
    }

    public List< Key > getNearbyKeys( int x, int y ) {
        // x and y are clamped to 0..layoutWidth-1 and 0..layoutHeight-1, so a point outside still gets
        // a neighbour list.
        int cx = Math.max( 0, Math.min( x, layoutWidth - 1 ) );
        int cy = Math.max( 0, Math.min( y, layoutHeight - 1 ) );

        // With a layoutWidth of 1080, x = -5 becomes 0 and x = 2000 becomes 1079 before the grid
        // lookup.
        return keyGrid.getNearbyKeys( cx, cy );
    }

    public int[] getKeyCoordinates( int[] keyCodes ) {
        int count = keyCodes.length;
        // Holds two ints per key code, in the same order as keyCodes.
        final int [] coords = IntPairUtils.newIntPairArray( count );
        int x, y;

        for ( int ii = 0; ii < count; ii++ ) {
            Key key = getKeyByCode( keyCodes[ii] );
            if ( key != null ) {
                // The pair is the key's centre: a key at x 100 with width 60 gives 130. A code
                // with no key gives the pair -1, -1.
                x = key.getX() + key.getWidth() / 2;
                y = key.getY() + key.getHeight() / 2;

                IntPairUtils.setPairAt( coords, ii, x, y );
            } else {
                IntPairUtils.setPairAt( coords, ii, -1, -1 );
            }
        }
        return coords;
    }

    public Key getKeyFromCodeMap(int keyCode) {
        return keysByCode.get(keyCode);
    }

    public String[] getMultiTapLetters(String keyTag) {
        // Both multi-tap lookups return null when the layout has no multi-tap table.
        if (multiTapTable != null) {
            return multiTapTable.getMultiTapLetters(keyTag);
        }

        return null;
    }

    public String[] getMultiTapSymbols(String keyTag) {
        if (multiTapTable != null) {
            return multiTapTable.getMultiTapSymbols(keyTag);
        }

        return null;
    }

    public boolean isPopupKeyboard() {
        // Modes of 100 and above mark a popup keyboard; with no keyboardId the answer is false.
        return keyboardId != null && keyboardId.mMode >= 100;
    }

    public String[] getMoreKeyLabels(int keyCode) {
        Key key = getKeyByCode(keyCode);

        // Null is returned both when no key has the code and when that key has no more keys.
        if (key != null && key.hasMoreKeys()) {
            return key.getMoreKeyLabels();
        } else {
            return null;
        }
    }

    @UsedForTesting
    public HashMap< String, String[] > getMultiTapHash() {
        if ( multiTapTable != null ) return multiTapTable.getMultiTapHash();
        else return null;
    }

    public MetaStateMask getModifierState() {
        return modifierState;
    }

    private int computeMetaState() {
        int metaState;

        switch (keyboardId.mMode) {
            case 5:
            case 106:
            case 107:
            case 108:
                metaState = 512;
                break;
            case 6:
            case 7:
            case 8:
            case 105:
                metaState = 1024;
                break;
            default:
                metaState = 0;
        }

        String keypadType = KeyboardDetector.getKeypadType();
        // When the keypad type is known, hardware keyboard types 4 to 8 override the mode-based
        // value with 512, so mode 6 on type 5 ends with 512, not 1024.
        if (!"unknown".equals(keypadType)) {
            switch (keyboardId.mHardwareKeyboardType) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    metaState = 512;
                    break;
                default:
                    break;
            }
        }

        return KeyEvent.normalizeMetaState(metaState);
    }

    public int getEventNumber(KeyEvent event) {
        String keypadType = KeyboardDetector.getKeypadType();
        // This is the opposite test to computeMetaState: the event's number is read only when the
        // keypad type is unknown and the hardware keyboard type is 4 to 8. In every other case the
        // result is 0.
        if ("unknown".equals(keypadType)) {
            switch (keyboardId.mHardwareKeyboardType) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    return event.getNumber();
                default:
                    break;
            }
        }

        return 0;
    }

    public boolean hasNumberRow() {
        // True for hardware keyboard types 4 to 8 whatever the keypad type; these are the same
        // types that computeMetaState and getEventNumber check.
        switch (keyboardId.mHardwareKeyboardType) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
                default:
                    return false;
        }
    }
}

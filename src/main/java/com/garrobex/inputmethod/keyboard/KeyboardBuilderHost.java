/*
 * Turns a subtype, an editor and a size into built keyboards. KeyboardBuilder gathers these into
 * Params, and build calls prepare to pick the layout set and locale. The private constructor then
 * reads the set file into a map from element id to layout. Each getKeyboard call forms a cache
 * key; on a miss, buildKeyboard picks the layout for the element and mode, and parseLayout reads
 * it in two passes, placing keys through createKey. The static cache outlives instances and is
 * emptied only through clearKeyboardCache. setCustomSymbolsStartPage must be called before a
 * custom page is fetched, because the page is part of the key.
 */
package com.garrobex.inputmethod.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.keyboard.internal.KeyHint;
import com.garrobex.inputmethod.keyboard.internal.KeyLabelCode;
import com.garrobex.inputmethod.keyboard.internal.KeySpecParser;
import com.garrobex.inputmethod.keyboard.internal.KeyboardLayoutInfo;
import com.garrobex.inputmethod.keyboard.internal.KeyboardLayoutParams;
import com.garrobex.inputmethod.keyboard.internal.KeyboardTextSet;
import com.garrobex.inputmethod.keyboard.internal.MultiTapTable;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The keyboards of one layout set, for one subtype, editor and size, built on demand from the
 * layout resources and cached across instances until the cache is cleared.
 *
 * A subtype names its layout set in its extra value ({@code KeyboardLayoutSet=qwerty}); the set is
 * {@code res/xml/keyboard_set_<name>.xml}, whose Element entries map element ids to layouts
 * (0 the alphabet, which also serves the shifted loadouts 1-4; 5 and up the symbol pages; 8 the
 * custom symbols page; 12 the emoji template; 39, 40 and 138 the bars), and whose phone and number
 * attributes name the layouts that take the alphabet's place in phone and number fields.
 *
 * A layout ({@code <Keyboard>}) holds Rows of Keys. Sizes are a percentage of the keyboard's width
 * (widths, horizontal gap, row padding) or height (the keyboard's own height, vertical gap), or
 * dp. A Key's spec is read by {@link KeySpecParser}, where {@code !icon/name} names an icon and
 * {@code !text/name} a text of the locale's {@link KeyboardTextSet}. MultiTap entries give the
 * layout's multi-tap table.
 */
public class KeyboardBuilderHost {

    /**
     * The key in the subtype's extra value that names the layout set; its value runs to the next
     * comma or to the end of the string.
     */
    private static final String LAYOUT_SET_KEY = "KeyboardLayoutSet=";
    private static final String ICON_PREFIX = "!icon/";
    private static final String TEXT_PREFIX = "!text/";
    /**
     * Splits the saved custom symbols preference into one entry per slot; an empty entry keeps the
     * layout's own spec for that slot.
     */
    private static final String CUSTOM_SEPARATOR = "\u0378";

    /**
     * Built keyboards of every host, shared across instances and guarded by synchronizing on the
     * map itself; a null value records an element the set lacks, so that element is not looked up
     * again.
     */
    private static final HashMap<String, Keyboard2> sKeyboardCache = new HashMap<>();

    /** What the builder was given; the subtype is read by the emoji pages for their locale. */
    public static class Params {
        public InputMethodSubtype mSubtype;
        /**
         * Set by prepare: the preferred set, else the subtype's set, else qwerty.
         */
        String mLayoutSetName;
        /**
         * Stays English when there is no subtype or its locale string is empty.
         */
        Locale mLocale = Locale.ENGLISH;
        /**
         * One of the KeyboardId modes, from getMode; text when the builder had no editor.
         */
        int mMode;
        boolean mPeriodKeyEnabled = true;
        int mWidth;
        int mHeight;
        int mLayoutVariant;
        String mLayoutPreference;
        /** Kept for the keyboards' users; the layouts themselves do not depend on these. */
        boolean mEnterpriseMode;
        boolean mUnifiedPanelEnabled;
    }

    /** A layout set or layout that cannot be found or read. */
    public static class BuildException extends RuntimeException {
        public final String keyboardName;

        public BuildException(String keyboardName, Throwable cause) {
            super("Cannot build keyboard " + keyboardName, cause);
            this.keyboardName = keyboardName;
        }
    }

    /** Collects the subtype, editor and size, then builds the keyboard set. */
    public static class KeyboardBuilder {
        private final Context context;
        private final Params params = new Params();

        /** @param editorInfo the field being edited; null for the bars, which take text mode */
        public KeyboardBuilder(Context context, EditorInfo editorInfo) {
            this.context = context;
            if (editorInfo != null) {
                params.mMode = getMode(editorInfo.inputType);
                // Only a number field without the decimal flag loses its period key:
                // TYPE_CLASS_NUMBER alone gives false, and adding TYPE_NUMBER_FLAG_DECIMAL, or
                // using any other class, gives true.
                params.mPeriodKeyEnabled =
                        (editorInfo.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_NUMBER
                        || (editorInfo.inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
            }
        }

        public void setKeyboardGeometry(int width, int height) {
            params.mWidth = width;
            params.mHeight = height;
        }

        public void setSubtype(InputMethodSubtype subtype) {
            params.mSubtype = subtype;
        }

        public void setEnterpriseMode(boolean enterpriseMode) {
            params.mEnterpriseMode = enterpriseMode;
        }

        /** The hardware keypad type of the device's layout variant (0 for none). */
        public void setLayoutVariant(int layoutVariant) {
            params.mLayoutVariant = layoutVariant;
        }

        /** A layout set the user chose over the subtype's; empty or null keeps the subtype's. */
        public void setLayoutPreference(String layoutSetName) {
            params.mLayoutPreference = layoutSetName;
        }

        public void setUnifiedPanelEnabled(boolean enabled) {
            params.mUnifiedPanelEnabled = enabled;
        }

        /** Resolve the layout set and locale from the subtype and the layout preference. */
        public void prepare() {
            InputMethodSubtype subtype = params.mSubtype;
            String name = null;
            if (subtype != null) {
                String extra = subtype.getExtraValue();
                // Example: an extra value of KeyboardLayoutSet=azerty,other gives start 0 and ends
                // at the comma, so the name is azerty; with no comma the name runs to the end.
                int start = extra != null ? extra.indexOf(LAYOUT_SET_KEY) : -1;
                if (start >= 0) {
                    int end = extra.indexOf(',', start);
                    name = extra.substring(start + LAYOUT_SET_KEY.length(), end < 0 ? extra.length() : end);
                }
                String localeString = subtype.getLocale();
                if (!TextUtils.isEmpty(localeString)) {
                    // At most three parts: pt_BR gives new Locale("pt", "BR"), and everything
                    // after the second underscore, further underscores included, becomes the
                    // variant.
                    String[] parts = localeString.split("_", 3);
                    params.mLocale = parts.length == 1 ? new Locale(parts[0])
                            : parts.length == 2 ? new Locale(parts[0], parts[1])
                            : new Locale(parts[0], parts[1], parts[2]);
                }
            }
            // The preference wins only when its set resource exists, so an unknown choice falls
            // back to the subtype's set instead of failing the build.
            if (!TextUtils.isEmpty(params.mLayoutPreference)
                    && getSetResource(context, params.mLayoutPreference) != 0) {
                name = params.mLayoutPreference;
            }
            params.mLayoutSetName = name != null ? name : "qwerty";
        }

        /** @throws BuildException when the layout set does not exist */
        public KeyboardBuilderHost build() {
            // build runs prepare itself, so callers need not; a subtype naming a set with no
            // resource reaches the throw below.
            prepare();
            int setId = getSetResource(context, params.mLayoutSetName);
            if (setId == 0) {
                throw new BuildException(params.mLayoutSetName, null);
            }
            return new KeyboardBuilderHost(context, params, setId);
        }

        private static int getMode(int inputType) {
            // The class picks the mode, and the variation refines it for date-time and text; any
            // other class, TYPE_NULL included, is text.
            int variation = inputType & InputType.TYPE_MASK_VARIATION;
            switch (inputType & InputType.TYPE_MASK_CLASS) {
                case InputType.TYPE_CLASS_PHONE:
                    return KeyboardId.MODE_PHONE;
                case InputType.TYPE_CLASS_NUMBER:
                    return KeyboardId.MODE_NUMBER;
                case InputType.TYPE_CLASS_DATETIME:
                    return variation == InputType.TYPE_DATETIME_VARIATION_DATE ? KeyboardId.MODE_DATE
                            : variation == InputType.TYPE_DATETIME_VARIATION_TIME ? KeyboardId.MODE_TIME
                            : KeyboardId.MODE_DATETIME;
                case InputType.TYPE_CLASS_TEXT:
                    if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
                        return KeyboardId.MODE_URL;
                    } else if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                        return KeyboardId.MODE_EMAIL;
                    } else if (variation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE) {
                        return KeyboardId.MODE_IM;
                    }
                    return KeyboardId.MODE_TEXT;
                default:
                    return KeyboardId.MODE_TEXT;
            }
        }
    }

    private static int getSetResource(Context context, String name) {
        // Returns 0 when the app's package has no xml resource keyboard_set_<name>; callers treat
        // 0 as absent.
        return context.getResources().getIdentifier("keyboard_set_" + name, "xml", context.getPackageName());
    }

    public static void clearKeyboardCache() {
        synchronized (sKeyboardCache) {
            sKeyboardCache.clear();
        }
    }

    /** A custom symbols page was saved: its keyboards must be built again. */
    public static void notifyLayoutChanged() {
        clearKeyboardCache();
    }

    /** The system locale changed: the layouts' texts must be read again. */
    public static void onLocaleChanged() {
        clearKeyboardCache();
    }

    private final Context context;
    private final Params params;
    private final int setId;
    private final HashMap<Integer, Integer> elements = new HashMap<>();
    private int phoneLayout;
    private int numberLayout;
    private int customSymbolsStartPage;
    private KeyboardTextSet textSet;

    private KeyboardBuilderHost(Context context, Params params, int setId) {
        this.context = context;
        this.params = params;
        this.setId = setId;
        // Reads the whole set file once. An Element without an id is stored under -1, one without
        // a layout as 0, which buildKeyboard treats as missing, and a repeated id keeps the last
        // layout.
        XmlResourceParser parser = context.getResources().getXml(setId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("KeyboardLayoutSet".equals(parser.getName())) {
                    phoneLayout = parser.getAttributeResourceValue(null, "phone", 0);
                    numberLayout = parser.getAttributeResourceValue(null, "number", 0);
                } else if ("Element".equals(parser.getName())) {
                    elements.put(parser.getAttributeIntValue(null, "id", -1),
                            parser.getAttributeResourceValue(null, "layout", 0));
                }
            }
        } catch (Exception e) {
            // Any read failure becomes a BuildException named after the set; the finally block
            // closes the parser either way.
            throw new BuildException(params.mLayoutSetName, e);
        } finally {
            parser.close();
        }
    }

    public Params getParams() {
        return params;
    }

    /** The resource id of the layout set; it tells two sets apart. */
    public int getKeyboardSetId() {
        return setId;
    }

    /** True when the set has an alphabet keyboard (the bars' sets have none). */
    public boolean hasDefaultKeyboard() {
        return elements.containsKey(0);
    }

    /** The page of custom symbols that the custom symbols keyboard shows next. */
    public void setCustomSymbolsStartPage(int page) {
        // The page is part of the cache key, so each page's keyboard is built and cached apart.
        customSymbolsStartPage = page;
    }

    public Keyboard2 getKeyboard(int elementId) {
        return getKeyboard(elementId, true);
    }

    public Keyboard2 getMainKeyboard(int elementId) {
        // Same as getKeyboard(elementId): the alt variant.
        return getKeyboard(elementId, true);
    }

    /**
     * The on-screen keyboard of the element, or null when the set has no such element. The alt
     * variant (taken outside caps mode) is cached apart; these layouts define both alike.
     */
    public Keyboard2 getKeyboard(int elementId, boolean alt) {
        return getKeyboard(elementId, params.mMode, "alt=" + alt, false);
    }

    /**
     * The popup keyboard of the element shown over a hardware keyboard, in capitals when caps lock
     * is on. Its mode is the editor's mode plus {@link KeyboardId#MODE_POPUP}.
     */
    public Keyboard2 getPkbKeyboard(int elementId, boolean capsLock) {
        return getKeyboard(elementId, params.mMode + KeyboardId.MODE_POPUP, "pkb", capsLock);
    }

    private Keyboard2 getKeyboard(int elementId, int mode, String variant, boolean capitals) {
        // Every input that changes a built layout is in the key: set, locale, mode, period key,
        // layout variant, size, element, variant, capitals and custom page. Enterprise mode and
        // the unified panel are left out, as the layouts ignore them.
        String cacheKey = setId + "/" + params.mLocale + "/" + mode + "/" + params.mPeriodKeyEnabled
                + "/" + params.mLayoutVariant + "/" + params.mWidth + "x" + params.mHeight + "/"
                + elementId + "/" + variant + "/" + capitals + "/" + customSymbolsStartPage;
        synchronized (sKeyboardCache) {
            Keyboard2 keyboard = sKeyboardCache.get(cacheKey);
            // containsKey tells a cached null (no such element) from a missing entry, so an absent
            // element is looked up only once per key until the cache is cleared. Building under
            // the lock keeps two threads from building the same keyboard.
            if (keyboard == null && !sKeyboardCache.containsKey(cacheKey)) {
                keyboard = buildKeyboard(elementId, mode, capitals);
                sKeyboardCache.put(cacheKey, keyboard);
            }
            return keyboard;
        }
    }

    private Keyboard2 buildKeyboard(int elementId, int mode, boolean capitals) {
        // Strips the popup offset: 105, a number field's popup, gives 5.
        int editorMode = mode % KeyboardId.MODE_POPUP;
        // Loadouts 0-4 all use element 0's layout; they differ only in shift state.
        boolean alphabet = elementId >= 0 && elementId <= 4;
        Integer layout = elements.get(alphabet ? 0 : elementId);
        // In a phone field the set's phone layout replaces the alphabet, and in number, date, time
        // or date-time fields (modes 5-8) the number layout does. Symbol pages and other elements
        // are never replaced.
        if (alphabet && editorMode == KeyboardId.MODE_PHONE && phoneLayout != 0) {
            layout = phoneLayout;
        } else if (alphabet && editorMode >= KeyboardId.MODE_NUMBER && numberLayout != 0) {
            layout = numberLayout;
        }
        // Null when the set has no such element or its Element gave no layout.
        if (layout == null || layout == 0) {
            return null;
        }
        // One text set per host, read on the first build and shared by all of its keyboards.
        if (textSet == null) {
            textSet = new KeyboardTextSet(context, params.mLocale);
        }
        KeyboardLayoutParams p = new KeyboardLayoutParams();
        p.mId = new KeyboardId(elementId, mode, params.mLocale, params.mLayoutVariant,
                params.mPeriodKeyEnabled);
        p.mTextsSet = textSet;
        p.mLayoutInfo = new KeyboardLayoutInfo(params.mLayoutSetName,
                elementId == KeyboardId.ELEMENT_CUSTOM_SYMBOLS ? layout + customSymbolsStartPage : layout);
        boolean shifted = capitals || elementId >= 1 && elementId <= 4;
        // Letters are typed only on the alphabet in modes 0-3; a phone or number layout standing
        // in for the alphabet gets no letter input.
        p.mAllowsLetterInput = alphabet && editorMode != KeyboardId.MODE_PHONE
                && editorMode < KeyboardId.MODE_NUMBER;
        try {
            // The last argument is true for popup modes (100 and up); it selects the pkb
            // preference for custom symbols.
            parseLayout(layout, p, shifted, mode >= KeyboardId.MODE_POPUP);
        } catch (Exception e) {
            // Wraps parse failures, such as a malformed number or a Key before any Row, with the
            // layout's resource entry name.
            throw new BuildException(context.getResources().getResourceEntryName(layout), e);
        }
        return new Keyboard2(p);
    }

    /**
     * Runs in two passes: the first reads the file into per-row attribute arrays and the Keyboard
     * tag's sizes, and the second places keys row by row, because the row height depends on the
     * row count.
     */
    private void parseLayout(int layout, KeyboardLayoutParams p, boolean shifted, boolean pkb)
            throws Exception {
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        int width = params.mWidth;
        List<List<String[]>> rows = new ArrayList<>();
        List<Integer> rowPadding = new ArrayList<>();
        int height = params.mHeight;
        int hGap = 0;
        int vGap = 0;
        // Keys without a width take a tenth of the keyboard, unless the Keyboard tag sets
        // keyWidth.
        int defaultKeyWidth = width / 10;

        XmlResourceParser parser = res.getXml(layout);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "Keyboard":
                        // Height is read first because verticalGap and topPadding are percentages
                        // of it, not of the given height: a height of 50% of 800 is 400, and a
                        // verticalGap of 5% of that is 20.
                        height = size(parser.getAttributeValue(null, "height"), params.mHeight, density, params.mHeight);
                        hGap = size(parser.getAttributeValue(null, "horizontalGap"), width, density, 0);
                        vGap = size(parser.getAttributeValue(null, "verticalGap"), height, density, 0);
                        defaultKeyWidth = size(parser.getAttributeValue(null, "keyWidth"), width, density, defaultKeyWidth);
                        p.mKeyPadding = size(parser.getAttributeValue(null, "topPadding"), height, density, 0);
                        break;
                    case "Row":
                        rows.add(new ArrayList<String[]>());
                        rowPadding.add(size(parser.getAttributeValue(null, "leftPadding"), width, density, 0));
                        break;
                    case "Key":
                        // A Key joins the last Row opened. Indexes 0-7 hold spec, width, moreKeys,
                        // hint, style, backgroundType, scanCode and custom, and the later code
                        // reads them by these positions.
                        rows.get(rows.size() - 1).add(new String[] {
                                parser.getAttributeValue(null, "spec"),
                                parser.getAttributeValue(null, "width"),
                                parser.getAttributeValue(null, "moreKeys"),
                                parser.getAttributeValue(null, "hint"),
                                parser.getAttributeValue(null, "style"),
                                parser.getAttributeValue(null, "backgroundType"),
                                parser.getAttributeValue(null, "scanCode"),
                                parser.getAttributeValue(null, "custom") });
                        break;
                    case "MultiTap":
                        // The table exists only when the layout has MultiTap entries; otherwise it
                        // stays null.
                        if (p.mMultiTapTable == null) {
                            p.mMultiTapTable = new MultiTapTable();
                        }
                        p.mMultiTapTable.put(parser.getAttributeValue(null, "tag"),
                                split(parser.getAttributeValue(null, "letters")),
                                split(parser.getAttributeValue(null, "symbols")));
                        break;
                    default:
                        break;
                }
            }
        } finally {
            parser.close();
        }

        String[] customSymbols = null;
        int customSlots = 0;
        // Counts custom keys across the whole layout; that count is the size of one page in the
        // saved list.
        for (List<String[]> row : rows) {
            for (String[] key : row) {
                customSlots += key[7] != null ? 1 : 0;
            }
        }
        if (customSlots > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Popup keyboards and on-screen keyboards read separate saved symbol lists.
            String saved = prefs.getString(pkb ? "pref_pkb_symbol_page_layout" : "pref_vkb_symbol_page_layout", null);
            customSymbols = saved != null ? saved.split(CUSTOM_SEPARATOR) : null;
        }

        // Rows share the height evenly and the remainder is dropped: 4 rows in 802 px are 200 px
        // each. With no rows, the full height is used instead of dividing by zero.
        int rowHeight = rows.isEmpty() ? height : height / rows.size();
        int minKeyWidth = width;
        int y = p.mKeyPadding;
        for (int r = 0; r < rows.size(); r++) {
            int x = rowPadding.get(r);
            for (String[] attrs : rows.get(r)) {
                int keyWidth = size(attrs[1], width, density, defaultKeyWidth);
                String spec = attrs[0];
                if (attrs[7] != null && customSymbols != null) {
                    // Slots are numbered page by page: with 20 custom keys, page 2 and custom=3,
                    // the slot is 43. An out-of-range or empty entry keeps the layout's spec.
                    int slot = Integer.parseInt(attrs[7]) + customSymbolsStartPage * customSlots;
                    if (slot < customSymbols.length && !customSymbols[slot].isEmpty()) {
                        // Backslashes are escaped before bars; the other order would double the
                        // backslashes just added in front of the bars.
                        spec = customSymbols[slot].replace("\\", "\\\\").replace("|", "\\|");
                    }
                }
                // A Key with no spec and no saved symbol still takes up its width, leaving a gap
                // in the row.
                if (spec != null) {
                    Key key = createKey(spec, attrs, shifted, x, y, keyWidth, rowHeight, hGap, vGap, p.mId.mLocale);
                    p.mKeys.add(key);
                    // In a one-row layout, every key goes into both the top and the bottom lists.
                    if (r == 0) {
                        p.mTopKeys.add(key);
                    }
                    if (r == rows.size() - 1) {
                        p.mBottomKeys.add(key);
                    }
                    if (key.isMapped()) {
                        // A later key with the same mapped code replaces the earlier one in the
                        // map.
                        p.mKeysByCode.put(key.getMappedCode(), key);
                    }
                    p.mMaxKeyWidth = Math.max(p.mMaxKeyWidth, key.getWidth());
                    p.mMaxKeyHeight = Math.max(p.mMaxKeyHeight, key.getHeight());
                    minKeyWidth = Math.min(minKeyWidth, keyWidth);
                }
                x += keyWidth;
            }
            y += rowHeight;
        }

        p.mKeyboardWidth = width;
        // The top padding is added to the rows' total height, since y started at the padding.
        p.mKeyboardHeight = height + p.mKeyPadding;
        p.mLayoutWidth = width;
        p.mLayoutHeight = p.mKeyboardHeight;
        p.mHorizontalGap = hGap;
        p.mVerticalGap = vGap;
        p.mKeyboardMode = hGap;
        p.mKeyWidthUnit = vGap;
        p.mVerticalKeyGap = vGap;
        p.mKeyHeight = rowHeight;
        // The grid cell is the narrowest key's width by one row's height, at least 1 so the
        // division below cannot be by zero; the grid width rounds up, so 1080 px in 100 px cells
        // makes 11 columns.
        p.mKeyGridCellWidth = Math.max(1, minKeyWidth);
        p.mKeyGridCellHeight = Math.max(1, rowHeight);
        p.mGridWidth = (width + p.mKeyGridCellWidth - 1) / p.mKeyGridCellWidth;
        p.mKeyGridConfig = minKeyWidth;
    }

    private Key createKey(String spec, String[] attrs, boolean shifted, int x, int y, int keyWidth,
            int rowHeight, int hGap, int vGap, Locale locale) {
        String label = KeySpecParser.getLabel(spec);
        int iconId = 0;
        // An !icon/ label becomes an icon id and no label; an !text/ label is replaced by the
        // locale's text.
        if (label.startsWith(ICON_PREFIX)) {
            iconId = KeyboardLayoutInfo.getIconId(label.substring(ICON_PREFIX.length()));
            label = null;
        } else if (label.startsWith(TEXT_PREFIX)) {
            label = resolveText(label);
        }
        int code = KeySpecParser.getCode(spec);
        String outputText = KeySpecParser.getOutputText(spec);
        if (outputText != null && outputText.startsWith(TEXT_PREFIX)) {
            outputText = resolveText(outputText);
        }
        // Only letter codes are shifted, so digits and symbols keep their labels on shifted
        // loadouts; the label is uppercased by the rules of the keyboard's locale.
        if (shifted && code > 0 && Character.isLetter(code)) {
            label = label != null ? label.toUpperCase(locale) : null;
            code = Character.toUpperCase(code);
        }

        // Each more key gets a hint built from its label and shifted along with the key.
        String[] moreKeys = split(attrs[2]);
        KeyHint[] hints = null;
        if (moreKeys != null) {
            hints = new KeyHint[moreKeys.length];
            for (int i = 0; i < moreKeys.length; i++) {
                hints[i] = new KeyHint(KeySpecParser.getLabel(moreKeys[i]), shifted, locale);
            }
        }
        // A missing backgroundType is 1 and a missing scanCode is 0; a non-numeric value throws,
        // which fails the layout's build.
        int backgroundType = attrs[5] != null ? Integer.parseInt(attrs[5]) : 1;
        int scanCode = attrs[6] != null ? Integer.parseInt(attrs[6]) : 0;
        int halfGap = hGap / 2;
        // The key's size excludes the gaps: a 108 px slot with a 10 px horizontal gap gives a 98
        // px key.
        return new Key(new KeyLabelCode(label, iconId, code, outputText), KeyLabelCode.empty(),
                CornerHintStyle.HIDDEN, attrs[3], 0, backgroundType, keyWidth - hGap,
                rowHeight - vGap, x + halfGap + hGap, y + vGap / 2 + vGap, hGap, vGap, attrs[4],
                moreKeys, null, moreKeys != null ? Math.min(moreKeys.length, 5) : 0, 0, 0, hints,
                scanCode, null);
    }

    private String resolveText(String spec) {
        String name = spec.substring(TEXT_PREFIX.length());
        String text = textSet.getText(name);
        // An unknown name falls back to the name itself, so !text/foo with no such text shows foo.
        return text != null ? text : name;
    }

    /** Comma-separated specs; a backslash keeps a comma in a spec. Null for none. */
    private static String[] split(String list) {
        if (TextUtils.isEmpty(list)) {
            return null;
        }
        // Splits on commas not preceded by a backslash, then unescapes: a,b\,c gives a and b,c. As
        // with any String.split, trailing empty parts are dropped, so a trailing comma adds
        // nothing.
        String[] parts = list.split("(?<!\\\\),");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].replace("\\,", ",");
        }
        return parts;
    }

    /** A size: a percentage of base ("10%"), or dp; the fallback when absent. */
    private static int size(String value, int base, float density, int fallback) {
        if (value == null) {
            return fallback;
        }
        if (value.endsWith("%")) {
            // Example: 10% of a base of 1080 is 108.
            return Math.round(base * Float.parseFloat(value.substring(0, value.length() - 1)) / 100f);
        }
        // Anything without % counts as dp, with or without the suffix: 48dp at density 2.75 is 132
        // px. A malformed number throws NumberFormatException.
        return Math.round(Float.parseFloat(value.replace("dp", "")) * density);
    }

    @Override
    public String toString() {
        return "KeyboardBuilderHost[" + params.mLayoutSetName + " " + params.mLocale + " "
                + Arrays.toString(elements.keySet().toArray()) + "]";
    }
}

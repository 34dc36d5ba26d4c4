/*
 * Models one key as a mostly immutable value: labels, popup data, style, hint and hardware-mapping
 * fields, and a rectangle stored with the leading gaps already taken off. The full constructor
 * does the gap shift and the shorter constructors delegate to it; the copy constructor adds the
 * template's gaps back so the copy lands on the same rectangle. Getters derive codes and printable
 * text from the primary and secondary label codes. isOnKey and squaredDistanceToEdge answer hit
 * tests, and equals and hashCode compare everything except the mutable enabled and selected state.
 */
package com.garrobex.inputmethod.keyboard;

import com.garrobex.inputmethod.keyboard.internal.KeyHint;
import com.garrobex.inputmethod.keyboard.internal.KeyLabelCode;
import com.garrobex.inputmethod.keyboard.internal.KeySpecParser;

import java.util.Arrays;
import java.util.Objects;

/**
 * One laid-out key of a {@link Keyboard2}. Everything but the enabled and selected state is fixed
 * when the key is built; a key is changed by building a new one and calling
 * {@link Keyboard2#replaceKey}.
 *
 * Geometry: the constructors take x and y with the leading gap included, so the key's own
 * rectangle starts one gap before them (callers rebuild a key at {@code getX() + gap}). A touch
 * belongs to the key within half a gap around that rectangle, so neighbouring keys share the gap
 * between them.
 */
public class Key {

    /**
     * Never null: the constructor replaces a missing label code with the empty one.
     */
    private final KeyLabelCode labelCode;
    private final KeyLabelCode secondary;
    private final CornerHintStyle cornerHintStyle;
    private final String hintLabel;
    private final int labelFlags;
    private final int backgroundType;
    private final int width;
    private final int height;
    private final int x;
    private final int y;
    private final int horizontalGap;
    private final int verticalGap;
    private final String styleName;
    private final String[] moreKeys;
    private final String[] popupTexts;
    private final int popupColumns;
    private final int labelAlignment;
    private final int popupFlags;
    private final KeyHint[] hints;
    /**
     * Zero means the key is not tied to a hardware key; see isMapped.
     */
    private final int mappedCode;
    private final String prefix;

    /**
     * The only mutable state, and left out of equals and hashCode, so toggling it does not change
     * a key's identity in sets or maps.
     */
    private boolean enabled = true;
    private boolean selected;

    /**
     * A key as a layout defines it.
     * @param mappedCode scan code of the hardware key this key stands for in mapped mode, or 0
     * @param prefix text typed before the label when the hardware key is mapped, or null
     */
    public Key(KeyLabelCode labelCode, KeyLabelCode secondary, CornerHintStyle cornerHintStyle,
            String hintLabel, int labelFlags, int backgroundType, int width, int height, int x, int y,
            int horizontalGap, int verticalGap, String styleName, String[] moreKeys,
            String[] popupTexts, int popupColumns, int labelAlignment, int popupFlags,
            KeyHint[] hints, int mappedCode, String prefix) {
        // Nulls become KeyLabelCode.empty(), so the getters and equals can call methods on both
        // label codes without null checks.
        this.labelCode = labelCode != null ? labelCode : KeyLabelCode.empty();
        this.secondary = secondary != null ? secondary : KeyLabelCode.empty();
        this.cornerHintStyle = cornerHintStyle;
        this.hintLabel = hintLabel;
        this.labelFlags = labelFlags;
        this.backgroundType = backgroundType;
        this.width = width;
        this.height = height;
        // The stored position is the given one minus the gap. Example: x 105 with horizontalGap 5
        // stores 100, which getX returns.
        this.x = x - horizontalGap;
        this.y = y - verticalGap;
        this.horizontalGap = horizontalGap;
        this.verticalGap = verticalGap;
        this.styleName = styleName;
        this.moreKeys = moreKeys;
        this.popupTexts = popupTexts;
        this.popupColumns = popupColumns;
        this.labelAlignment = labelAlignment;
        this.popupFlags = popupFlags;
        this.hints = hints;
        this.mappedCode = mappedCode;
        this.prefix = prefix;
    }

    /** A rebuilt key: the controller's form, without hints or a hardware mapping. */
    public Key(KeyLabelCode labelCode, KeyLabelCode secondary, CornerHintStyle cornerHintStyle,
            String hintLabel, int labelFlags, int backgroundType, int width, int height, int x, int y,
            int horizontalGap, int verticalGap, String styleName, String[] moreKeys,
            String[] popupTexts, int popupColumns, int labelAlignment, int popupFlags) {
        // Hints, mapped code and prefix default to null, 0 and null, so the rebuilt key is not
        // mapped.
        this(labelCode, secondary, cornerHintStyle, hintLabel, labelFlags, backgroundType, width,
                height, x, y, horizontalGap, verticalGap, styleName, moreKeys, popupTexts,
                popupColumns, labelAlignment, popupFlags, null, 0, null);
    }

    /** A copy of the template key, at its place and in its style, with another label and hints. */
    public Key(Key template, KeyLabelCode labelCode, KeyHint[] hints) {
        // Adding the gaps back cancels the shift in the main constructor: a template stored at x
        // 100 with gap 5 passes 105, and the copy is stored at 100 again.
        this(labelCode, template.secondary, template.cornerHintStyle, template.hintLabel,
                template.labelFlags, template.backgroundType, template.width, template.height,
                template.x + template.horizontalGap, template.y + template.verticalGap,
                template.horizontalGap, template.verticalGap, template.styleName, template.moreKeys,
                template.popupTexts, template.popupColumns, template.labelAlignment,
                template.popupFlags, hints, template.mappedCode, template.prefix);
    }

    public KeyLabelCode getLabelCode() {
        return labelCode;
    }

    /** The secondary legend (drawn in the corner), or the empty label code. */
    public KeyLabelCode getSecondarySpec() {
        return secondary;
    }

    public CornerHintStyle getCornerHintStyle() {
        return cornerHintStyle;
    }

    public int getCode() {
        return labelCode.getCode();
    }

    public String getLabel() {
        return labelCode.getLabel();
    }

    public String getOutputText() {
        return labelCode.getOutputText();
    }

    /** A text key types its text; a character key its character; other keys type nothing (null). */
    public String getPrintableText() {
        int code = getCode();
        // Text keys are checked first, so they yield their output text rather than a character.
        if (code == KeySpecParser.CODE_OUTPUT_TEXT) {
            return getOutputText();
        }
        // Codes below 32, including all negative codes, give null. Example: 97 gives "a", and -5
        // gives null.
        return code >= 32 ? new String(Character.toChars(code)) : null;
    }

    public boolean isPrintable() {
        return getPrintableText() != null;
    }

    public String getHintLabel() {
        return hintLabel;
    }

    public int getLabelFlags() {
        return labelFlags;
    }

    public int getBackgroundType() {
        return backgroundType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getStyleName() {
        return styleName;
    }

    public String[] getMoreKeys() {
        return moreKeys;
    }

    public boolean hasMoreKeys() {
        return moreKeys != null && moreKeys.length > 0;
    }

    /** The labels of the more-keys specs, in order. */
    public String[] getMoreKeyLabels() {
        // A null moreKeys array gives null; otherwise a new array is filled by parsing the specs
        // one by one.
        if (moreKeys == null) {
            return null;
        }
        String[] labels = new String[moreKeys.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = KeySpecParser.getLabel(moreKeys[i]);
        }
        return labels;
    }

    public String[] getPopupTexts() {
        return popupTexts;
    }

    public int getPopupColumns() {
        return popupColumns;
    }

    public int getLabelAlignment() {
        return labelAlignment;
    }

    public int getPopupFlags() {
        return popupFlags;
    }

    public KeyHint[] getHints() {
        return hints;
    }

    public boolean hasSecondarySpec() {
        // The constructor's empty default makes this false for keys built without a secondary.
        return !secondary.isEmpty();
    }

    /** A long press sends the code of the secondary legend. */
    public boolean hasLongPressCode() {
        // Tested apart from hasSecondarySpec: a secondary whose code is 0 gives no long press.
        return secondary.getCode() != 0;
    }

    public int getLongPressCode() {
        return secondary.getCode();
    }

    public int getMappedCode() {
        return mappedCode;
    }

    public boolean isMapped() {
        return mappedCode != 0;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** True when the point falls on the key or on its half of the surrounding gaps. */
    public boolean isOnKey(int touchX, int touchY) {
        // Left and top take the smaller half of each gap and right and bottom the larger, so
        // neighbours tile without overlap. Example: x 100, width 50 and gap 5 cover 98 to 152, and
        // the next key at x 155 starts at 153.
        int left = x - horizontalGap / 2;
        int top = y - verticalGap / 2;
        return touchX >= left && touchX < x + width + (horizontalGap - horizontalGap / 2)
                && touchY >= top && touchY < y + height + (verticalGap - verticalGap / 2);
    }

    /** Squared distance from the point to the key's rectangle; 0 inside it. */
    public int squaredDistanceToEdge(int touchX, int touchY) {
        // Uses the bare rectangle without gaps, with inclusive right and bottom edges. Example: x
        // 100 and width 50 give right 149, so a touch at x 152 level with the key yields 3
        // squared, 9.
        int right = x + width - 1;
        int bottom = y + height - 1;
        int dx = touchX < x ? x - touchX : touchX > right ? touchX - right : 0;
        int dy = touchY < y ? y - touchY : touchY > bottom ? touchY - bottom : 0;
        return dx * dx + dy * dy;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Key)) {
            return false;
        }
        Key k = (Key) o;
        // Arrays are compared by content, not by reference, so keys rebuilt from equal specs
        // match.
        return labelCode.equals(k.labelCode) && secondary.equals(k.secondary)
                && cornerHintStyle == k.cornerHintStyle && Objects.equals(hintLabel, k.hintLabel)
                && labelFlags == k.labelFlags && backgroundType == k.backgroundType
                && x == k.x && y == k.y && width == k.width && height == k.height
                && horizontalGap == k.horizontalGap && verticalGap == k.verticalGap
                && Objects.equals(styleName, k.styleName) && Arrays.equals(moreKeys, k.moreKeys)
                && Arrays.equals(popupTexts, k.popupTexts) && popupColumns == k.popupColumns
                && labelAlignment == k.labelAlignment && popupFlags == k.popupFlags
                && Arrays.equals(hints, k.hints) && mappedCode == k.mappedCode
                && Objects.equals(prefix, k.prefix);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, with the arrays hashed by content
        // through Arrays.hashCode to match the Arrays.equals checks.
        return Arrays.hashCode(new Object[] { labelCode, secondary, hintLabel, x, y, width, height,
                styleName, Arrays.hashCode(moreKeys), Arrays.hashCode(hints), mappedCode });
    }

    @Override
    public String toString() {
        // Shows the stored position, which is after the gap shift.
        return labelCode + "@" + x + "," + y;
    }
}

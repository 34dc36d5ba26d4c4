/*
 * Immutable value holding a key's label, icon id, code and output text, with equality over all
 * four parts; empty() returns one shared instance for an absent part.
 */
package com.garrobex.inputmethod.keyboard.internal;

import android.text.TextUtils;

/**
 * What a key shows and sends: a label or an icon, a key code, and the text it types when the
 * code is -4 (a text key). Values are immutable; two label codes with the same parts are equal.
 */
public final class KeyLabelCode {

    /**
     * Shared by every empty() call; equals still compares parts, so other empty-valued instances
     * equal it too.
     */
    private static final KeyLabelCode EMPTY = new KeyLabelCode(null, 0, 0, null);

    private final String label;
    private final int iconId;
    private final int code;
    private final String outputText;

    public KeyLabelCode(String label, int iconId, int code, String outputText) {
        this.label = label;
        this.iconId = iconId;
        this.code = code;
        this.outputText = outputText;
    }

    /** No label, no icon, code 0 and no text: a key part that is absent. */
    public static KeyLabelCode empty() {
        return EMPTY;
    }

    public String getLabel() {
        return label;
    }

    public int getIconId() {
        return iconId;
    }

    public int getCode() {
        return code;
    }

    public String getOutputText() {
        return outputText;
    }

    public boolean isEmpty() {
        // A null or empty label counts as no label, but outputText must be null for the value to
        // count as empty.
        return TextUtils.isEmpty(label) && iconId == 0 && code == 0 && outputText == null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyLabelCode)) {
            return false;
        }
        KeyLabelCode other = (KeyLabelCode) o;
        return code == other.code && iconId == other.iconId
                && TextUtils.equals(label, other.label) && TextUtils.equals(outputText, other.outputText);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal values hash alike.
        return java.util.Arrays.hashCode(new Object[] { label, iconId, code, outputText });
    }

    @Override
    public String toString() {
        // Example: no label, icon 5, code 97 and no text give icon:5|97; a text key shows its text
        // after the bar instead of the code.
        return (label != null ? label : "icon:" + iconId) + "|" + (outputText != null ? outputText : code);
    }
}

/*
 * Returns the plain text of the first item of the system clipboard's primary clip, or null.
 */
package com.garrobex.inputmethod.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the text of the system clipboard's primary clip.
 */
public final class ClipboardReader {
    private ClipboardReader() {
    }

    /**
     * Returns the text of the primary clip's first item, or null when there is no clip or text.
     */
    public static CharSequence getText(Context context) {
        final ClipboardManager manager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service is treated like an empty clipboard.
        final ClipData clip = manager == null ? null : manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // getText gives null for an item that holds only a URI or an intent. Unlike coerceToText,
        // nothing is converted.
        return clip.getItemAt(0).getText();
    }
}

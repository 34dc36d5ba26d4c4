/*
 * Immutable holder that carries one cursor anchor info value and returns it unchanged. The
 * constructor accepts any value, null included.
 */
package com.garrobex.inputmethod.compat;

import android.view.inputmethod.CursorAnchorInfo;

/**
 * Carries the editor's {@link CursorAnchorInfo} from the service to the text logic and the
 * commit highlighter.
 */
public final class CursorAnchorInfoCompatWrapper {

    private final CursorAnchorInfo info;

    public CursorAnchorInfoCompatWrapper(final CursorAnchorInfo info) {
        this.info = info;
    }

    public CursorAnchorInfo getCursorAnchorInfo() {
        return info;
    }
}

package com.garrobex.inputmethod.core.settings2;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.garrobex.inputmethod.core.BlackBerryIME;

/**
 * The action key (-26): performs the editor's own action, or its custom action, on the current
 * field.
 */
public final class InputActions {
    private InputActions() {
    }

    /**
     * @return true if an action was sent to the editor
     */
    public static boolean performAction(final BlackBerryIME ime) {
        final EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
        final InputConnection connection = ime.getCurrentInputConnection();
        if (editorInfo == null || connection == null) {
            return false;
        }
        // A custom action label goes with its own id; otherwise the action in imeOptions.
        final int action = editorInfo.actionLabel != null ? editorInfo.actionId
                : editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            return false;
        }
        return connection.performEditorAction(action);
    }
}

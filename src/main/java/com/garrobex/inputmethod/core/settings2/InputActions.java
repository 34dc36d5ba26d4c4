/*
 * Sends the current editor's IME action through the input connection. Nothing is sent when there
 * is no connection or the action is none or unspecified.
 */
package com.garrobex.inputmethod.core.settings2;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.garrobex.inputmethod.core.utils.InputTypeUtils;

/**
 * The action key (-26): performs the editor's action, or its custom action, on the current field.
 */
public final class InputActions {
    private InputActions() {
    }

    /**
     * @return true if an action was sent to the editor
     */
    public static boolean performAction(final InputMethodService ime) {
        final EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
        final InputConnection connection = ime.getCurrentInputConnection();
        final int action = InputTypeUtils.getImeAction(editorInfo);
        if (connection == null || action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            return false;
        }
        // A custom-label action sends the editor's own actionId. Any other action, such as
        // IME_ACTION_SEND, is sent as is.
        return connection.performEditorAction(action == InputTypeUtils.IME_ACTION_CUSTOM_LABEL
                ? editorInfo.actionId : action);
    }
}

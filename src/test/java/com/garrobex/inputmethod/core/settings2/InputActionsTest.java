/*
 * Checks InputActions.performAction against a real EditText. imeOn builds an InputMethodService
 * whose current connection comes from the field and whose EditorInfo is the shared editorInfo
 * field, and it records every editor action the field receives in actions. Tests change editorInfo
 * between calls, since performAction reads it at each call.
 */
package com.garrobex.inputmethod.core.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputActionsTest {
    private final List<Integer> actions = new ArrayList<>();
    /**
     * Kept apart from the EditorInfo passed to onCreateInputConnection, so each test sets exactly
     * what performAction sees.
     */
    private final EditorInfo editorInfo = new EditorInfo();

    private InputMethodService imeOn(final EditText field) {
        field.setOnEditorActionListener((view, actionId, event) -> actions.add(actionId));
        final InputConnection connection = field.onCreateInputConnection(new EditorInfo());
        return new InputMethodService() {
            @Override
            public InputConnection getCurrentInputConnection() {
                return connection;
            }

            @Override
            public EditorInfo getCurrentInputEditorInfo() {
                return editorInfo;
            }
        };
    }

    @Test
    public void theActionKeyPerformsTheFieldsActionOrItsCustomOne() {
        final InputMethodService ime = imeOn(new EditText(RuntimeEnvironment.getApplication()));
        editorInfo.imeOptions = EditorInfo.IME_ACTION_SEND;
        assertTrue(InputActions.performAction(ime));
        editorInfo.actionLabel = "Post";
        editorInfo.actionId = 42;
        // With actionLabel and actionId set, the custom id 42 is sent instead of IME_ACTION_SEND,
        // as the second recorded action shows.
        assertTrue(InputActions.performAction(ime));
        assertEquals(2, actions.size());
        assertEquals(EditorInfo.IME_ACTION_SEND, (int) actions.get(0));
        assertEquals(42, (int) actions.get(1));
    }

    @Test
    public void noActionIsSentWhenTheFieldAsksForNone() {
        final InputMethodService ime = imeOn(new EditText(RuntimeEnvironment.getApplication()));
        // IME_FLAG_NO_ENTER_ACTION wins over the GO action: performAction returns false and the
        // field receives no action.
        editorInfo.imeOptions = EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        assertFalse(InputActions.performAction(ime));
        assertTrue(actions.isEmpty());
    }
}

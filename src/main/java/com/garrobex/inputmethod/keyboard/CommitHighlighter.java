/*
 * Tracks the last auto-committed word together with the selection the commit left. The next cursor
 * report that differs from that selection becomes at most one tap notification. showHighlight
 * records the word, onUpdateCursorAnchorInfo consumes it, and reset or disabling drops it. The
 * keyboard view is optional and is used only to close popups before the listener runs.
 */
package com.garrobex.inputmethod.keyboard;

import android.view.inputmethod.CursorAnchorInfo;

import com.garrobex.inputmethod.compat.CursorAnchorInfoCompatWrapper;

/**
 * Follows a word that was committed automatically and highlighted in the editor. A tap on the
 * word puts the editor's cursor inside it; the next cursor report then shows the cursor within
 * the word, and the listener hears of the tap once.
 */
public class CommitHighlighter {

    public interface Listener {
        void onTextTapped(String text);
    }

    private final Listener listener;
    private boolean enabled = true;
    private MainKeyboardView keyboardView;
    private String word;
    private int start;
    private int selectionStart;
    private int selectionEnd;

    public CommitHighlighter(Listener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Disabling also drops any recorded word, so a later cursor report cannot fire.
            reset();
        }
    }

    /** The keyboard view whose popups a tap on the word closes. */
    public void setKeyboardView(MainKeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    /** Forgets the highlighted word. */
    public void reset() {
        word = null;
    }

    /**
     * @param text the word committed
     * @param offset where the word starts in the editor
     * @param selStart the cursor after the commit
     * @param selEnd the selection end after the commit
     */
    public void showHighlight(String text, int offset, int selStart, int selEnd) {
        if (!enabled || text == null || text.isEmpty()) {
            return;
        }
        word = text;
        start = offset;
        selectionStart = selStart;
        selectionEnd = selEnd;
    }

    public void onUpdateCursorAnchorInfo(CursorAnchorInfoCompatWrapper wrapper) {
        final CursorAnchorInfo info = wrapper != null ? wrapper.getCursorAnchorInfo() : null;
        if (word == null || info == null) {
            return;
        }
        final int selStart = info.getSelectionStart();
        final int selEnd = info.getSelectionEnd();
        // A report that repeats the commit's own selection is ignored and the word is kept, so the
        // highlighter waits for a real cursor move.
        if (selStart == selectionStart && selEnd == selectionEnd) {
            return;
        }
        final String tapped = word;
        // Any other change consumes the word, so the listener is told at most once per highlight.
        word = null;
        // Only a caret strictly inside the word counts: for "hello" at offset 10, positions 11 to
        // 14 qualify, and the edges 10 and 15 do not.
        if (selStart == selEnd && selStart > start && selStart < start + tapped.length()) {
            if (keyboardView != null) {
                keyboardView.dismissAllPopups();
            }
            listener.onTextTapped(tapped);
        }
    }
}

/*
 * Wraps the editor's InputConnection for the keyboard service so that every edit passes through
 * one place. Each edit first updates three caches (committed text before the composing text, the
 * composing text, and any composing text after the cursor) and the expected selection. It then
 * forwards the call to the editor and finally notifies the registered TextListeners. Readers such
 * as getTextBeforeCursor answer from the caches when they hold enough text, and
 * isBelatedExpectedUpdate compares the editor's selection reports with the expected selection.
 * beginBatchEdit and endBatchEdit must be paired. When the caches may be stale, reloadTextCache or
 * resetCachesUponCursorMove rebuilds them from the editor.
 */
package com.garrobex.inputmethod.core;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.garrobex.inputmethod.core.settings.LanguageSettings;
import com.garrobex.inputmethod.core.settings2.BatchHandler;
import com.garrobex.inputmethod.core.utils.CapsModeUtils;
import com.garrobex.inputmethod.core.utils.WordRange;
import com.garrobex.nuanceshim.WordInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's InputConnection as the keyboard sees it: every edit goes through here, and the
 * text before the cursor (committed text plus the composing text) and the expected selection are
 * cached, so that InputLogic can read them without a round trip and tell its own selection
 * updates from the user's. Edit listeners (telemetry) hear of each commit, composing change,
 * deletion and selection change.
 */
public final class EditorConnection {
    /**
     * How many chars before the cursor are read from the editor when the caches are rebuilt or a
     * long context is needed; text further back is never cached.
     */
    private static final int LOOKBACK = 1024;

    /** The kind of a text change reported to a {@link TextListener}. */
    public enum EditKind {
        COMMIT,
        COMPOSING
    }

    /** Hears of the edits made through this connection. */
    public interface TextListener {
        /** Text already in the field became the composing text. */
        void onTextSet(CharSequence text);

        /** count chars from start were replaced by text (null when the composing text was dropped). */
        void onTextChanged(int start, int count, CharSequence text, EditKind editKind);

        void onTextDeleted(int before, int after);

        void onSelectionChanged(int start);
    }

    /**
     * The service, asked for the current connection and EditorInfo, and whose updatingSelection
     * flag is raised before edits that move the selection.
     */
    private final BlackBerryIME ime;
    private final List<TextListener> listeners = new ArrayList<>();
    private InputConnection ic;
    /**
     * Depth of open batch edits; only the outermost begin and end reach the editor.
     */
    private int nestLevel;
    /**
     * Optional. When set, it prepares the composing text before the text goes to the editor, while
     * the caches keep the unprepared text.
     */
    private BatchHandler batchHandler;

    /** Committed text before the composing text, at most LOOKBACK chars of it. */
    private final StringBuilder committedTextBeforeComposingText = new StringBuilder();
    private final StringBuilder composingText = new StringBuilder();
    /** The part of a composing region that lies after the cursor. */
    private final StringBuilder composingTextAfterCursor = new StringBuilder();
    /** The expected selection; -1 when unknown. */
    private int expectedSelStart = -1;
    private int expectedSelEnd = -1;

    public EditorConnection(final BlackBerryIME ime) {
        this.ime = ime;
    }

    /**
     * Outside a batch, the connection is fetched afresh on every call, so a change of editor is
     * picked up. Inside a batch, the connection captured by beginBatchEdit is reused so that all
     * of the batch's edits land in the same editor.
     */
    private InputConnection ic() {
        if (nestLevel == 0 || ic == null) {
            ic = ime.getCurrentInputConnection();
        }
        return ic;
    }

    public void setBatchHandler(final BatchHandler batchHandler) {
        this.batchHandler = batchHandler;
    }

    public void addListener(final TextListener listener) {
        listeners.add(listener);
    }

    public void beginBatchEdit() {
        // Only the first level opens the editor's batch; nested calls just count.
        if (++nestLevel == 1) {
            ic = ime.getCurrentInputConnection();
            if (ic != null) {
                ic.beginBatchEdit();
            }
        }
    }

    public void endBatchEdit() {
        // An end without a matching begin is ignored, so nestLevel never goes negative.
        if (nestLevel <= 0) {
            return;
        }
        if (--nestLevel == 0 && ic != null) {
            ic.endBatchEdit();
        }
    }

    // ---------------------------------------------------------------- edits

    public void commitText(final CharSequence text, final int newCursorPosition) {
        // start is where the composing text began, which is where the commit replaces from;
        // replaced is how many chars it covers. Both are taken before the caches change.
        final int start = expectedSelStart - composingText.length();
        final int replaced = composingText.length();
        final InputConnection connection = ic();
        // A position past the text steps over as many of the chars that follow it as there are.
        int step = 0;
        // Only positions beyond 1 move the cursor past the committed text. Chars after the cursor
        // that belong to the composing text are replaced as well, so tail is asked for in addition
        // and left out of the step. With position 3 and no tail, two chars are asked for: if the
        // editor returns "ab" the step is 2, and if it returns only "a" the step is 1.
        if (connection != null && newCursorPosition > 1) {
            final int tail = composingTextAfterCursor.length();
            final CharSequence after = connection.getTextAfterCursor(newCursorPosition - 1 + tail, 0);
            step = after == null ? 0 : Math.max(0, Math.min(newCursorPosition - 1, after.length() - tail));
        }
        committedTextBeforeComposingText.append(text);
        composingText.setLength(0);
        composingTextAfterCursor.setLength(0);
        // Math.max guards against a cursor that is still unknown (-1). If a composing "hel" that
        // started at 10 is committed as "hello", the cursor is expected at 15 plus any step.
        expectedSelStart = Math.max(0, start) + text.length() + step;
        expectedSelEnd = expectedSelStart;
        if (connection != null) {
            connection.commitText(text, newCursorPosition);
            if (step > 0) {
                // The stepped-over chars are not in the cache, so the cache is rebuilt from the
                // editor rather than patched.
                reloadTextCache();
            }
        }
        for (final TextListener listener : listeners) {
            listener.onTextChanged(start, replaced, text, EditKind.COMMIT);
        }
    }

    /**
     * Commits the text with a background colour on its first coloredLength chars.
     */
    public void commitTextWithBackgroundColor(final CharSequence text, final int newCursorPosition, final int color,
            final int coloredLength) {
        final SpannableString spannable = new SpannableString(text);
        // The span is clamped to the text, so a coloredLength past the end colours the whole text.
        spannable.setSpan(new BackgroundColorSpan(color), 0, Math.min(coloredLength, text.length()),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        commitText(spannable, newCursorPosition);
    }

    public void setComposingText(final CharSequence text, final int newCursorPosition) {
        final int start = expectedSelStart - composingText.length();
        final int replaced = composingText.length();
        // Without inline composition the composing text goes in plain, without indicator spans.
        final CharSequence shown = batchHandler != null ? batchHandler.prepare(text) : text;
        composingText.setLength(0);
        composingTextAfterCursor.setLength(0);
        composingText.append(text);
        // The expected cursor assumes it ends after the new composing text, whatever
        // newCursorPosition is passed.
        expectedSelStart = Math.max(0, start) + text.length();
        expectedSelEnd = expectedSelStart;
        final InputConnection connection = ic();
        if (connection != null) {
            connection.setComposingText(shown, newCursorPosition);
        }
        for (final TextListener listener : listeners) {
            listener.onTextChanged(start, replaced, text, EditKind.COMPOSING);
        }
    }

    /** Marks the text from start to end as composing; the cursor stays where it is. */
    public void setComposingRegion(final int start, final int end) {
        final InputConnection connection = ic();
        if (connection != null) {
            connection.setComposingRegion(start, end);
        }
        // Without a connection nothing is read back, so the caches end up empty and listeners hear
        // an empty text.
        final CharSequence before = connection == null ? null : connection.getTextBeforeCursor(LOOKBACK, 0);
        committedTextBeforeComposingText.setLength(0);
        composingText.setLength(0);
        composingTextAfterCursor.setLength(0);
        if (before != null) {
            // The region is set in the editor before the text is read back. The last
            // expectedSelStart - start chars before the cursor become the composing text, and end
            // - expectedSelStart chars after it become the after-cursor part. For the cursor at 10
            // and region 7..12 over "hel|lo", composing is "hel" and the after part is "lo".
            final int inWord = Math.max(0, Math.min(before.length(), expectedSelStart - start));
            committedTextBeforeComposingText.append(before, 0, before.length() - inWord);
            composingText.append(before, before.length() - inWord, before.length());
            final CharSequence after = connection.getTextAfterCursor(Math.max(0, end - expectedSelStart), 0);
            if (after != null) {
                composingTextAfterCursor.append(after);
            }
        }
        for (final TextListener listener : listeners) {
            // Listeners get the whole word, from both sides of the cursor.
            listener.onTextSet(composingText.toString() + composingTextAfterCursor);
        }
    }

    /** Sets the composing text again so that the field's cursor stands at the end of the composing word. */
    public void resyncComposingText() {
        if (composingText.length() == 0 && composingTextAfterCursor.length() == 0) {
            return;
        }
        // The word's start is taken before the after-cursor part is folded in. With "he" composing
        // at 10..12 and "llo" after it, the whole of "hello" is set again with position 1, and the
        // cursor is expected at 15.
        final int start = Math.max(0, expectedSelStart - composingText.length());
        composingText.append(composingTextAfterCursor);
        composingTextAfterCursor.setLength(0);
        final InputConnection connection = ic();
        if (connection != null) {
            connection.setComposingText(composingText, 1);
        }
        expectedSelStart = start + composingText.length();
        expectedSelEnd = expectedSelStart;
    }

    public void finishComposingText() {
        // The composing text becomes committed text in the cache. The after-cursor part is dropped
        // because the cache holds only text before the cursor, and the expected selection does not
        // change.
        committedTextBeforeComposingText.append(composingText);
        composingText.setLength(0);
        composingTextAfterCursor.setLength(0);
        final InputConnection connection = ic();
        if (connection != null) {
            connection.finishComposingText();
        }
    }

    public void deleteSurroundingText(final int beforeLength, final int afterLength) {
        // The composing text goes first, then the committed text before it.
        final int fromComposing = Math.min(beforeLength, composingText.length());
        composingText.setLength(composingText.length() - fromComposing);
        // Whatever part of beforeLength the composing text cannot cover comes off the committed
        // cache. With composing "ab" after committed "xy", deleting 3 leaves composing empty and
        // committed "x". afterLength changes no cache.
        final int fromCommitted = Math.min(beforeLength - fromComposing, committedTextBeforeComposingText.length());
        committedTextBeforeComposingText.setLength(committedTextBeforeComposingText.length() - fromCommitted);
        // An unknown cursor stays -1. Otherwise the cursor moves back, never below 0, and the
        // selection end is kept at or after it.
        if (expectedSelStart >= 0) {
            expectedSelStart = Math.max(0, expectedSelStart - beforeLength);
            expectedSelEnd = Math.max(expectedSelStart, expectedSelEnd - beforeLength);
        }
        final InputConnection connection = ic();
        if (connection != null) {
            connection.deleteSurroundingText(beforeLength, afterLength);
        }
        for (final TextListener listener : listeners) {
            listener.onTextDeleted(beforeLength, afterLength);
        }
    }

    public void commitCompletion(final CompletionInfo completionInfo) {
        // A null completion, or one without text, is cached as empty text, but the editor still
        // receives the original object.
        final CharSequence text = completionInfo == null || completionInfo.getText() == null ? ""
                : completionInfo.getText();
        committedTextBeforeComposingText.append(text);
        // The completion replaces the composing text, so the cursor is expected at the composing
        // start plus the completion's length.
        expectedSelStart = Math.max(0, expectedSelStart - composingText.length()) + text.length();
        expectedSelEnd = expectedSelStart;
        composingText.setLength(0);
        composingTextAfterCursor.setLength(0);
        final InputConnection connection = ic();
        if (connection != null) {
            connection.commitCompletion(completionInfo);
        }
    }

    public void commitCorrection(final CorrectionInfo correctionInfo) {
        final InputConnection connection = ic();
        if (connection != null) {
            connection.commitCorrection(correctionInfo);
        }
    }

    public void performEditorAction(final int actionId) {
        final InputConnection connection = ic();
        if (connection != null) {
            connection.performEditorAction(actionId);
        }
    }

    public void sendKeyEvent(final KeyEvent keyEvent) {
        // The caches follow the keys whose effect is known; others leave the cursor unknown until
        // the editor reports it.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Only key-down events change the caches, so the matching key-up leaves them alone.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                    // Delete with a selection removes the selection and leaves the cursor at its
                    // start. The text before the cursor is unchanged, so only the selection end
                    // moves.
                    if (hasSelection()) {
                        expectedSelEnd = expectedSelStart;
                    } else if (expectedSelStart > 0) {
                        if (composingText.length() > 0) {
                            composingText.setLength(composingText.length() - 1);
                        } else {
                            committedTextBeforeComposingText.setLength(
                                    Math.max(0, committedTextBeforeComposingText.length() - 1));
                        }
                        expectedSelStart--;
                        expectedSelEnd = expectedSelStart;
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    committedTextBeforeComposingText.append('\n');
                    expectedSelStart++;
                    expectedSelEnd = expectedSelStart;
                    break;
                default:
                    // Ctrl and Alt chords produce no text, and getUnicodeChar gives 0 for keys
                    // without a character, so these keys leave the caches as they are.
                    final int unicode = keyEvent.isCtrlPressed() || keyEvent.isAltPressed() ? 0
                            : keyEvent.getUnicodeChar();
                    if (unicode > 0) {
                        committedTextBeforeComposingText.appendCodePoint(unicode);
                        expectedSelStart += Character.charCount(unicode);
                        expectedSelEnd = expectedSelStart;
                    }
                    break;
            }
        }
        final InputConnection connection = ic();
        if (connection != null) {
            // Raised on the service before the editor acts, ahead of the selection update that the
            // key will cause.
            ime.updatingSelection = true;
            connection.sendKeyEvent(keyEvent);
        }
    }

    public void setSelection(final int start, final int end) {
        // A negative offset is ignored entirely: neither the expected selection nor the editor
        // changes.
        if (start < 0 || end < 0) {
            return;
        }
        expectedSelStart = start;
        expectedSelEnd = end;
        final InputConnection connection = ic();
        if (connection != null) {
            ime.updatingSelection = true;
            connection.setSelection(start, end);
        }
        // The text before the new cursor is read again because the old cache described a different
        // position.
        reloadTextCache();
        for (final TextListener listener : listeners) {
            listener.onSelectionChanged(start);
        }
    }

    public boolean requestCursorUpdates(final boolean enableMonitor, final boolean requestImmediateCallback) {
        final InputConnection connection = ic();
        // Monitor asks for an update on every change, and immediate asks for one right away;
        // either, both or neither may be set. Without a connection the result is false.
        final int mode = (enableMonitor ? InputConnection.CURSOR_UPDATE_MONITOR : 0)
                | (requestImmediateCallback ? InputConnection.CURSOR_UPDATE_IMMEDIATE : 0);
        return connection != null && connection.requestCursorUpdates(mode);
    }

    /** Removes one space directly before the cursor. */
    public void removeTrailingSpace() {
        // Reads through the caches; a non-space char or an empty field leaves the text alone.
        if (getCodePointBeforeCursor() == ' ') {
            deleteSurroundingText(1, 0);
        }
    }

    /**
     * Turns the sentence separator and space left by a double-space period back into two spaces.
     *
     * @return true if it was reverted
     */
    public boolean revertDoubleSpacePeriod() {
        final CharSequence before = getTextBeforeCursor(2, 0);
        // Reverts only "X " where X is neither whitespace nor a letter or digit. For example,
        // "end. " becomes "end  ", while "ab " is left alone.
        if (before == null || before.length() < 2 || before.charAt(1) != ' ' || Character.isWhitespace(before.charAt(0))
                || Character.isLetterOrDigit(before.charAt(0))) {
            return false;
        }
        deleteSurroundingText(2, 0);
        commitText("  ", 1);
        return true;
    }

    /**
     * Puts a punctuation mark swapped in before a space back after it: "word, " becomes "word ,".
     *
     * @return true if it was reverted
     */
    public boolean revertSwapPunctuation() {
        final CharSequence before = getTextBeforeCursor(2, 0);
        // Unlike the double-space check, any non-whitespace char qualifies, so "word, " gives
        // "word ," and "ab " gives "a b".
        if (before == null || before.length() < 2 || before.charAt(1) != ' ' || Character.isWhitespace(before.charAt(0))) {
            return false;
        }
        deleteSurroundingText(2, 0);
        commitText(" " + before.charAt(0), 1);
        return true;
    }

    // ---------------------------------------------------------------- caches and selection

    /**
     * Reads the text before the cursor afresh.
     *
     * @return false when the editor gave no text although the cursor is known to be past 0
     */
    public boolean reloadTextCache() {
        // All three caches are emptied, so any composing text is forgotten and the whole text
        // before the cursor is held as committed.
        committedTextBeforeComposingText.setLength(0);
        composingText.setLength(0);
        composingTextAfterCursor.setLength(0);
        // An unknown cursor is taken from the editor's initial selection when an EditorInfo
        // exists.
        if (expectedSelStart < 0) {
            final EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
            if (editorInfo != null) {
                expectedSelStart = editorInfo.initialSelStart;
                expectedSelEnd = editorInfo.initialSelEnd;
            }
        }
        final InputConnection connection = ic();
        final CharSequence before = connection == null ? null : connection.getTextBeforeCursor(LOOKBACK, 0);
        if (before == null) {
            // Getting no text is accepted at position 0 or while the cursor is still unknown; with
            // the cursor known to be past 0, it is reported as a failure.
            return expectedSelStart <= 0;
        }
        committedTextBeforeComposingText.append(before);
        return true;
    }

    /**
     * Takes the given selection as the new expected one after the cursor moved.
     *
     * @return whether the text cache could be read again
     */
    public boolean resetCachesUponCursorMove(final int newSelStart, final int newSelEnd,
            final boolean shouldFinishComposition) {
        // The old composing start and word are captured before the new selection overwrites the
        // expected one.
        final int composingStart = expectedSelStart - composingText.length();
        final String composing = composingText.toString() + composingTextAfterCursor;
        expectedSelStart = newSelStart;
        expectedSelEnd = newSelEnd;
        // When the caller finishes the composition, the editor ends it too, and nothing is split
        // below.
        if (shouldFinishComposition) {
            final InputConnection connection = ic();
            if (connection != null) {
                connection.finishComposingText();
            }
        }
        final boolean reloaded = reloadTextCache();
        // A cursor moved inside a kept composing word splits it around the cursor.
        final int inWord = newSelStart - composingStart;
        // A split needs a collapsed cursor inside the old word or at either end of it, and a
        // reloaded cache holding at least the chars between the word's start and the cursor. For
        // "hello" starting at 10 with the cursor moved to 12, "he" leaves the committed cache to
        // become composing and "llo" becomes the after-cursor part.
        if (!shouldFinishComposition && composing.length() > 0 && newSelStart == newSelEnd && composingStart >= 0
                && inWord >= 0 && inWord <= composing.length() && committedTextBeforeComposingText.length() >= inWord) {
            committedTextBeforeComposingText.setLength(committedTextBeforeComposingText.length() - inWord);
            composingText.append(composing, 0, inWord);
            composingTextAfterCursor.append(composing, inWord, composing.length());
        }
        return reloaded;
    }

    public void clearCache() {
        committedTextBeforeComposingText.setLength(0);
        composingText.setLength(0);
        composingTextAfterCursor.setLength(0);
        expectedSelStart = -1;
        expectedSelEnd = -1;
        // nestLevel goes to 0 without ending the editor's batch, so the next call fetches the
        // connection anew.
        nestLevel = 0;
    }

    /** Asks the editor where the selection is, when it can tell. */
    public void refreshCursorState() {
        final InputConnection connection = ic();
        final ExtractedText extracted = connection == null ? null
                : connection.getExtractedText(new ExtractedTextRequest(), 0);
        // ExtractedText offsets are relative to startOffset, and min and max make a backward
        // selection read the same as a forward one. The cache is reloaded only when the editor
        // disagrees with the expected selection.
        if (extracted != null && extracted.selectionStart >= 0) {
            final int start = extracted.startOffset + Math.min(extracted.selectionStart, extracted.selectionEnd);
            final int end = extracted.startOffset + Math.max(extracted.selectionStart, extracted.selectionEnd);
            if (start != expectedSelStart || end != expectedSelEnd) {
                expectedSelStart = start;
                expectedSelEnd = end;
                reloadTextCache();
            }
        }
    }

    /**
     * Whether a selection update from the editor was caused by this connection's own edits.
     */
    public boolean isBelatedExpectedUpdate(final int oldSelStart, final int newSelStart, final int oldSelEnd,
            final int newSelEnd) {
        // An exact match with the expected selection is the update that this connection's own edit
        // caused.
        if (expectedSelStart == newSelStart && expectedSelEnd == newSelEnd) {
            return true;
        }
        // An update on the way from the old position to the expected one, arriving late.
        if (oldSelStart == oldSelEnd && newSelStart == newSelEnd && expectedSelStart == expectedSelEnd
                && oldSelStart != newSelStart) {
            // Applies only when all three positions are collapsed. The result is true when the
            // move from old to new points the same way as the rest of the way to the expected
            // cursor. Old 5, new 7, expected 10 gives 2 * 3 > 0, so true; new 12 gives 7 * -2 < 0,
            // so false.
            return (newSelStart - oldSelStart) * (expectedSelStart - newSelStart) > 0;
        }
        return false;
    }

    public int getExpectedSelectionStart() {
        return expectedSelStart;
    }

    public int getExpectedSelectionEnd() {
        return expectedSelEnd;
    }

    public boolean hasSelection() {
        return expectedSelEnd != expectedSelStart;
    }

    public boolean isCursorPositionKnown() {
        return expectedSelStart >= 0;
    }

    // ---------------------------------------------------------------- reading the text

    public CharSequence getTextBeforeCursor(final int n, final int flags) {
        final int cached = committedTextBeforeComposingText.length() + composingText.length();
        // The cache answers when it holds n chars, or all text up to the cursor.
        if (flags == 0 && (cached >= n || cached > 0 && cached >= expectedSelStart)) {
            // flags must be 0 because the cache holds no styles. With the cursor at 20 and 20
            // chars cached, a request for 1024 is answered from the cache, composing text
            // included. An empty cache always asks the editor.
            final String text = committedTextBeforeComposingText.toString() + composingText;
            return text.substring(Math.max(0, text.length() - n));
        }
        final InputConnection connection = ic();
        return connection == null ? null : connection.getTextBeforeCursor(n, flags);
    }

    public CharSequence getTextAfterCursor(final int n, final int flags) {
        final InputConnection connection = ic();
        return connection == null ? null : connection.getTextAfterCursor(n, flags);
    }

    public CharSequence getSelectedText(final int flags) {
        final InputConnection connection = ic();
        return connection == null ? null : connection.getSelectedText(flags);
    }

    /** @return the code point before the cursor, or -1 */
    public int getCodePointBeforeCursor() {
        // Two chars are read so that a surrogate pair before the cursor yields its full code
        // point.
        final CharSequence before = getTextBeforeCursor(2, 0);
        return TextUtils.isEmpty(before) ? -1 : Character.codePointBefore(before, before.length());
    }

    /** @return the code point after the cursor, or -1 */
    public int getCodePointAfterCursor() {
        final CharSequence after = getTextAfterCursor(2, 0);
        return TextUtils.isEmpty(after) ? -1 : Character.codePointAt(after, 0);
    }

    /** @return the committed text before the composing word, or null when the editor gives none */
    public String getPrecedingText() {
        // Unlike getTextBeforeCursor, this leaves out the composing word. Only when both caches
        // are empty does it fall back to the editor's text before the cursor.
        if (committedTextBeforeComposingText.length() == 0 && composingText.length() == 0) {
            final CharSequence before = getTextBeforeCursor(LOOKBACK, 0);
            return before == null ? null : before.toString();
        }
        return committedTextBeforeComposingText.toString();
    }

    public boolean textBeforeCursorEndsWith(final CharSequence text) {
        final CharSequence before = getTextBeforeCursor(text.length(), 0);
        return before != null && TextUtils.equals(before, text);
    }

    public boolean isFollowedBy(final String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        final CharSequence after = getTextAfterCursor(text.length(), 0);
        return after != null && TextUtils.equals(after, text);
    }

    /** @return true when an odd number of double quotes stands before the cursor */
    public boolean isInsideDoubleQuote() {
        // Counts only ASCII straight quotes within the last LOOKBACK chars, so quotes further back
        // are not seen.
        final CharSequence before = getTextBeforeCursor(LOOKBACK, 0);
        int quotes = 0;
        for (int i = 0; before != null && i < before.length(); i++) {
            if (before.charAt(i) == '"') {
                quotes++;
            }
        }
        return quotes % 2 == 1;
    }

    /** @return true when the word before the cursor looks like a web or mail address */
    public boolean looksLikeUrlBeforeCursor() {
        final CharSequence before = getTextBeforeCursor(LOOKBACK, 0);
        if (TextUtils.isEmpty(before)) {
            return false;
        }
        final String text = before.toString();
        // The token is everything after the last space. An "@" or a "://" is enough; otherwise the
        // token must match the platform's web URL pattern and contain a dot after its first char.
        final String token = text.substring(text.lastIndexOf(' ') + 1).trim();
        return token.contains("@") || token.contains("://") || token.length() > 0
                && Patterns.WEB_URL.matcher(token).matches() && token.indexOf('.') > 0;
    }

    public boolean isCapsModeSet() {
        final EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
        final InputConnection connection = ic();
        // Nonzero when the editor reports any caps mode at the cursor for the field's input type.
        return editorInfo != null && connection != null && connection.getCursorCapsMode(editorInfo.inputType) != 0;
    }

    /**
     * The caps mode at the cursor for the given input type.
     *
     * @param hasSpaceBefore true when an automatic space is about to go before the next word
     */
    public int getCursorCapsMode(final int inputType, final LanguageSettings languageSettings,
            final boolean hasSpaceBefore) {
        final CharSequence before = getTextBeforeCursor(LOOKBACK, 0);
        if (before == null) {
            return 0;
        }
        // The pending automatic space is added to the text so that the caps rules see the word
        // already separated, as it will be once the space is inserted.
        return CapsModeUtils.getCapsMode(hasSpaceBefore ? before + " " : before, inputType, languageSettings, false);
    }

    private static boolean isWordChar(final int codePoint, final LanguageSettings languageSettings) {
        // -1, returned by the code point readers when no char exists, is never a word char;
        // whitespace and the language's word separators are not word chars either.
        return codePoint != -1 && !Character.isWhitespace(codePoint) && !languageSettings.isWordSeparator(codePoint);
    }

    public boolean isCursorFollowedByWordCharacter(final LanguageSettings languageSettings) {
        return isWordChar(getCodePointAfterCursor(), languageSettings);
    }

    public boolean isCursorTouchingWord(final LanguageSettings languageSettings) {
        return isWordChar(getCodePointBeforeCursor(), languageSettings)
                || isCursorFollowedByWordCharacter(languageSettings);
    }

    /** @return true when no word character stands directly before the cursor */
    public boolean isCursorAtWordBoundary(final LanguageSettings languageSettings) {
        return !isWordChar(getCodePointBeforeCursor(), languageSettings);
    }

    /**
     * The words before the cursor, nearest first, from the nthPreviousWord-th on (2 skips the word
     * being composed), with the text before them as context.
     */
    public PrevWordsInfo getPrevWordsInfo(final LanguageSettings languageSettings, final int nthPreviousWord) {
        final CharSequence text = getTextBeforeCursor(LOOKBACK, 0);
        final String before = text == null ? "" : text.toString();
        final List<String> words = new ArrayList<>();
        int contextEnd = before.length();
        int end = before.length();
        // Walks backwards over maximal runs of word chars and skips the one char before each run.
        // A run of separators yields no empty words, because start equals end there.
        while (end > 0) {
            int start = end;
            while (start > 0 && isWordChar(before.codePointBefore(start), languageSettings)) {
                start -= Character.charCount(before.codePointBefore(start));
            }
            if (start < end) {
                words.add(before.substring(start, end));
                // contextEnd marks the start of the last skipped word, so the context stops before
                // the skipped words.
                if (words.size() == nthPreviousWord - 1) {
                    contextEnd = start;
                }
            }
            end = start > 0 ? start - Character.charCount(before.codePointBefore(start)) : 0;
        }
        final int skip = Math.min(words.size(), Math.max(0, nthPreviousWord - 1));
        // At the start of the text the one previous word is empty.
        final WordInfo[] wordInfos = new WordInfo[Math.max(1, words.size() - skip)];
        for (int i = 0; i < wordInfos.length; i++) {
            wordInfos[i] = new WordInfo();
            // When every word is skipped, the single WordInfo holds the empty word.
            wordInfos[i].word = skip + i < words.size() ? words.get(skip + i) : "";
        }
        return new PrevWordsInfo(before.substring(0, skip == 0 ? before.length() : contextEnd), wordInfos);
    }

    /** The word the cursor touches, with its suggestion spans. */
    public WordRange getWordRangeAtCursor(final LanguageSettings languageSettings, final int scriptId) {
        final InputConnection connection = ic();
        if (connection == null) {
            return null;
        }
        // Read live from the editor with styles rather than from the cache, so the suggestion
        // spans on the word survive into the range.
        final CharSequence before = connection.getTextBeforeCursor(LOOKBACK, InputConnection.GET_TEXT_WITH_STYLES);
        final CharSequence after = connection.getTextAfterCursor(LOOKBACK, InputConnection.GET_TEXT_WITH_STYLES);
        if (before == null || after == null) {
            return null;
        }
        // start steps back from the cursor over word chars and end steps forward over them, both
        // by whole code points.
        int start = before.length();
        while (start > 0 && isWordChar(Character.codePointBefore(before, start), languageSettings)) {
            start -= Character.charCount(Character.codePointBefore(before, start));
        }
        int end = 0;
        while (end < after.length() && isWordChar(Character.codePointAt(after, end), languageSettings)) {
            end += Character.charCount(Character.codePointAt(after, end));
        }
        return makeRange(before, after, before.length() - start, end);
    }

    /**
     * The range of the given text when it ends at the cursor, else the word at the cursor.
     */
    public WordRange getWordRangeForText(final CharSequence text, final LanguageSettings languageSettings,
            final int scriptId) {
        final InputConnection connection = ic();
        if (connection == null || TextUtils.isEmpty(text)) {
            return getWordRangeAtCursor(languageSettings, scriptId);
        }
        final CharSequence before = connection.getTextBeforeCursor(LOOKBACK, InputConnection.GET_TEXT_WITH_STYLES);
        // The given text must be exactly the end of the text before the cursor; any mismatch falls
        // back to the word at the cursor.
        if (before == null || !before.toString().endsWith(text.toString())) {
            return getWordRangeAtCursor(languageSettings, scriptId);
        }
        return makeRange(before, "", text.length(), 0);
    }

    private static WordRange makeRange(final CharSequence before, final CharSequence after, final int charsBefore,
            final int charsAfter) {
        // Offsets index into before plus after. For before "say hel", after "lo there", 3 chars
        // before and 2 after, the range is 4..9 with the cursor at 7.
        return new WordRange(TextUtils.concat(before, after), before.length() - charsBefore,
                before.length() + charsAfter, before.length());
    }

    /** @return whether the editor shows background colour spans */
    public boolean supportsHighlight() {
        final EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
        // Fields that ask for no suggestions are treated as not showing highlight spans.
        return ic() != null && editorInfo != null
                && (editorInfo.inputType & android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0;
    }
}

/*
 * Wraps one editor session's suggestion requests and gesture state. A gesture runs as start, any
 * number of updates, then end or cancel. Start sets the active flag and stops the dispatcher.
 * Updates are dispatched only while the flag is set. End clears the flag and has the dispatcher
 * finish. Cancel clears it and resumes the dispatcher. Reset and destroy cancel a running gesture,
 * and only a real session clears or quits its dispatcher.
 */
package com.garrobex.inputmethod.core.settings2;

import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.core.SuggestionFetcher;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;

/**
 * The state of one editor session behind InputLogic: suggestion requests, and a gesture (batch
 * input) that holds the composer while its updates are dispatched to the IME on the dispatcher's
 * thread. {@link #EMPTY} stands for "no session": it answers every request with no
 * suggestions.
 */
final class CurrentState {
    /**
     * The shared sentinel has no IME or InputLogic, so every method that would reach them first
     * checks for identity with this instance.
     */
    static final CurrentState EMPTY = new CurrentState();

    private final BlackBerryIME ime;
    private final InputLogic inputLogic;
    private final CallbackDispatcher dispatcher;
    /**
     * Volatile because the flag is read and written around a dispatcher that runs on its own
     * thread, so each side sees the latest start, end or cancel.
     */
    private volatile boolean batchInputActive;

    private CurrentState() {
        ime = null;
        inputLogic = null;
        dispatcher = CallbackDispatcher.NO_OP;
    }

    /**
     * Each session creates its own dispatcher. That dispatcher must be quit through destroy once
     * the session is dropped.
     */
    CurrentState(final BlackBerryIME ime, final InputLogic inputLogic) {
        this.ime = ime;
        this.inputLogic = inputLogic;
        dispatcher = new CallbackDispatcher(ime, inputLogic);
    }

    /** Drops pending requests and any gesture in progress. */
    void reset() {
        // The sentinel's dispatcher is shared by all users of EMPTY, so its pending queue is left
        // alone.
        if (this != EMPTY) {
            dispatcher.clearPending();
        }
        // A gesture still running is cancelled, which also resumes the stopped dispatcher.
        if (batchInputActive) {
            onCancelBatchInput();
        }
    }

    /** Stops the background thread; the state is not used again. */
    void destroy() {
        reset();
        if (this != EMPTY) {
            dispatcher.quit();
        }
    }

    void onStartBatchInput() {
        batchInputActive = true;
        // The dispatcher delivers updates only while stopped, that is while a gesture is going on.
        dispatcher.stop();
    }

    /**
     * Updates that arrive after end or cancel, or without a start, are ignored.
     */
    void onUpdateBatchInput(final int sequenceNumber) {
        if (batchInputActive) {
            dispatcher.dispatch(sequenceNumber);
        }
    }

    void onEndBatchInput(final int sequenceNumber, final InputSource inputSource) {
        if (batchInputActive) {
            // The flag is cleared before dispatching, so a repeated end for the same gesture does
            // nothing.
            batchInputActive = false;
            dispatcher.dispatchAndFinish(sequenceNumber, inputSource);
        }
    }

    void onCancelBatchInput() {
        batchInputActive = false;
        dispatcher.resume();
    }

    boolean isBatchInputActive() {
        return batchInputActive;
    }

    /**
     * Asks for the suggestions of the current word. The request runs on the calling thread, which
     * owns the editor connection and the composer.
     *
     * @param updateKind the kind of strip update the request is for
     * @param sequenceNumber the gesture sequence number, -1 outside a gesture
     */
    void getSuggestedWords(final int updateKind, final int sequenceNumber, final SuggestionFetcher.Callback callback) {
        // Without a session the callback is answered at once, on the calling thread, with the
        // empty candidates.
        if (this == EMPTY) {
            callback.onSuggestions(Candidates.EMPTY);
            return;
        }
        final KeyboardController controller = ime.getKeyboardController();
        // When there is no controller or no keyboard, the keyboard is passed as null and both key
        // dimensions as 0.
        final Keyboard2 keyboard = controller == null ? null : controller.getKeyboard();
        inputLogic.getSuggestedWords(ime, ime.getCurrentSettings(), keyboard, ime.getCurrentInputState().getCapsMode(),
                keyboard == null ? 0 : keyboard.keyHeight, keyboard == null ? 0 : keyboard.maxKeyWidth, callback);
    }
}

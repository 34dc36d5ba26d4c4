/*
 * Runs suggestion callbacks on a dedicated handler thread. dispatch and dispatchAndFinish build a
 * callback that forwards candidates to the IME handler, post wraps it in a message, and
 * handleMessage passes it to BlackBerryIME.dispatchCallback. A shared lock guards the stopped
 * flag, which stop sets and resume or a finishing callback clears. A dispatch pauses the session
 * composer and resume restarts it. NO_OP overrides these actions to do nothing.
 */
package com.garrobex.inputmethod.core.settings2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.Callbacks;
import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.InputSource;

class CallbackDispatcher implements Handler.Callback {
    public static final CallbackDispatcher NO_OP =
            new CallbackDispatcher() {

                @Override
                public void clearPending() {
                }

                @Override
                public void dispatch(int correctionEventId) {
                }

                @Override
                public void post(int what, int correctionEventId,
                        Callbacks.SuggestionCallback callback) {
                }

                @Override
                public void dispatchAndFinish(int correctionEventId,
                        InputSource source) {
                }

                @Override
                public void quit() {
                }

                @Override
                public void stop() {
                }

                @Override
                public void resume() {
                }

                @Override
                public boolean handleMessage(Message msg) {
                    return true;
                }
            };

    /**
     * Guards stopped; Java monitors are reentrant, so dispatch can hold it while dispatchInternal
     * takes it again.
     */
    private final Object lock = new Object();

    final BlackBerryIME ime;
    final InputLogic session;

    final Handler handler;

    private boolean stopped;

    /**
     * Used only by NO_OP; the fields stay null, so every method that touches them is overridden
     * there.
     */
    private CallbackDispatcher() {
        handler = null;
        this.ime = null;
        this.session = null;
    }

    public CallbackDispatcher(BlackBerryIME ime, InputLogic session) {
        // The thread must be started before getLooper, which waits for its looper; handleMessage
        // then runs on that thread.
        HandlerThread imeHandlerThread = new HandlerThread(CallbackDispatcher.class.getSimpleName());
        imeHandlerThread.start();
        handler = new Handler(imeHandlerThread.getLooper(), this);
        this.ime = ime;
        this.session = session;
    }

    public void clearPending() {
        // A null token removes every pending message and callback.
        handler.removeCallbacksAndMessages(null);
    }

    public void quit() {
        // quitSafely lets messages already due run before the looper stops.
        handler.getLooper().quitSafely();
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
        case 1:
            // arg1 holds the 2 or 3 code chosen in dispatchInternal, and arg2 holds the event id.
            ime.dispatchCallback(msg.arg1, msg.arg2, (Callbacks.SuggestionCallback) msg.obj);
            return true;
        default:
            return true;
        }
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    private void dispatchInternal(final int id, final boolean finish,
            final InputSource source) {
        synchronized (lock) {
            // Work goes on only while stopped is true; otherwise the call returns without pausing
            // the composer or posting.
            if (false == stopped) {
                return;
            }

            session.composer.pause();

            // 3 = update and finish, 2 = update only
            final int what = finish ? 3 : 2;
            post(what, id, new Callbacks.SuggestionCallback() {
                @Override
                public void onCandidates(Candidates candidates) {
                    // An empty result falls back to the session's current suggestions.
                    if (candidates.isEmpty()) {
                        candidates = session.currentSuggestions;
                    }

                    if (stopped) {
                        // For example, dispatchAndFinish(7, source) posts code 3, and its callback
                        // clears stopped and calls onCandidates(candidates, source).
                        if (finish) {
                            stopped = false;
                            ime.imeHandler.onCandidates(candidates, source);
                        } else {
                            ime.imeHandler.onCandidates(candidates);
                        }
                    }
                }
            });
        }
    }

    public void dispatch(int id) {
        synchronized (lock) {
            dispatchInternal(id, false, InputSource.UNKNOWN);
        }
    }

    public void resume() {
        synchronized (lock) {
            stopped = false;
            session.composer.resume();
        }
    }

    public void dispatchAndFinish(int id, InputSource source) {
        synchronized (lock) {
            dispatchInternal(id, true, source);
        }
    }

    public void post(final int what, final int correctionEventId,
            final Callbacks.SuggestionCallback callback) {
        // Every message uses what 1, the only case handleMessage acts on, and the caller's code
        // rides in arg1.
        handler.obtainMessage(1, what, correctionEventId, callback)
                .sendToTarget();
    }
}

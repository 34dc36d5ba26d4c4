package com.garrobex.inputmethod.telemetry;

import static com.garrobex.inputmethod.telemetry.CounterKeys.buildKey;

import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.telemetry.CounterKeys.EditCounter;

/**
 * Tracks runs of backspace presses.
 *
 * Since the tracker only has access to events provided by the caller,
 * the caller is responsible for "breaking" backspace runs when any
 * other editing events occur that would terminate the backspacing
 * behavior.
 */
class BackspaceRunTracker {

    /**
     * The TelemetrySession that owns this instance and receives the run counts.
     */
    private TelemetrySession owner = null;

    /**
     * Tracks whether we're in a BackspaceRun right now.
     */
    boolean running = false;

    /**
     * The InputSource of the current run.
     */
    InputSource runType = InputSource.UNKNOWN;

    /**
     * Builds a new instance that records its counts into the given session.
     *
     * @param session the session to target its backing telemetry
     */
    public BackspaceRunTracker(TelemetrySession session) {
        // The session must be non-null before a run ends, because both end methods call
        // owner.addCount.
        owner = session;
    }

    /**
     * Ends the active run if its InputSource is not UNKNOWN, counting it for that source.
     *
     * @see TelemetrySession
     */
    public void endRun() {
        // With an UNKNOWN source, the run stays open (running remains true) and nothing is
        // counted. Only endRunFor can close it then.
        if (!running || runType == InputSource.UNKNOWN) {
            return;
        }

        running = false;
        // One count is added per run, however many backspaces the run contained.
        owner.addCount(buildKey(EditCounter.BACKSPACE_RUN_COUNT, runType), 1L);
    }

    /**
     * Ends the active run, counting it for the given InputSource.
     * @param source the InputSource that gave us the run
     */
    public void endRunFor(InputSource source) {
        // This counts under the given source whatever runType holds, and leaves runType unchanged.
        if (!running) {
            return;
        }
        running = false;
        owner.addCount(buildKey(EditCounter.BACKSPACE_RUN_COUNT, source), 1L);
    }

}

package com.garrobex.inputmethod.telemetry;

import com.garrobex.inputmethod.core.utils.Logger2;

/**
 * Tracks active duration of events.
 * The duration measures time between the first and last event, but does not include in
 * overall duration any time more than a defined gap timeout between consecutive events.
 */
public class ActiveDurationTracker {
    private static final String logTag = "b";

    // The duration tracking state.
    // activeStart and lastEventTime are monotonic timestamps.
    boolean active;
    long activeStart;
    long lastEventTime;
    long accumulatedTime;
    int eventCount;

    // The amount of time that will elapse between consecutive events before a gap is considered.
    // So if two events are separated by more than this interval, then this time interval is
    // not included in the total active duration: {@code accumulatedTime}.
    final long gapTimeout;

    /**
     * Constructor.
     */
    public ActiveDurationTracker() {
        // This is in the same units as the timestamps passed to record, which are milliseconds for
        // uptimeMillis. An interval of exactly 5000 still counts as active.
        gapTimeout = 5000;
    }

    /**
     * Resets the tracker completely.
     */
    public void reset() {
        active = false;
        activeStart = 0;
        lastEventTime = 0;
        accumulatedTime = 0;
        eventCount = 0;
    }

    /**
     * Ends the active duration event.
     * Clears the current active period but retains accumulated time.
     */
    void flush() {
        if (active) {
            // Only the time up to the last event is added. Time between the last event and the
            // flush is never counted.
            accumulatedTime += (lastEventTime - activeStart);

            activeStart = 0;
            lastEventTime = 0;
            active = false;
        }
    }

    /**
     * @return the total amount of accumulated time
     */
    long getTotalTime() {
        // The open period is not included until flush() or a gap closes it.
        return accumulatedTime;
    }

    /**
     * @return the total number of recorded events
     */
    int getEventCount() {
        return eventCount;
    }

    boolean hasNoEvents() {
        return getEventCount() == 0;
    }

    /**
     * @param currentTime the current time, as a uptimeMillis timestamp
     * @param newEventCount the number of events represented by this call
     */
    void record(long currentTime, int newEventCount) {
        // Negative counts are rejected. Zero is allowed and just extends the active time.
        if (newEventCount < 0) {
            throw new IllegalArgumentException("expecting newEventCount >= 0");
        } else if (currentTime < lastEventTime) {
            // Equal times are allowed. A non-monotonic time is only logged, not thrown.
            Logger2.debug(logTag, "expecting currentTime to be monotonic");
            // A backwards timestamp is dropped entirely, so neither its events nor its time are
            // counted.
            return;
        }

        eventCount += newEventCount;
        if (active) {
            long interval = currentTime - lastEventTime;
            // Example: activeStart 1000, lastEventTime 3000, next event at 9000. The interval is
            // 6000, which is more than 5000, so 2000 is added and a new period starts at 9000. The
            // 6000 gap is never counted.
            if (interval > gapTimeout) {
                accumulatedTime += (lastEventTime - activeStart);
                activeStart = currentTime;
            }
            lastEventTime = currentTime;
        } else {
            // A lone event opens a period of zero length, so it adds no time until a later event
            // arrives.
            active = true;
            activeStart = currentTime;
            lastEventTime = currentTime;
        }
    }

}

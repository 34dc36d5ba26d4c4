package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.os.Handler;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

/**
 * A touch is held for DOUBLE_TAP_INTERVAL_MS and then compared with the previous touch. A repeat
 * shows the hint.
 */
public class FccTutorial {
    private TimedTutorial tutorial;

    // Track taps/swipes
    private static final long DOUBLE_TAP_INTERVAL_MS = 400;

    // Track double-taps
    private Gesture currentGesture;
    private Gesture previousGesture;
    private Handler handler;
    private DelayedCheck delayedCheck;

    public FccTutorial(Context context, KeyboardTelemetry telemetry) {
        tutorial = new TimedTutorial(context, "fcc", R.string.tutorial_fcc, 3, 240 * 3600 * 1000L, 120 * 3600 * 1000L, 1,
                3, telemetry, false);
        // Handler() binds to the looper of the constructing thread, so the delayed checks run on
        // that thread.
        handler = new Handler();
        delayedCheck = new DelayedCheck();
    }

    public boolean isFinished() {
        return tutorial.isComplete();
    }

    /**
     * Synchronized because checkGesture is also reached from the delayed Handler run.
     */
    public synchronized void onTouch(Context context, int x, int y) {
        if (tutorial.isComplete() || !tutorial.isDue())
            return;

        // Construct a Gesture object from this event
        if (currentGesture == null) {
            currentGesture = new Gesture();
        }
        // A touch before expiry reuses the pending Gesture, overwriting its position and
        // restarting its time.
        currentGesture.set(x, y);
        checkGesture(context);

    }

    /**
     * Use this for scheduled checks for the end of a double tap/swipe gesture.
     */
    public synchronized void checkGesture(Context context) {
        if (currentGesture == null) {
            // Nothing to check
            return;
        }
        // If this gesture has not expired yet
        if (!currentGesture.isExpired(DOUBLE_TAP_INTERVAL_MS)) {
            // Schedule a task to process the end of this event.
            delayedCheck.setContext(context);
            // Every call here posts another run of the same Runnable. Runs that arrive after the
            // gesture was cleared stop at the null check.
            handler.postDelayed(delayedCheck, DOUBLE_TAP_INTERVAL_MS);
            return;
        }

        // The current gesture is expired.
        if (previousGesture != null && previousGesture.isRepeatOf(currentGesture)) {
            // The previous gesture events were a double-tap.
            tutorial.show(context);
        }
        // The expired gesture becomes the one the next touch is compared with.
        previousGesture = currentGesture;
        currentGesture = null;
    }

    public void markDismissed(Context context) {
        tutorial.recordActioned(context);
    }

    private class DelayedCheck implements Runnable {
        Context context;

        void setContext(Context c) {
            context = c;
        }

        @Override
        public void run() {
            if (context != null) {
                // Check the pending gesture after the delay.
                checkGesture(context);
            }
        }
    }


    /**
     * Holds the coordinates and the time of a touch.
     */
    private static class Gesture {
        int x;
        int y;
        long timestamp;

        void set(int x, int y) {
            this.x = x;
            this.y = y;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired(long timeout) {
            // Expiry is strict. A touch set at t = 1000 with a 400 ms timeout is still live at
            // 1400 and expired at 1401.
            return (this.timestamp + timeout < System.currentTimeMillis());
        }

        boolean isRepeatOf(Gesture previous) {
            // Check for invalid values
            if (this.x == -1 || this.y == -1 || previous.x == -1 || previous.y == -1) {
                return false;
            }

            if (this.x == previous.x && this.y == previous.y) {
                return true;
            } else {
                // Check if both x and y were in any range
                if ((inRange(previous.x, this.x, this.y) ||
                        inRange(previous.y, this.x, this.y) ||
                        inRange(this.x, previous.x, previous.y))
                ) {
                    return true;
                } else {
                    return false;
                }
            }


        }

        boolean inRange(int target, int start, int end) {
            // Inclusive at both ends.
            return (start <= target && target <= end);
        }
    }

}

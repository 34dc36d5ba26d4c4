/*
 * Routes each touch gesture to one child at a time while letting the finger slide from child to
 * child. On ACTION_DOWN it copies the event and reads a delay from the FocusMoveDelayProvider.
 * Focus goes to the child under the touch point, and once the time since down reaches the delay, a
 * move that leaves that child shifts focus: the old child gets ACTION_CANCEL and the new one a
 * DOWN. Before the delay, the focused child keeps seeing the cached down position; all state
 * resets on UP or CANCEL.
 */
package com.garrobex.inputmethod.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.inputmethod.core.utils.Logger2;

/**
 * <code>DraggableFocusLinearLayout</code> is a container that moves focus between its
 * children as long as touch move events are dispatched after touch down.
 */
public class DraggableFocusLinearLayout extends LinearLayout {
    private static final String TAG = "DragableLinearLayout";

    /**
     * The default returns 0, so without a custom provider focus may move on the first move event
     * that leaves the child.
     */
    private FocusMoveDelayProvider focusMoveDelayProvider = new DefaultFocusMoveDelayProvider();
    // After focusMoveDelay focus can be moved from one child to another.
    private int focusMoveDelay;

    public static interface FocusMoveDelayProvider {
        int getFocusMoveDelay();
    }

    public static class DefaultFocusMoveDelayProvider implements FocusMoveDelayProvider {
        @Override
        public int getFocusMoveDelay() {
            return 0;
        }
    }
    // Last ACTION_DOWN event
    private MotionEvent cachedEvent;
    private View focusedView;

    public DraggableFocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFocusMoveDelayProvider(FocusMoveDelayProvider focusMoveDelayProvider) {
        if (focusMoveDelayProvider == null) {
            throw new IllegalArgumentException("Invalid null provider");
        }
        this.focusMoveDelayProvider = focusMoveDelayProvider;
    }

    /**
     * Both edges are inclusive, and the child's position comes from getX/getY, which include
     * translation, compared against event coordinates local to this layout.
     */
    private boolean isPointInView(View view, MotionEvent event) {
        final float viewL = view.getX();
        final float viewT = view.getY();
        final float viewR = viewL + view.getWidth();
        final float viewB = viewT + view.getHeight();

        final float eventX = event.getX();
        final float eventY = event.getY();

        return (eventX >= viewL && eventX <= viewR && eventY >= viewT && eventY <= viewB);
    }

    /** Returns the first child containing the event point, or null. */
    private View findTouchedChild(MotionEvent ev) {
        for (int i = 0; i < getChildCount(); i++) {
            if (isPointInView(getChildAt(i), ev)) {
                // Because the bounds are inclusive, the lower-index child wins at a shared edge.
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This is 0 for the ACTION_DOWN itself, whose event time equals its down time.
        final long eventInterval = ev.getEventTime() - ev.getDownTime();
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "dispatchTouchEvent: " + MotionEvent.actionToString(ev.getAction()) +
                    ", x " + ev.getX() + ", y " + ev.getY() + ", dt " + eventInterval);
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            cachedEvent = MotionEvent.obtain(ev);
            focusMoveDelay = focusMoveDelayProvider.getFocusMoveDelay();
        }

        boolean updateFocus = focusedView == null;
        MotionEvent eventToDispatch = ev;
        boolean handled = false;
        if (!updateFocus) {
            // Only reached with a focused child. With a 100 ms delay, a move at 50 ms takes the
            // cached branch, and at 150 ms focus moves only if the point has left the child.
            if (eventInterval ==  0) {
                // New pointer down
                updateFocus = true;
            } else if (eventInterval >= focusMoveDelay) {
                // Allow focus move only if the event is out of focused view.
                updateFocus = !isPointInView(focusedView, ev);
            } else {
                // Retain focus and dispatch the cached down event instead
                if (cachedEvent != null) {
                    Log.d(TAG, "dispatchTouchEvent: Retaining focus. Using cached event");
                    // The copy keeps the original down coordinates but takes the current action,
                    // so small early moves look stationary to the child.
                    eventToDispatch = MotionEvent.obtain(cachedEvent);
                    eventToDispatch.setAction(ev.getAction());
                }
            }
        }

        if (updateFocus) {
            View oldFocus = focusedView;
            focusedView = findTouchedChild(ev);
            if (oldFocus != focusedView) {
                if (oldFocus != null) {
                    // dispatch Cancel to old focused
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    oldFocus.dispatchTouchEvent(cancelEvent);
                }
                if (focusedView != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // This changes the incoming event, which is also eventToDispatch on this path,
                    // so the new child sees a fresh gesture start.
                    ev.setAction(MotionEvent.ACTION_DOWN);
                }
            }
        }

        if (focusedView != null) {
            try {
                // Pointer index errors from the child are logged, and the event is reported as
                // unhandled.
                handled = focusedView.dispatchTouchEvent(eventToDispatch);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Event pointerIndex out of range", e);
            }
        }

        // Checks the dispatched event's action; a cached copy carries the real action, so an UP
        // still resets.
        if (eventToDispatch.getAction() == MotionEvent.ACTION_UP ||
                eventToDispatch.getAction() == MotionEvent.ACTION_CANCEL) {
            // reset input
            focusedView = null;
            cachedEvent = null;
            focusMoveDelay = 0;
        }
        return handled;
    }
}

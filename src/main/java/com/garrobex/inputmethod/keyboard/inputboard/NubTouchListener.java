/*
 * Drives the FCC nub: the finger drags it along one axis, and each move picks a direction that
 * FccView repeats as arrow presses. The press state and down point from ACTION_DOWN set the base
 * for the offsets on each ACTION_MOVE. dispatchSwipe reads the nub's new position and keeps one
 * repeat runnable stored on the FccView. Release stops the repeat, shrinks the nub back to full
 * size and animates it home.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public final class NubTouchListener implements View.OnTouchListener {

    /**
     * Farthest the nub may move from its origin on each axis: the gap between the nub and the
     * right or down arrow, plus a peek of half the nub width times the slimming factor.
     */
    private final float horizontalRange;
    private final float verticalRange;
    private final float overshoot;
    private final float touchSlop;
    /**
     * Written on every move and read by the repeat runnable on each run, so the repeat speeds up
     * without reposting.
     */
    private long repeatDelay;

    private final float nubOriginalX;
    private final float nubOriginalY;
    private final Handler handler;

    private float downX;
    private float downY;
    private boolean pressed;
    private FccView.Direction repeatDirection;
    private final FccView fcc;
    private final FccView.FccListener listener;

    private final ImageView nub;
    private final ImageView rightArrow;
    private final ImageView leftArrow;
    private final ImageView upArrow;
    private final ImageView downArrow;

    public NubTouchListener(final FccView fcc) {
        this.fcc = fcc;
        this.handler = fcc.getHandler();
        this.listener = fcc.getListener();
        this.nub = fcc.getFccNub();
        this.downArrow = fcc.getDownFccArrow();
        this.rightArrow = fcc.getRightFccArrow();
        this.leftArrow = fcc.getLeftFccArrow();
        this.upArrow = fcc.getUpFccArrow();
        this.nubOriginalX = fcc.getFccNubOriginalX();
        this.nubOriginalY = fcc.getFccNubOriginalY();
        // Reads the current view bounds, so the ranges depend on the nub and arrows being laid out
        // when this runs.
        this.touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                fcc.getContext().getResources().getDisplayMetrics());
        float nubSlimmingFactor = 0.39999998f;
        float peek = nub.getWidth() / 2 * nubSlimmingFactor;
        horizontalRange = rightArrow.getLeft() - nub.getRight() + peek;
        verticalRange = downArrow.getTop() - nub.getBottom() + peek;
        // Used only for the vertical repeat delay: it widens the vertical range by a third.
        overshoot = verticalRange * .333333f;
    }

    @Override
    public boolean onTouch(final View nub, final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            pressed = true;
            fcc.setNubDepressed(pressed);
            downX = event.getRawX();
            downY = event.getRawY();
            fcc.sendInputEvent();
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves are handled only after a down on this listener and while the FCC is visible.
            if (pressed && fcc.isVisible()) {
                dragNub(event);
                dispatchSwipe();
                break;
            }
            // Otherwise release the nub like on an up event.
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            if (pressed) {
                pressed = false;
                fcc.setNubDepressed(pressed);
                fcc.stopRepeat();
                // Uses the field because the parameter shadows it; performClick below goes to the
                // touched view instead.
                resetScale(this.nub);
                returnNub();
                nub.performClick();
            }
            break;
        default:
            break;
        }
        // Consumes every event so the later move and up events of the gesture reach this listener.
        return true;
    }

    /**
     * Animate pressed control back to original spot.
     */
    private void returnNub() {
        long animationDurationMs = 150;
        nub.animate().x(nubOriginalX).y(nubOriginalY).setDuration(animationDurationMs);
    }

    private void resetScale(View view) {
        scaleView(view, 1, 300);
    }

    private void scaleView(View view, float scale, int duration) {
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration);
    }

    /**
     * Drag the control (and one of the directional indicators) with the
     * user's finger. Selection is done on a single axis.
     *
     * @param event
     *            Touch event to use to drag nub.
     */
    private void dragNub(final MotionEvent event) {
        float deltaX = event.getRawX() - downX;
        float deltaY = event.getRawY() - downY;

        // An axis is locked once the other axis has passed the slop and leads. For example, with
        // slop 12, deltaX 40 and deltaY 10, the vertical axis locks, Y stays at its origin and X
        // moves by 40.
        boolean verticalLocked = Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY);
        boolean horizontalLocked = Math.abs(deltaY) > touchSlop
                && Math.abs(deltaY) > Math.abs(deltaX);

        nub.setX(horizontalLocked ? nubOriginalX : nubOriginalX + clampOffset(deltaX, true));
        nub.setY(verticalLocked ? nubOriginalY : nubOriginalY + clampOffset(deltaY, false));
    }

    private float clampOffset(float delta, boolean horizontal) {
        float range = horizontal ? horizontalRange : verticalRange;
        // For example, with range 100, 130 becomes 100, -130 becomes -100 and 50 stays 50.
        return delta > range ? range : delta < -range ? -range : delta;
    }

    private void dispatchSwipe() {
        float deltaX = nub.getX() - nubOriginalX;
        // Inverted because screen Y grows downward, so a positive value means the nub is above its
        // origin and maps to UP.
        float deltaY = nubOriginalY - nub.getY();
        // Horizontal moves take priority, so the UP and DOWN branches are reached only when
        // horizontal is false.
        boolean horizontal = deltaX > touchSlop || deltaX < -touchSlop;
        if (deltaX > touchSlop) {
            repeatDelay = repeatDelayFor(150, horizontal, deltaX);
            startRepeat(FccView.Direction.RIGHT);
            updateNubScale(deltaX, horizontal);
        } else if (deltaX < -touchSlop) {
            repeatDelay = repeatDelayFor(150, horizontal, deltaX);
            startRepeat(FccView.Direction.LEFT);
            updateNubScale(deltaX, horizontal);
        } else if (deltaY > touchSlop) {
            repeatDelay = repeatDelayFor(300, horizontal, deltaY);
            startRepeat(FccView.Direction.UP);
            updateNubScale(deltaY, horizontal);
        } else if (deltaY < -touchSlop) {
            repeatDelay = repeatDelayFor(300, horizontal, deltaY);
            startRepeat(FccView.Direction.DOWN);
            updateNubScale(deltaY, horizontal);
        } else {
            fcc.stopRepeat();
            repeatDirection = null;
        }
    }

    private void updateNubScale(float delta, boolean horizontal) {
        //Start scaling the nub right after we pass the touch slop and are trying to repeat.
        float progress = progressFor(delta, horizontal);
        float scale = 1 - progress * 0.39999998f;
        scaleView(nub, scale, 0);
    }

    private float progressFor(float delta, boolean horizontal) {
        float range = horizontal ? horizontalRange : verticalRange;
        // Fraction of the travel between the slop and the range. For example, with slop 12, range
        // 100 and delta 56, it gives 44 / 88 = 0.5, and updateNubScale then scales the nub to
        // about 0.8.
        return (Math.abs(delta) - touchSlop) / (range - touchSlop);
    }

    /**
     * The longer the drag, the faster the click repeat.
     */
    private long repeatDelayFor(long hardCodedDelay, boolean horizontal, float dragDistance) {
        // The overshoot is added only to the vertical range. For example, a horizontal drag of 50
        // with range 100 gives ratio 0.5, so 150 - 75 = 75 ms.
        float range = horizontal ? horizontalRange : verticalRange + overshoot;
        float ratio = Math.abs(dragDistance) / range;
        long total = (long) (hardCodedDelay - ratio * hardCodedDelay);
        long minDelay = 5L;
        // Caps the speed for drags at or past the range, where the computed delay would be 0 or
        // lower.
        return Math.max(total, minDelay);
    }

    private void startRepeat(final FccView.Direction direction) {
        // Keeps the running repeat when the direction has not changed, so steady dragging does not
        // restart it.
        if (fcc.getRepeatRunnable() != null && repeatDirection == direction) {
            return;
        }

        fcc.stopRepeat();
        repeatDirection = direction;
        fcc.setRepeatRunnable(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onArrowPressed(direction);
                }
                // Reposts itself until fcc.stopRepeat runs, using whatever repeatDelay holds at
                // that moment.
                handler.postDelayed(this, repeatDelay);
            }
        });
        handler.postDelayed(fcc.getRepeatRunnable(), 0);
    }
}

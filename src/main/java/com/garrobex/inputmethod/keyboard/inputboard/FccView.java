/*
 * Cursor control panel sized like the keyboard: four arrow buttons nudge a nub and report steps to
 * an FccListener, holding an arrow repeats the step through a Handler, and copy, paste and select
 * buttons drive a selection mode. Touch listeners are attached lazily on the first dispatchDraw,
 * once layout has fixed the nub's resting position. setCallbacks must supply a non-null listener
 * before show or any button touch, because toggleSelectionMode and the copy and paste handlers
 * call it without a null check. Actions are reported to the listener as onActionStart/onActionEnd
 * pairs keyed by integer codes, and the floating button menu is given this view as its listener.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrobex.inputmethod.core.SoundFeedback;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.telemetry.CounterKeys;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

/**
 * Cursor control view with arrow buttons, a movable nub and copy, paste and
 * select buttons.
 */

public final class FccView extends android.support.constraint.ConstraintLayout {

    private static final String TAG = FccView.class.getSimpleName();

    /**
     * Telemetry whose session tracker counts presses of the copy, paste, select, cut and
     * select-all controls.
     */
    private final KeyboardTelemetry analytics;
    /**
     * Delay in milliseconds, read from resources, between an arrow press and its first repeat
     * tick; it goes straight to Handler.postDelayed.
     */
    private final long repeatStartDelay;
    /**
     * Milliseconds between repeat ticks after the first one while an arrow stays held.
     */
    private final long repeatInterval;
    /**
     * Pixel distance the nub slides toward a pressed arrow, derived from 15 dp in the constructor,
     * so at density 2.0 it is 30 px.
     */
    private final float caretOffset;
    /**
     * Keyboard height from DisplayUtils, used by onMeasure unless the alternate keyboard supplies
     * a non-zero layoutHeight.
     */
    private final int defaultHeight;

    private final KeyboardController keyboardInstance;
    /**
     * Set on the first dispatchDraw so that capturing the nub position and wiring the listeners
     * happen only once.
     */
    private boolean initialized;
    private boolean opening;
    private boolean closing;

    /**
     * True only while toggleSelectionMode runs, including during the listener's
     * onSelectionModeChanged callback, so isChangingSelection reports true to code called from
     * there.
     */
    private boolean changingSelection;
    /**
     * True from beginSelectAll (when a listener is set) until endSelection.
     */
    private boolean inSelection;
    /**
     * Set by the first repeat tick; tells the release handler that the nub was moved without an
     * end action and must be reset by hand.
     */
    private boolean repeating;

    private FccListener listener;
    private AvailabilityChecker availabilityChecker;
    /**
     * Runs every repeat tick; stopRepeat empties its whole queue, and getHandler hands out this
     * same instance.
     */
    private Handler handler = new Handler();
    /**
     * Pending or running repeat task; while it is non-null, a new arrow ACTION_DOWN is refused.
     */
    private Runnable repeatRunnable;
    /**
     * Built once in the constructor and reused as the end action of tap animations to bring the
     * nub back.
     */
    private Runnable resetNubRunnable;
    /**
     * Bounds of the pressed arrow in parent coordinates, captured on ACTION_DOWN and tested on
     * ACTION_MOVE.
     */
    private Rect touchBounds;

    private ImageView leftCaret;
    private ImageView rightCaret;
    private ImageView upCaret;
    private ImageView downCaret;
    private ImageView nub;
    private ImageView copyButton;
    private ImageView pasteButton;
    private ImageView selectButton;

    private FccFloatingButtonMenu floatingButtonMenu;

    private Direction direction;
    /**
     * Nub resting position, recorded on the first draw after layout; every nub animation offsets
     * from it or returns to it.
     */
    private float nubOriginalX;
    private float nubOriginalY;

    private boolean selectionMode;
    /**
     * While true, arrow presses are refused; it changes only through setNubDepressed.
     */
    private boolean nubDepressed;
    private boolean needsUnstuckShiftHack;

    public FccView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        analytics = KeyboardTelemetry.getInstance(context.getApplicationContext());
        final Resources resources = context.getResources();
        repeatStartDelay = resources.getInteger(R.integer.config_key_repeat_start_timeout);
        repeatInterval = resources.getInteger(R.integer.config_key_repeat_interval);
        caretOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics());
        resetNubRunnable = new Runnable() {
            @Override
            public void run() {
                resetNubPosition();
            }
        };
        needsUnstuckShiftHack = true;
        // Starts hidden; at this point selectionMode is false and floatingButtonMenu is null, so
        // hide only clears the handler and never reaches the listener.
        hide();
        keyboardInstance = KeyboardController.getInstance();
        defaultHeight = DisplayUtils.getKeyboardHeight(resources);
    }

    public FccListener getListener() {
        return listener;
    }

    public ImageView getLeftFccArrow() {
        return leftCaret;
    }

    public ImageView getRightFccArrow() {
        return rightCaret;
    }

    public ImageView getUpFccArrow() {
        return upCaret;
    }

    public ImageView getDownFccArrow() {
        return downCaret;
    }

    public ImageView getFccNub() {
        return nub;
    }

    public float getFccNubOriginalX() {
        return nubOriginalX;
    }

    public float getFccNubOriginalY() {
        return nubOriginalY;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Overrides View.getHandler to return this view's own Handler, which exists even before the
     * view is attached; anything posted to it is removed by stopRepeat.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    public Runnable getRepeatRunnable() {
        return repeatRunnable;
    }

    public void setNubDepressed(final boolean nubDepressed) {
        this.nubDepressed = nubDepressed;
    }

    /**
     * Any non-null runnable set here also blocks new arrow presses until stopRepeat clears it.
     */
    public void setRepeatRunnable(final Runnable repeatRunnable) {
        this.repeatRunnable = repeatRunnable;
    }

    public boolean isOpening() {
        return opening;
    }

    public void setOpening(final boolean opening) {
        this.opening = opening;
    }

    public boolean isClosing() {
        return closing;
    }

    public void setClosing(final boolean closing) {
        this.closing = closing;
    }

    public boolean isChangingSelection() {
        return changingSelection;
    }

    public boolean isNeedsUnstuckShiftHack() {
        return needsUnstuckShiftHack;
    }

    public void setNeedsUnstuckShiftHack(final boolean needsUnstuckShiftHack) {
        this.needsUnstuckShiftHack = needsUnstuckShiftHack;
    }

    public boolean isInSelection() {
        return inSelection;
    }

    /**
     * Sets the listener and the availability checker. A null listener also
     * detaches the floating button menu and stops any repeat.
     *
     * @param fccListener         receives the actions of this view
     * @param availabilityChecker tells whether copying is available
     */

    public void setCallbacks(final FccListener fccListener, final AvailabilityChecker availabilityChecker) {
        if (fccListener == null) {
            if (floatingButtonMenu != null) {
                floatingButtonMenu.setListener(null);
                floatingButtonMenu = null;
            }
            stopRepeat();
        }
        listener = fccListener;
        // The checker is stored even when the listener is null; a null checker makes canCopy
        // return false.
        this.availabilityChecker = availabilityChecker;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views are looked up once inflation finishes; the listeners attached in
        // dispatchDraw rely on these fields.
        leftCaret = (ImageView) findViewById(R.id.left_fcc_caret);
        rightCaret = (ImageView) findViewById(R.id.right_fcc_caret);
        upCaret = (ImageView) findViewById(R.id.up_fcc_caret);
        downCaret = (ImageView) findViewById(R.id.down_fcc_caret);
        nub = (ImageView) findViewById(R.id.fcc_nub);
        copyButton = (ImageView) findViewById(R.id.copy);
        pasteButton = (ImageView) findViewById(R.id.paste);
        selectButton = (ImageView) findViewById(R.id.select);
        floatingButtonMenu = (FccFloatingButtonMenu) findViewById(R.id.fcc_floating_button_menu);
    }

    @Override
    public void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs on the first draw because only after layout do nub.getX and getY hold the resting
        // position; touch listeners are attached at the same time, so touches before the first
        // draw get no handling.
        if (!initialized) {
            initialized = true;
            nubOriginalX = nub.getX();
            nubOriginalY = nub.getY();
            setArrowTouchListeners();
            setActionButtonListeners();
            nub.setOnTouchListener(new NubTouchListener(this));
            floatingButtonMenu.setListener(this);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Resources resources = getContext().getResources();
        // Width is the keyboard width plus horizontal padding.
        int width = DisplayUtils.getKeyboardWidth(resources) + getPaddingLeft() + getPaddingRight();
        int height = defaultHeight;
        final Keyboard2 alternateKeyboard = keyboardInstance.getAlternateKeyboard();
        // A non-zero layoutHeight from the alternate keyboard replaces the default height; zero or no
        // alternate keyboard keeps defaultHeight.
        if (alternateKeyboard != null && alternateKeyboard.layoutHeight != 0) {
            height = alternateKeyboard.layoutHeight;
        }
        // Measured height adds vertical padding to the chosen height; for example, padding of 8
        // top and bottom around 600 gives 616.
        setMeasuredDimension(width,
                getPaddingTop() + height + getPaddingBottom());
        // Children are then measured against EXACTLY specs of that size, so ConstraintLayout lays
        // them out inside the fixed box.
        final int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    private boolean canCopy() {
        return availabilityChecker != null && availabilityChecker.isAvailable();
    }

    public void show() {
        // Button states are refreshed first, so paste and copy reflect the clipboard and the
        // checker at the moment of showing.
        updateButtonStates();
        // toggleSelectionMode flips the mode, so this enters selection mode from the false state
        // that hide leaves behind; a listener must already be set.
        if (canCopy()) {
            toggleSelectionMode(-1);
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
        // Clearing the handler queue drops any pending repeat tick.
        stopRepeat();
        // Leaving selection mode here means the next show starts with selectionMode false.
        if (selectionMode) {
            toggleSelectionMode(-1);
        }
        if (floatingButtonMenu != null) {
            floatingButtonMenu.collapse();
        }
    }

    /**
     * Toggles whether the FCC is in selection mode and makes the required
     * callbacks for that state change
     *
     * @param opStartedFrom (to be passed as an analog of keycode to call the onActionStart
     *                      and onActionEnd for selection)
     */
    private void toggleSelectionMode(final int opStartedFrom) {
        changingSelection = true;
        selectionMode = !selectionMode;
        // The listener is called with no null check, so every path here needs a non-null listener
        // from setCallbacks first.
        listener.onSelectionModeChanged(opStartedFrom);
        // Entering selection mode swaps the select icon and all four arrows to active images;
        // leaving restores only the select icon.
        if (selectionMode) {
            selectButton.setImageResource(R.drawable.ic_select_selecting_mode_45dp);
            leftCaret.setImageResource(R.drawable.ic_arrow_active_left_33dp);
            rightCaret.setImageResource(R.drawable.ic_arrow_active_right_33dp);
            upCaret.setImageResource(R.drawable.ic_arrow_active_up_33dp);
            downCaret.setImageResource(R.drawable.ic_arrow_active_down_33dp);
        } else {
            selectButton.setImageResource(R.drawable.ic_fcc_shift_active_45dp);
        }
        changingSelection = false;
    }

    /**
     * Sets the touch listeners for the FCC arrow buttons
     */

    private void setArrowTouchListeners() {
        leftCaret.setOnTouchListener(createArrowTouchListener(Direction.LEFT));

        rightCaret.setOnTouchListener(createArrowTouchListener(Direction.RIGHT));

        upCaret.setOnTouchListener(createArrowTouchListener(Direction.UP));

        downCaret.setOnTouchListener(createArrowTouchListener(Direction.DOWN));
    }

    /**
     * Set listeners for buttons in FCC keyboard layout
     */

    private void setActionButtonListeners() {
        copyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // DOWN plays feedback and opens action 31. UP closes it with the same code after
                // refreshing the buttons, leaving selection mode with origin 1 and collapsing the
                // menu.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendInputEvent();
                        listener.onActionStart(31);
                        break;
                    case MotionEvent.ACTION_UP:
                        updateButtonStates();
                        if (selectionMode) {
                            toggleSelectionMode(1);
                        }
                        if (floatingButtonMenu != null) {
                            floatingButtonMenu.collapse();
                        }
                        analytics.getSessionTracker()
                                .recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_FCC_COPY_BUTTON_PRESSED_COUNT);
                        listener.onActionEnd(31);
                        Toast.makeText(getContext(), R.string.clipboard_copy_toast_message, Toast.LENGTH_SHORT).show();
                        // performClick fires any click listener and the accessibility click event,
                        // since returning true consumes the touch itself.
                        v.performClick();
                        break;
                }
                return true;
            }
        });
        pasteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendInputEvent();
                        listener.onActionStart(50);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Unlike copy, paste leaves selection mode with origin -1, and does so
                        // before refreshing the buttons.
                        if (selectionMode) {
                            toggleSelectionMode(-1);
                        }
                        updateButtonStates();
                        if (floatingButtonMenu != null) {
                            floatingButtonMenu.collapse();
                        }
                        analytics.getSessionTracker()
                                .recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_FCC_PASTE_BUTTON_PRESSED_COUNT);
                        listener.onActionEnd(50);
                        v.performClick();
                        break;
                }
                return true;
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both branches flip the mode with origin 1; only leaving selection mode also
                // collapses the menu.
                if (selectionMode) {
                    if (floatingButtonMenu != null) {
                        floatingButtonMenu.collapse();
                    }
                    toggleSelectionMode(1);
                } else {
                    toggleSelectionMode(1);
                }
                // Feedback plays and the button states refresh after the toggle in either branch.
                sendInputEvent();
                updateButtonStates();
                analytics.getSessionTracker()
                        .recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_FCC_SELECTION_MODE_BUTTON_PRESSED_COUNT);
            }
        });
    }

    /**
     * Creates the OnTouchListener for the arrow buttons on the FCC keyboard
     * interface
     *
     * @param direction the direction of the arrow button
     * @return OnTouchListener for the FCC arrow buttons
     */

    private View.OnTouchListener createArrowTouchListener(final Direction direction) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // A press is refused while the nub is held or another arrow's repeat is
                        // pending; returning false on ACTION_DOWN means the later events of this
                        // gesture are not delivered here.
                        if (nubDepressed || repeatRunnable != null) {
                            return false;
                        }
                        // A tap shifts the nub toward the arrow, and resetNubRunnable brings it
                        // back when the 75 ms animation ends.
                        animateNub(direction, true);
                        touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                        // The first step is reported at once; startRepeat schedules further steps
                        // after repeatStartDelay.
                        if (listener != null) {
                            listener.onArrowPressed(direction);
                        }

                        startRepeat(direction);
                        sendInputEvent();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Event coordinates are relative to the arrow, so adding its left and top
                        // maps them into the parent space of touchBounds. For example, an arrow
                        // spanning x 100 to 160, touched at local x 70, tests 170, which is
                        // outside, so the move falls through to release.
                        if (touchBounds.contains(v.getLeft() + (int) event.getX(),
                                v.getTop() + (int) event.getY())) {
                            break;
                        }
                    // Reached on release, on cancel, or on a move that left the arrow.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Only a repeat leaves the nub displaced without an end action, so it is
                        // reset here; a tap's animation returns on its own.
                        if (repeating) {
                            resetNubPosition();
                            repeating = false;
                        }
                        // Clearing repeatRunnable lets every arrow accept presses again.
                        stopRepeat();
                        v.performClick();
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Animates the fcc nub to reflect its new position when an FCC arrow is
     * pressed
     *
     * @param newDirectionEnum - The direction enum to tell us which direction to shift
     *                         the FCC nub in
     * @param withAnimationEnd whether the nub moves back to its original position
     *                         when the animation ends
     */

    private void animateNub(final Direction newDirectionEnum, final boolean withAnimationEnd) {
        direction = newDirectionEnum;
        ViewPropertyAnimator animator = null;
        // Screen y grows downward, so UP subtracts the offset: with originalY 200 and an offset of
        // 30, the nub animates to y 170.
        switch (direction) {
            case UP:
                animator = nub.animate().y(nubOriginalY - caretOffset);
                break;
            case RIGHT:
                animator = nub.animate().x(nubOriginalX + caretOffset);
                break;
            case DOWN:
                animator = nub.animate().y(nubOriginalY + caretOffset);
                break;
            case LEFT:
                animator = nub.animate().x(nubOriginalX - caretOffset);
                break;
        }
        if (animator != null) {
            animator.setDuration(75);
            // Tap animations return the nub through resetNubRunnable; repeat ticks pass false, so
            // the nub stays displaced until release.
            if (withAnimationEnd) {
                animator.withEndAction(resetNubRunnable);
            }
        }
    }

    /**
     * Animates the nub back to its original position.
     */

    private ViewPropertyAnimator resetNubPosition() {
        // Moves both axes back to the recorded resting point over 125 ms.
        return nub.animate().x(nubOriginalX).y(nubOriginalY).setDuration(125);
    }

    public enum Direction {LEFT, RIGHT, UP, DOWN}

    /**
     * Simulates key-pressing when FCC arrow is pressed and held.
     *
     * @param direction the direction of the held arrow
     */

    private void startRepeat(final Direction direction) {
        // Any earlier repeat task is removed before a new one replaces the field.
        handler.removeCallbacks(repeatRunnable);
        // Each tick reports the arrow and reposts itself after repeatInterval; the first tick also
        // moves the nub without auto-return and plays feedback. With a 400 ms delay and a 50 ms
        // interval, holding for 600 ms gives the press report at 0 plus ticks at 400, 450, 500,
        // 550 and 600.
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (!repeating) {
                        animateNub(direction, false);
                        sendInputEvent();
                        repeating = true;
                    }
                    listener.onArrowPressed(direction);
                }
                // Reposting happens even with no listener, so ticks continue until stopRepeat
                // clears the handler.
                handler.postDelayed(this, repeatInterval);
            }
        };
        handler.postDelayed(repeatRunnable, repeatStartDelay);
    }

    /**
     * Triggers key feedback for this view.
     */

    public void sendInputEvent() {
        SoundFeedback.getInstance().performFeedback(-42, this);
    }

    /**
     * Stops the simulation of repeat presses when an arrow button is released.
     */

    public void stopRepeat() {
        // Passing null removes every callback and message on this handler, not only
        // repeatRunnable; clearing the field re-enables arrow presses.
        handler.removeCallbacksAndMessages(null);
        repeatRunnable = null;
    }

    /**
     * Tells you if there is text in the clipboard
     *
     * @return true if the clipboard holds non-empty plain or HTML text
     */

    public boolean hasClipboardText() {
        final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        String clip = null;
        boolean hasMime = false;

        // The description is null when the clipboard holds nothing; the text is extracted whether
        // or not the MIME check passed.
        final ClipDescription clipData = clipboard.getPrimaryClipDescription();
        if (clipData != null && (clipData.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || clipData.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
            hasMime = true;
        }
        clip = ClipboardAdapter.ClipItem.getClipText(clipboard.getPrimaryClip());

        // All three must hold: a plain or HTML MIME type, non-null text, and text that is not
        // empty.
        return hasMime && clip != null && !clip.equals("");
    }

    /**
     * Updates the image and enabled states of the copy and paste buttons.
     */

    public void updateButtonStates() {
        // Paste follows the clipboard and copy follows the availability checker; each image is
        // picked from the enabled state just set, and the menu's cut option follows copy.
        final boolean pasteAvailable = hasClipboardText();
        final boolean copyAvailable = canCopy();
        pasteButton.setEnabled(pasteAvailable);
        pasteButton.setImageResource(pasteButton.isEnabled() ? R.drawable.ic_fcc_paste_active_45dp
                : R.drawable.ic_fcc_paste_45dp);
        copyButton.setEnabled(copyAvailable);
        copyButton.setImageResource(copyButton.isEnabled() ? R.drawable.ic_fcc_copy_active_45dp
                : R.drawable.ic_fcc_copy_45dp);
        floatingButtonMenu.setCutEnabled(copyAvailable);
    }

    /**
     * Opens action 52 and shows the copy toast; the matching onActionEnd(52) is sent by cut.
     * Nothing happens without a listener.
     */
    public void copy() {
        if (listener != null) {
            listener.onActionStart(52);
            Toast.makeText(getContext(), R.string.clipboard_copy_toast_message, Toast.LENGTH_SHORT).show();
        }
    }

    public void cut() {
        if (listener != null) {
            listener.onActionEnd(52);
            // Cut leaves selection mode with origin 0, distinct from the 1 and -1 used elsewhere.
            if (selectionMode) {
                toggleSelectionMode(0);
            }
            updateButtonStates();
            analytics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_FCC_CUT_BUTTON_PRESSED_COUNT);
        }
    }

    public void beginSelectAll() {
        if (listener != null) {
            // inSelection is set only when a listener exists, while endSelection clears it
            // unconditionally.
            inSelection = true;
            listener.onActionStart(29);
        }

    }

    public void selectAll() {
        if (listener != null) {
            // Closes the action 29 opened by beginSelectAll; inSelection stays true until
            // endSelection.
            listener.onActionEnd(29);
            analytics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_FCC_SELECT_ALL_BUTTON_PRESSED_COUNT);
        }
    }

    public void endSelection() {
        // Cleared before the availability check, so it resets even when copying is unavailable;
        // selection mode is then entered only if copying is available and the mode is off.
        inSelection = false;
        if (!canCopy()) {
            return;
        }
        if (!selectionMode) {
            toggleSelectionMode(-1);
        }
    }

    /**
     * Receives actions as start/end pairs keyed by integer codes (31, 50, 52 and 29 here), arrow
     * steps, and selection mode changes tagged with the origin passed to toggleSelectionMode: -1,
     * 0 or 1.
     */
    public interface FccListener {
        void onActionStart(int keyCode);

        void onArrowPressed(Direction direction);

        void onActionEnd(int keyCode);

        void onSelectionModeChanged(int action);
    }

    /**
     * Source for canCopy; with no checker set, copying counts as unavailable.
     */
    public interface AvailabilityChecker {
        boolean isAvailable();
    }
}

/*
 * Drives typing from a single active pointer: onTouchEvent routes that pointer to onDown, onMove
 * and onUp, which share the touch fields (down point, pressed key, gesture, more-keys panel) and
 * report to the listener. Timed work runs through handler runnables: long press, delete repeat,
 * delayed preview hide and highlight clear. cancelAllOngoingEvents resets all touch state and runs
 * before every new touch and keyboard swap. onDraw layers the press and highlight shades, the
 * swipe trail and the panel over the superclass's keys. Touches are ignored until a keyboard is
 * set.
 */
package com.garrobex.inputmethod.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.CursorAnchorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.core.KeyCodes;
import com.garrobex.inputmethod.keyboard.internal.KeyCache;
import com.garrobex.inputmethod.keyboard.internal.KeySpecParser;
import com.garrobex.inputmethod.keyboard.internal.KeyboardTextSet;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

/**
 * The touch keyboard: draws the keyboard's keys and turns touches into {@link KeyboardListener}
 * calls. A tap gives onPressKey and onReleaseKey with the key's code; a held delete key repeats;
 * a held key with more keys opens their panel, where sliding picks one and lifting commits it.
 * With the gesture settings on, a slide across letters is swipe input (onStartBatch,
 * onPointerMove, onEndBatch), a slide on the space bar that dwells moves the cursor, and flicks
 * send the gesture codes (-17 up: prediction, -18 left: delete a word, -19 down: symbols, -10
 * along the space bar: next language).
 */
public class MainKeyboardView extends SimplifiedKeyboardView {

    /**
     * The gesture a touch has turned into; onMove chooses it at most once per touch.
     */
    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_BATCH = 1;
    private static final int GESTURE_CURSOR = 2;

    private static final int CODE_PREDICTION_SWIPE = -17;
    private static final int CODE_DELETE_SWIPE = -18;
    private static final int CODE_SYMBOL_SWIPE = -19;
    /**
     * Sent once for each cursor step while sliding on the space bar.
     */
    private static final int CODE_CURSOR_RIGHT = -30;
    private static final int CODE_CURSOR_LEFT = -31;

    /**
     * Delete starts repeating after 400 ms and then repeats every 50 ms, so a one-second hold
     * sends 13 repeats.
     */
    private static final int REPEAT_START_DELAY = 400;
    private static final int REPEAT_INTERVAL = 50;
    /**
     * How long, in ms, an animated highlight stays on.
     */
    private static final int HIGHLIGHT_DURATION = 300;

    private final KeyDetector keyDetector = new KeyDetector();
    private final KeyCache keyCache = new KeyCache();
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trail = new Path();
    /**
     * How far a finger must move before a touch counts as a slide.
     */
    private final int touchSlop;

    /**
     * Never null: a null listener is replaced by the empty one, so calls need no null checks.
     */
    private KeyboardListener listener = KeyboardListener.EMPTY_LISTENER;
    private KeyboardTelemetry telemetry;
    private CursorAnchorInfo cursorAnchor;

    private boolean previewEnabled;
    private int previewDismissDelay;
    private PopupWindow previewPopup;
    private TextView previewText;

    private boolean swipeInput;
    private boolean swipeTrail;
    private boolean swipePreview;
    private boolean swipeDelete;
    private boolean swipeCursor;
    private boolean swipeSpace;
    private boolean swipeSelect;

    private boolean hintsEnabled = true;
    private boolean mappedMode;
    private Key highlightedKey;

    // The touch in progress.
    private Key pressedKey;
    /**
     * The key the touch began on. Unlike pressedKey, it stays fixed while the finger slides across
     * other keys, and it decides which gesture can start.
     */
    private Key downKey;
    private int downX;
    private int downY;
    private long downTime;
    private int lastX;
    private int lastY;
    private int gesture;
    private int activePointerId = -1;
    /**
     * Cursor steps already sent during this touch, so each move sends only the difference.
     */
    private int cursorSteps;
    /**
     * Set when a long press acted, so lifting the finger sends no release.
     */
    private boolean longPressHandled;
    private boolean repeated;
    /**
     * Non-null while a held key's more keys are shown; every move then selects within the panel.
     */
    private MoreKeysPanel moreKeysPanel;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            onLongPress();
        }
    };

    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressedKey != null) {
                // Each tick is a whole stroke; repeated tells onUp not to send one more release.
                listener.onPressKey(pressedKey.getCode(), lastX, lastY, System.currentTimeMillis(), false);
                listener.onReleaseKey(pressedKey.getCode(), false);
                repeated = true;
                // Reposts itself until onUp or a cancel removes it.
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    private final Runnable hidePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            if (previewPopup != null) {
                previewPopup.dismiss();
            }
        }
    };

    private final Runnable clearHighlightRunnable = new Runnable() {
        @Override
        public void run() {
            highlightedKey = null;
            invalidate();
        }
    };

    public MainKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mainKeyboardViewStyle);
    }

    public MainKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setKeyboard(Keyboard2 keyboard) {
        // The old keyboard's touch state is cancelled first, as its keys are no longer on screen.
        cancelAllOngoingEvents();
        keyCache.clear();
        for (Key key : keyboard.getKeys()) {
            keyCache.intern(key);
        }
        // Keys are drawn offset by the padding (see drawOverKey), so the detector gets the padding
        // as a negative offset.
        keyDetector.setKeyboard(keyboard, -getPaddingLeft(), -getPaddingTop());
        highlightedKey = null;
        super.setKeyboard(keyboard);
    }

    public void setKeyboardActionListener(KeyboardListener listener) {
        this.listener = listener != null ? listener : KeyboardListener.EMPTY_LISTENER;
    }

    public void setTelemetry(KeyboardTelemetry telemetry) {
        this.telemetry = telemetry;
    }

    /** @param delay how long (ms) the preview stays after the key is released */
    public void setKeyPreviewSettings(boolean enabled, int delay) {
        previewEnabled = enabled;
        previewDismissDelay = delay;
        // Turning previews off also hides a preview already on screen.
        if (!enabled) {
            dismissPreview();
        }
    }

    public void setGestureSettings(boolean swipeInput, boolean swipeTrail, boolean swipePreview,
            boolean swipeDelete, boolean swipeCursor, boolean swipeSpace, boolean swipeSelect) {
        this.swipeInput = swipeInput;
        this.swipeTrail = swipeTrail;
        this.swipePreview = swipePreview;
        this.swipeDelete = swipeDelete;
        this.swipeCursor = swipeCursor;
        this.swipeSpace = swipeSpace;
        this.swipeSelect = swipeSelect;
    }

    public void setCursorAnchor(CursorAnchorInfo cursorAnchor) {
        this.cursorAnchor = cursorAnchor;
    }

    public void setHintsEnabled(boolean enabled) {
        hintsEnabled = enabled;
        invalidate();
    }

    public void setMappedMode(boolean mapped) {
        mappedMode = mapped;
        invalidate();
    }

    /** Shows the shift key as latched or not. */
    public void setShiftLatched(boolean latched) {
        final Keyboard2 keyboard = getKeyboard();
        final Key shift = keyboard != null ? keyboard.getKeyByCode(KeyCodes.SHIFT) : null;
        // Does nothing when no keyboard is shown or the keyboard has no shift key.
        if (shift != null) {
            shift.setSelected(latched);
            invalidate();
        }
    }

    public void setHardwareAcceleratedDrawingEnabled(boolean enabled) {
        // Only turns the hardware layer on; false leaves the layer type unchanged.
        if (enabled) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /** The label texts of the keyboard shown. */
    public KeyboardTextSet getKeyVisualAttribute() {
        final Keyboard2 keyboard = getKeyboard();
        return keyboard != null ? keyboard.textsSet : null;
    }

    /** True while an alphabet keyboard (not symbols, emoji or a bar) is shown. */
    public boolean isShowingMainKeyboard() {
        final Keyboard2 keyboard = getKeyboard();
        // The alphabet loadouts, elements 0-4, are the ones below the first symbols element.
        return keyboard != null && keyboard.keyboardId != null
                && keyboard.keyboardId.elementId < KeyboardId.ELEMENT_SYMBOLS;
    }

    public void refreshKeyboard() {
        requestLayout();
        invalidate();
    }

    public void resetKeyboard() {
        cancelAllOngoingEvents();
        clearMappedState();
    }

    /** Marks the key a hardware key stands for in mapped mode; with animate, only for a moment. */
    public void highlightKey(Key key, boolean animate) {
        handler.removeCallbacks(clearHighlightRunnable);
        highlightedKey = keyCache.intern(key);
        // Without animate, the highlight stays until clearComposition, a new keyboard or another
        // highlight replaces it.
        if (animate) {
            handler.postDelayed(clearHighlightRunnable, HIGHLIGHT_DURATION);
        }
        invalidate();
    }

    public void clearMappedState() {
        mappedMode = false;
        clearComposition();
    }

    /** Drops the highlighted (pending) mapped key. */
    public void clearComposition() {
        handler.removeCallbacks(clearHighlightRunnable);
        highlightedKey = null;
        invalidate();
    }

    /** Closes the more-keys panel and the key preview. */
    public void hideCandidates() {
        closeMoreKeys();
        dismissPreview();
    }

    /** Shows the preview of the key held or highlighted again. */
    public void showPopups() {
        // The held key takes precedence over the highlighted one.
        final Key key = pressedKey != null ? pressedKey : highlightedKey;
        if (key != null) {
            showPreview(key);
        }
    }

    /** True while a key is held, a more-keys panel is open or a mapped key waits. */
    public boolean hasPendingInput() {
        return pressedKey != null || moreKeysPanel != null || highlightedKey != null;
    }

    public void dismissAllPopups() {
        closeMoreKeys();
        dismissPreview();
    }

    /** Ends the touch in progress: the pending key and gesture are cancelled. */
    public void cancelAllOngoingEvents() {
        // Callbacks are removed first, so a pending long press or repeat cannot fire into the
        // reset state.
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(repeatRunnable);
        // The listener hears of a cancel only when something was pending; an idle reset sends
        // nothing.
        if (pressedKey != null || gesture != GESTURE_NONE || moreKeysPanel != null) {
            listener.onCancelInput();
        }
        closeMoreKeys();
        dismissPreview();
        pressedKey = null;
        downKey = null;
        gesture = GESTURE_NONE;
        trail.reset();
        releaseCurrentKey();
    }

    public void prepareForReplacement() {
        cancelAllOngoingEvents();
    }

    public void release() {
        cancelAllOngoingEvents();
        listener = KeyboardListener.EMPTY_LISTENER;
        telemetry = null;
        previewPopup = null;
        clearIcons();
    }

    @Override
    public Key detectKey(int x, int y) {
        return getKeyboard() != null ? keyDetector.getKeyAt(x, y) : null;
    }

    @Override
    protected String getHintText(Key key) {
        return hintsEnabled && !mappedMode ? super.getHintText(key) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getKeyboard() == null) {
            return false;
        }
        // One finger types at a time: a second finger ends the first one's key and takes over.
        final int action = event.getActionMasked();
        // Moves follow the active pointer by id, while other actions concern the pointer that
        // changed. An index below 0 means the active pointer is gone (id -1 after its lift), and
        // the event is consumed without handling.
        final int index = action == MotionEvent.ACTION_MOVE
                ? event.findPointerIndex(activePointerId) : event.getActionIndex();
        if (index < 0) {
            return true;
        }
        final int x = (int) event.getX(index);
        final int y = (int) event.getY(index);
        final boolean active = event.getPointerId(index) == activePointerId;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (activePointerId >= 0) {
                    // The first finger's key is finished at its last position before the new
                    // finger takes over.
                    onUp(lastX, lastY, event);
                }
                // fall through
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(index);
                listener.onTouchEvent(InputSource.fromEvent(event));
                onDown(x, y, event.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(x, y, event.getEventTime());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A lift of any finger other than the active one is ignored.
                if (active) {
                    activePointerId = -1;
                    onUp(x, y, event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                cancelAllOngoingEvents();
                break;
            default:
                break;
        }
        return true;
    }

    private void onDown(int x, int y, long time) {
        // A new touch first ends whatever the previous touch left pending.
        cancelAllOngoingEvents();
        downX = lastX = x;
        downY = lastY = y;
        downTime = time;
        cursorSteps = 0;
        longPressHandled = false;
        repeated = false;
        final Key key = detectKey(x, y);
        // Empty space, disabled keys and intercepted keys start no press and no gesture, but the
        // touch can still end as a flick in onUp.
        if (key == null || !key.isEnabled() || listener.onInterceptKey(key.getCode())) {
            return;
        }
        // The listener hears of the press before the key counts as held, so a held key is
        // pending input only for the keys pressed after it. The press may switch the keyboard
        // (shift), which cancels the touch: the key touched stays the one a gesture starts from.
        listener.onPressKey(key.getCode(), x, y, time, false);
        downKey = key;
        setPressedKey(key);
        // Delete repeats while held instead of getting a long press.
        if (key.getCode() == KeyCodes.DELETE) {
            handler.postDelayed(repeatRunnable, REPEAT_START_DELAY);
        } else {
            handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
        }
    }

    private void onMove(int x, int y, long time) {
        lastX = x;
        lastY = y;
        if (moreKeysPanel != null) {
            moreKeysPanel.select(x, y);
            invalidate();
            return;
        }
        final int dx = x - downX;
        // Runs on every move past the slop until a gesture starts; the slop test uses the larger
        // of the two distances.
        if (gesture == GESTURE_NONE && downKey != null
                && Math.max(Math.abs(dx), Math.abs(y - downY)) > touchSlop) {
            final Key key = detectKey(x, y);
            if (swipeCursor && downKey.getCode() == ' ') {
                // A quick flick switches the language as the finger lifts; a slide that dwells
                // past the tap time moves the cursor.
                if (time - downTime >= ViewConfiguration.getTapTimeout()) {
                    startGesture(GESTURE_CURSOR);
                }
            } else if (swipeInput && isLetter(downKey) && key != null && key != downKey && isLetter(key)) {
                // A quick flick gives its code as the finger lifts; a path that takes longer than
                // the tap time is swipe input.
                if (time - downTime >= ViewConfiguration.getTapTimeout()) {
                    startGesture(GESTURE_BATCH);
                    trail.moveTo(downX, downY);
                    listener.onStartBatch();
                    // The down point is replayed as the batch's first point and flagged as on a
                    // new key.
                    listener.onPointerMove(downX, downY, true);
                }
            } else if (pressedKey != null && key != null && key != pressedKey && key.isEnabled()
                    && pressedKey.getCode() != KeyCodes.DELETE) {
                // The finger slid to another key: that key is the one typed.
                handler.removeCallbacks(longPressRunnable);
                // Sliding off delete never switches keys, as the condition excludes it, so its
                // repeat goes on; for other keys, the long-press timer restarts on the new key.
                listener.onReleaseKey(pressedKey.getCode(), true);
                setPressedKey(key);
                listener.onPressKey(key.getCode(), x, y, System.currentTimeMillis(), false);
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            }
        }
        if (gesture == GESTURE_BATCH) {
            trail.lineTo(x, y);
            final Key key = detectKey(x, y);
            // Only a change of key updates the pressed key and flags the point as a new key.
            final boolean newKey = key != null && key != pressedKey;
            if (newKey) {
                setPressedKey(key);
            }
            listener.onPointerMove(x, y, newKey);
            if (swipeTrail) {
                invalidate();
            }
        } else if (gesture == GESTURE_CURSOR) {
            // A 120 px key gives a 60 px step: dx 190 is 3 steps and sends three right codes, and
            // coming back to dx 50 gives 0 and sends three left codes. Division truncates toward
            // zero, so dx -70 is one step left.
            final int step = Math.max(downKey.getHeight() / 2, 1);
            final int steps = dx / step;
            while (cursorSteps < steps) {
                sendCode(CODE_CURSOR_RIGHT, x, y, true);
                cursorSteps++;
            }
            while (cursorSteps > steps) {
                sendCode(CODE_CURSOR_LEFT, x, y, true);
                cursorSteps--;
            }
        }
    }

    private void onUp(int x, int y, MotionEvent event) {
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(repeatRunnable);
        if (moreKeysPanel != null) {
            moreKeysPanel.select(x, y);
            // The lift point makes the final selection, so a last slide before lifting counts.
            commitMoreKey(x, y);
        } else if (gesture == GESTURE_BATCH) {
            listener.onEndBatch();
        } else if (gesture == GESTURE_NONE) {
            // Flicks are checked only when no gesture started, including touches that began on no
            // key.
            final int code = flickCode(x - downX, y - downY);
            if (code != 0) {
                // The press sent on down is cancelled, so the flick does not also type the key.
                listener.onCancelInput();
                sendCode(code, x, y, true);
                if (telemetry != null) {
                    telemetry.getSessionTracker().recordGesture(code, event);
                }
            } else if (pressedKey != null && !longPressHandled && !repeated) {
                // A repeating key already sent a stroke on every repeat.
                listener.onReleaseKey(pressedKey.getCode(), false);
                // The preview stays for the set delay, so even a fast tap shows it.
                handler.postDelayed(hidePreviewRunnable, previewDismissDelay);
            }
        }
        // A cursor gesture needs no ending call; every lift clears the touch state and ends with
        // onRelease.
        pressedKey = null;
        downKey = null;
        gesture = GESTURE_NONE;
        trail.reset();
        releaseCurrentKey();
        listener.onRelease();
    }

    /** The gesture code of a flick of (dx, dy), or 0 when the move is no flick that is on. */
    private int flickCode(int dx, int dy) {
        final int adx = Math.abs(dx);
        final int ady = Math.abs(dy);
        // A horizontal flick needs more than a quarter of the view's width and over twice the
        // vertical distance: on a 1080 px view, dx -300 with dy 100 qualifies. On the space bar
        // with swipeSpace, either direction switches language; elsewhere only a left flick counts,
        // as delete.
        if (adx > getWidth() / 4 && adx > 2 * ady) {
            if (downKey != null && downKey.getCode() == ' ' && swipeSpace) {
                return KeyCodes.LANGUAGE_SWITCH;
            }
            return dx < 0 && swipeDelete ? CODE_DELETE_SWIPE : 0;
        }
        // A vertical flick likewise needs a quarter of the height: up gives prediction, down gives
        // symbols.
        if (ady > getHeight() / 4 && ady > 2 * adx) {
            if (dy < 0) {
                return swipePreview ? CODE_PREDICTION_SWIPE : 0;
            }
            return swipeSelect ? CODE_SYMBOL_SWIPE : 0;
        }
        return 0;
    }

    private void startGesture(int type) {
        gesture = type;
        handler.removeCallbacks(longPressRunnable);
        dismissPreview();
        if (type == GESTURE_CURSOR) {
            // The space press sent on down is cancelled, since the slide moves the cursor instead
            // of typing a space.
            listener.onCancelInput();
        }
    }

    private void onLongPress() {
        final Key key = pressedKey;
        // A long press does nothing once a gesture has started or when no key is held.
        if (key == null || gesture != GESTURE_NONE) {
            return;
        }
        // More keys take precedence over a long-press code; with neither, the key is typed on lift
        // like a tap.
        if (key.hasMoreKeys()) {
            longPressHandled = true;
            dismissPreview();
            moreKeysPanel = new MoreKeysPanel(key);
            listener.onShowMoreKeys();
            invalidate();
        } else if (key.hasLongPressCode()) {
            longPressHandled = true;
            listener.onCancelInput();
            sendCode(key.getLongPressCode(), lastX, lastY, false);
        }
    }

    private void commitMoreKey(int x, int y) {
        final String spec = moreKeysPanel.getSelected();
        closeMoreKeys();
        // Null when the finger moved far below the panel; nothing is typed.
        if (spec == null) {
            listener.onCancelInput();
            return;
        }
        final int code = KeySpecParser.getCode(spec);
        // A spec that outputs text commits the text whole; any other spec sends its code as one
        // stroke.
        if (code == KeySpecParser.CODE_OUTPUT_TEXT) {
            listener.onTextCommit(KeySpecParser.getOutputText(spec), 0);
        } else {
            sendCode(code, x, y, false);
        }
    }

    private void closeMoreKeys() {
        // The listener hears of a dismiss only when a panel was open.
        if (moreKeysPanel != null) {
            moreKeysPanel = null;
            listener.onDismissMoreKeys();
            invalidate();
        }
    }

    /** A whole key stroke of the code, sent by a gesture (a flick, a slide) or by a key: press and release. */
    private void sendCode(int code, int x, int y, boolean fromGesture) {
        listener.onPressKey(code, x, y, System.currentTimeMillis(), fromGesture);
        listener.onReleaseKey(code, false);
    }

    private static boolean isLetter(Key key) {
        // Only positive codes are tested, so negative special codes never count as letters.
        return key.getCode() > 0 && Character.isLetter(key.getCode());
    }

    private void setPressedKey(Key key) {
        pressedKey = key;
        // No previews appear during gestures, so a swipe path does not flash key previews.
        if (gesture == GESTURE_NONE) {
            showPreview(key);
        }
        invalidate();
    }

    private void showPreview(Key key) {
        // A pending hide from the previous key is dropped, or it would hide this key's preview.
        handler.removeCallbacks(hidePreviewRunnable);
        // Without a window token the popup cannot be shown, so nothing is attempted until the view
        // is attached.
        if (!previewEnabled || !key.isPrintable() || getWindowToken() == null) {
            return;
        }
        // The popup and its text view are built once and reused for every key.
        if (previewPopup == null) {
            previewText = new TextView(getContext());
            previewText.setGravity(Gravity.CENTER);
            previewText.setTextColor(drawParams.previewTextColor);
            previewText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, drawParams.letterSize);
            if (drawParams.previewBackground != null) {
                // A copy: the more-keys panel draws the same drawable at other bounds.
                previewText.setBackground(drawParams.previewBackground.getConstantState().newDrawable());
            }
            previewPopup = new PopupWindow(previewText);
            previewPopup.setClippingEnabled(false);
            previewPopup.setTouchable(false);
        }
        previewText.setText(key.getLabel() != null ? key.getLabel() : key.getPrintableText());
        final int[] origin = new int[2];
        getLocationInWindow(origin);
        final int left = origin[0] + getPaddingLeft() + key.getX();
        // Placed in window coordinates, directly above the key by the preview's height.
        final int top = origin[1] + getPaddingTop() + key.getY() - drawParams.previewHeight;
        // A popup already showing is moved and resized; otherwise it is sized first and then
        // shown.
        if (previewPopup.isShowing()) {
            previewPopup.update(left, top, key.getWidth(), drawParams.previewHeight);
        } else {
            previewPopup.setWidth(key.getWidth());
            previewPopup.setHeight(drawParams.previewHeight);
            previewPopup.showAtLocation(this, Gravity.NO_GRAVITY, left, top);
        }
    }

    private void dismissPreview() {
        handler.removeCallbacks(hidePreviewRunnable);
        if (previewPopup != null) {
            previewPopup.dismiss();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pressedKey != null || highlightedKey != null) {
            overlayPaint.setStyle(Paint.Style.FILL);
            // The press shade is drawn only for plain taps, not during gestures or under an open
            // panel.
            if (pressedKey != null && gesture == GESTURE_NONE && moreKeysPanel == null) {
                drawOverKey(canvas, pressedKey, 0x40FFFFFF);
            }
            if (highlightedKey != null) {
                // The mask caps the highlight's alpha: an opaque 0xFF3366CC is drawn as
                // 0x803366CC.
                drawOverKey(canvas, highlightedKey, drawParams.highlightColor & 0x80FFFFFF);
            }
        }
        if (gesture == GESTURE_BATCH && swipeTrail) {
            overlayPaint.setStyle(Paint.Style.STROKE);
            // The trail's stroke is half the hint text size.
            overlayPaint.setStrokeWidth(drawParams.hintSize / 2f);
            overlayPaint.setColor(drawParams.trailColor);
            canvas.drawPath(trail, overlayPaint);
        }
        if (moreKeysPanel != null) {
            moreKeysPanel.draw(canvas);
        }
    }

    private void drawOverKey(Canvas canvas, Key key, int color) {
        overlayPaint.setColor(color);
        final int left = getPaddingLeft() + key.getX();
        final int top = getPaddingTop() + key.getY();
        canvas.drawRect(left, top, left + key.getWidth(), top + key.getHeight(), overlayPaint);
    }

    /** The more keys of a held key, in a grid of key-sized cells over it. */
    private final class MoreKeysPanel {
        private final String[] specs;
        private final int columns;
        private final int cellWidth;
        private final int cellHeight;
        private final Rect bounds = new Rect();
        private int selected;

        MoreKeysPanel(Key key) {
            specs = key.getMoreKeys();
            // Columns are the key's popup columns, or one row of all specs when it gives none,
            // never more than the number of specs and at least one: 7 specs in 5 columns take 2
            // rows.
            columns = Math.max(1, Math.min(specs.length,
                    key.getPopupColumns() > 0 ? key.getPopupColumns() : specs.length));
            final int rows = (specs.length + columns - 1) / columns;
            cellWidth = key.getWidth();
            cellHeight = key.getHeight();
            final int keyLeft = getPaddingLeft() + key.getX();
            final int width = columns * cellWidth;
            // Centred over the key, then kept inside the view's width and below its top; a panel
            // wider than the view starts at 0.
            final int left = Math.max(0, Math.min(keyLeft + (cellWidth - width) / 2, getWidth() - width));
            final int top = Math.max(0, getPaddingTop() + key.getY() - rows * cellHeight);
            bounds.set(left, top, left + width, top + rows * cellHeight);
            // The first selection is the cell above the key's centre on the panel's bottom row.
            select(keyLeft + cellWidth / 2, bounds.bottom - 1);
        }

        /** Selects the cell nearest to the point; a point far below the panel selects none. */
        void select(int x, int y) {
            // A point more than two cell heights below the panel selects nothing; a point above,
            // left or right of it clamps to the nearest cell.
            if (y > bounds.bottom + 2 * cellHeight) {
                selected = -1;
                return;
            }
            final int column = Math.max(0, Math.min(columns - 1, (x - bounds.left) / cellWidth));
            final int row = Math.max(0, Math.min(bounds.height() / cellHeight - 1, (y - bounds.top) / cellHeight));
            // Empty cells in the last row select the last spec: with 7 specs in 5 columns, row 1
            // column 4 gives 9, capped to 6.
            selected = Math.min(specs.length - 1, row * columns + column);
        }

        String getSelected() {
            return selected >= 0 ? specs[selected] : null;
        }

        void draw(Canvas canvas) {
            if (drawParams.previewBackground != null) {
                // The shared preview drawable is given the panel's bounds here, which is why the
                // key preview uses a copy of it.
                drawParams.previewBackground.setBounds(bounds);
                drawParams.previewBackground.draw(canvas);
            }
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setTextAlign(Paint.Align.CENTER);
            overlayPaint.setTextSize(drawParams.letterSize);
            for (int i = 0; i < specs.length; i++) {
                final int left = bounds.left + (i % columns) * cellWidth;
                final int top = bounds.top + (i / columns) * cellHeight;
                if (i == selected) {
                    overlayPaint.setColor(drawParams.highlightColor);
                    canvas.drawRect(left, top, left + cellWidth, top + cellHeight, overlayPaint);
                }
                overlayPaint.setColor(drawParams.previewTextColor);
                final String label = KeySpecParser.getLabel(specs[i]);
                if (label != null) {
                    // ascent is negative, so this baseline centres the text's height within the
                    // cell.
                    canvas.drawText(label, left + cellWidth / 2f,
                            top + (cellHeight - overlayPaint.ascent() - overlayPaint.descent()) / 2f, overlayPaint);
                }
            }
        }
    }
}

/*
 * Draws the keys of a keyboard and turns touches on them into key events for one listener. The
 * view's size is the keyboard's size plus padding. Drawing moves the canvas to each key and paints
 * its background, then its icon or label and a corner hint; the key being held is drawn pressed. A
 * touch down picks a key, reports the press and starts a long-press timer on the main-thread
 * handler. Moving off the key, lifting or cancelling all end the press through endKey, which stops
 * the timer and reports the release; releaseCurrentKey and setKeyboard clear the held key without
 * any release events.
 */
package com.garrobex.inputmethod.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.garrobex.inputmethod.keyboard.internal.KeyDrawParams;
import com.garrobex.keyboard.R;

/**
 * Draws a {@link Keyboard2} and reports touches on its keys: the one-row bars (input board, arrow
 * bar, password bars) and the base of the other key views.
 */
public class SimplifiedKeyboardView extends View {

    /**
     * Key events of a bar. The bars' controllers each implement the calls they need; the view
     * makes all of them. A press gives onKeyDown, onKeyPress, onKeyPressed and onKeyRepeatStart;
     * a hold gives onLongPress; the release gives onKeyUp, onKeyRepeatEnd, onKeyReleased and
     * onKeyEvent, whose flag is false when the touch left the key or was cancelled.
     */
    public interface OnKeyEventListener {
        /**
         * Every call defaults to doing nothing, so a listener overrides only the ones it needs;
         * notifyKeyDown makes the four press calls in the order they are declared here.
         */
        default void onKeyDown(Key key) {
        }

        default void onKeyPress(Key key) {
        }

        default void onKeyPressed(Key key) {
        }

        default void onKeyRepeatStart(Key key) {
        }

        default void onLongPress(Key key) {
        }

        /** @param isMultiTap true when the release ends a tap on the key (not after a long press) */
        default void onKeyUp(Key key, boolean isMultiTap) {
        }

        /** @param singlePress true when the key was tapped, not held */
        default void onKeyRepeatEnd(Key key, boolean singlePress) {
        }

        default void onKeyReleased(Key key) {
        }

        /** @param pressed true when the release is on the key */
        default void onKeyEvent(Key key, boolean pressed) {
        }
    }

    /** The same events, under the name the AutoFill bar uses. */
    public interface KeyEventListener extends OnKeyEventListener {
    }

    /**
     * State sets passed to Drawable.setState; the empty set matches a drawable's default,
     * unpressed and unselected, look.
     */
    private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    private static final int[] STATE_SELECTED = { android.R.attr.state_selected };
    private static final int[] STATE_NORMAL = {};

    /** Runs the timers (long press, repeat) on the main thread, attached to a window or not. */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the sizes, colours, disabled alpha and per-type backgrounds read from the view's
     * style.
     */
    protected final KeyDrawParams drawParams;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Icon cache keyed by resource id. Each entry is mutated, so the alpha set while drawing stays
     * on this view's copy.
     */
    private final SparseArray<Drawable> icons = new SparseArray<>();

    private Keyboard2 keyboard;
    private OnKeyEventListener keyEventListener;
    /**
     * The key held by the current touch, or null. It is drawn pressed, and both the long-press
     * runnable and endKey read it.
     */
    private Key currentKey;
    /**
     * Set by the long-press runnable and reset on each down; once set, the release no longer
     * counts as a tap.
     */
    private boolean longPressed;

    /**
     * Posted on ACTION_DOWN with the system long-press timeout. endKey and releaseCurrentKey
     * remove it, so it only fires while a key is still held.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentKey != null) {
                longPressed = true;
                notifyLongPress(currentKey);
            }
        }
    };

    public SimplifiedKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mainKeyboardViewStyle);
    }

    public SimplifiedKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawParams = new KeyDrawParams(context, attrs, defStyle);
    }

    /**
     * Drops the held key first so a key from the old keyboard is neither drawn pressed nor
     * reported later; requestLayout is needed because the measured size comes from the keyboard.
     */
    public void setKeyboard(Keyboard2 keyboard) {
        releaseCurrentKey();
        this.keyboard = keyboard;
        requestLayout();
        invalidate();
    }

    public Keyboard2 getKeyboard() {
        return keyboard;
    }

    public void setOnKeyEventListener(OnKeyEventListener listener) {
        keyEventListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Only the width is fitted to the parent's spec; the height is always the keyboard height
        // plus padding. Example: keyboardWidth 1080 with 8 px padding on each side asks for 1096,
        // and an AT_MOST spec of 1000 yields 1000.
        setMeasuredDimension(
                resolveSize(keyboard.keyboardWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                keyboard.keyboardHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (keyboard == null) {
            return;
        }
        for (Key key : keyboard.getKeys()) {
            // Save and restore around each key keep its translation from adding to the next key's.
            canvas.save();
            canvas.translate(getPaddingLeft() + key.getX(), getPaddingTop() + key.getY());
            drawKeyBackground(key, canvas, key == currentKey);
            drawKeyContent(key, canvas, paint, drawParams, key == currentKey);
            canvas.restore();
        }
    }

    /** The key's background for its type and state, at the key's origin. */
    protected void drawKeyBackground(Key key, Canvas canvas, boolean isKeyPressed) {
        Drawable background = drawParams.getBackground(key.getBackgroundType());
        if (background == null) {
            return;
        }
        // Pressed wins over selected; a key that is neither gets the empty state set.
        background.setState(isKeyPressed ? STATE_PRESSED : key.isSelected() ? STATE_SELECTED : STATE_NORMAL);
        background.setAlpha(key.isEnabled() ? 255 : drawParams.disabledAlpha);
        background.setBounds(0, 0, key.getWidth(), key.getHeight());
        background.draw(canvas);
    }

    /**
     * Draws the key's icon or label, and its hint label in the top right corner, with the canvas at
     * the key's origin.
     */
    protected void drawKeyContent(final Key key, final Canvas canvas, final Paint paint,
            final KeyDrawParams params, final boolean isKeyPressed) {
        final int width = key.getWidth();
        final int height = key.getHeight();
        final int alpha = key.isEnabled() ? 255 : params.disabledAlpha;
        final String label = key.getLabel();
        final int iconId = key.getLabelCode().getIconId();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        // The icon is drawn only when the key has no label; a non-empty label always wins.
        if (TextUtils.isEmpty(label) && iconId != 0) {
            final Drawable icon = getIcon(iconId);
            // Example: a 100x80 key gives side 48. A 24x24 icon stays 24x24 and is placed at (38,
            // 28). A 96x48 icon gets height 48, and its width 96*48/48 = 96 is capped at 90, which
            // changes its aspect ratio.
            final int side = Math.min(width, height) * 3 / 5;
            final int iconHeight = Math.min(icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : side, side);
            final int iconWidth = Math.min(icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0
                    ? icon.getIntrinsicWidth() * iconHeight / icon.getIntrinsicHeight() : side, width * 9 / 10);
            icon.setAlpha(alpha);
            drawIcon(canvas, icon, (width - iconWidth) / 2, (height - iconHeight) / 2, iconWidth, iconHeight);
        } else if (!TextUtils.isEmpty(label)) {
            // Counts code points, so a single character outside the BMP still gets the larger
            // letter size.
            paint.setTextSize(label.codePointCount(0, label.length()) == 1 ? params.letterSize : params.labelSize);
            paint.setColor(params.textColor);
            paint.setAlpha(alpha);
            // ascent is negative, so (height - ascent - descent) / 2 puts the baseline where the
            // text box is centred vertically.
            canvas.drawText(label, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
        }
        final String hint = getHintText(key);
        if (!TextUtils.isEmpty(hint)) {
            paint.setTextSize(params.hintSize);
            paint.setColor(params.hintColor);
            paint.setAlpha(alpha);
            paint.setTextAlign(Paint.Align.RIGHT);
            // Right-aligned and inset by a third of the hint size, with its baseline one hint size
            // below the key's top edge.
            canvas.drawText(hint, width - params.hintSize / 3f, params.hintSize, paint);
        }
    }

    /** The small text in the key's corner: its hint label, else its secondary legend. */
    protected String getHintText(Key key) {
        if (!TextUtils.isEmpty(key.getHintLabel())) {
            return key.getHintLabel();
        }
        // Null when the key has neither a hint label nor a secondary spec, and then no hint is
        // drawn.
        return key.hasSecondarySpec() ? key.getSecondarySpec().getLabel() : null;
    }

    /** Draws the drawable in the rectangle (x, y, w, h) of the canvas. */
    protected void drawIcon(Canvas canvas, Drawable icon, int x, int y, int width, int height) {
        // Translates back by hand instead of save and restore; the caller's canvas ends up where
        // it started.
        canvas.translate(x, y);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        canvas.translate(-x, -y);
    }

    protected Drawable getIcon(int iconId) {
        Drawable icon = icons.get(iconId);
        if (icon == null) {
            icon = getContext().getDrawable(iconId).mutate();
            icons.put(iconId, icon);
        }
        return icon;
    }

    /** Drops the cached icons; they load again when drawn. */
    protected void clearIcons() {
        icons.clear();
    }

    /**
     * The enabled or disabled key under the view point: the key whose area (with its share of the
     * gaps) holds it, nearest edge first. Null when none does.
     */
    protected Key detectKey(int x, int y) {
        if (keyboard == null) {
            return null;
        }
        // Moves the point into keyboard coordinates, the same frame the key positions use in
        // onDraw.
        final int touchX = x - getPaddingLeft();
        final int touchY = y - getPaddingTop();
        Key best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Key key : keyboard.getKeys()) {
            if (key.isOnKey(touchX, touchY)) {
                final int distance = key.squaredDistanceToEdge(touchX, touchY);
                // The strict less-than keeps the earlier key in list order when two keys tie.
                if (distance < bestDistance) {
                    best = key;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final Key key = detectKey(x, y);
                // Returning false declines the gesture, so this view receives none of its later
                // events.
                if (key == null || !key.isEnabled()) {
                    return false;
                }
                currentKey = key;
                longPressed = false;
                notifyKeyDown(key);
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Leaving the key ends the press as not on the key. currentKey is then null, so
                // later moves and the up report nothing more.
                if (currentKey != null && detectKey(x, y) != currentKey) {
                    endKey(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // An up with no held key reaches endKey with a null key and only removes the
                // timer.
                endKey(currentKey != null && detectKey(x, y) == currentKey);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endKey(false);
                return true;
            default:
                // Other actions, such as extra pointers going down, are not consumed.
                return false;
        }
    }

    private void endKey(boolean onKey) {
        // The timer is removed first so a pending long press cannot fire after the release.
        handler.removeCallbacks(longPressRunnable);
        final Key key = currentKey;
        // currentKey is cleared before the listener runs, so the key redraws unpressed and a
        // second end call reports nothing.
        currentKey = null;
        if (key != null) {
            notifyKeyUp(key, onKey, onKey && !longPressed);
            invalidate();
        }
    }

    /** Forgets the pressed key without reporting it. */
    public void releaseCurrentKey() {
        // longPressed is left as is; the next ACTION_DOWN resets it.
        handler.removeCallbacks(longPressRunnable);
        currentKey = null;
        invalidate();
    }

    protected void notifyKeyDown(Key key) {
        if (keyEventListener != null) {
            keyEventListener.onKeyDown(key);
            keyEventListener.onKeyPress(key);
            keyEventListener.onKeyPressed(key);
            keyEventListener.onKeyRepeatStart(key);
        }
    }

    protected void notifyLongPress(Key key) {
        if (keyEventListener != null) {
            keyEventListener.onLongPress(key);
        }
    }

    /**
     * @param onKey the release is on the key
     * @param tap the release is on the key before a long press
     */
    protected void notifyKeyUp(Key key, boolean onKey, boolean tap) {
        if (keyEventListener != null) {
            // Example: a hold past the timeout and a release on the key give onLongPress first,
            // then onKeyUp and onKeyRepeatEnd with false and onKeyEvent with true.
            keyEventListener.onKeyUp(key, tap);
            keyEventListener.onKeyRepeatEnd(key, tap);
            keyEventListener.onKeyReleased(key);
            keyEventListener.onKeyEvent(key, onKey);
        }
    }
}

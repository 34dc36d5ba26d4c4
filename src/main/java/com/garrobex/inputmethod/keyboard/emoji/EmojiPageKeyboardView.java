/*
 * Routes the touch callbacks of the inherited keyboard view to one KeyEventListener. notifyKeyDown
 * forwards every press, and notifyKeyUp forwards a release only when the touch ended on the key.
 * With no listener set, touches reach nothing.
 */
package com.garrobex.inputmethod.keyboard.emoji;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.SimplifiedKeyboardView;
import com.garrobex.keyboard.R;

/**
 * One page of emoji keys in the emoji palette (layout emoji_keyboard_page). A press and a release
 * on a key go to the {@link KeyEventListener}; a release off the key sends nothing.
 */
public class EmojiPageKeyboardView extends SimplifiedKeyboardView {

    public interface KeyEventListener {
        void onPressKey(Key key);

        void onReleaseKey(Key key);
    }

    private KeyEventListener keyEventListener;

    public EmojiPageKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mainKeyboardViewStyle);
    }

    public EmojiPageKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null stops all forwarding.
     */
    public void setOnKeyEventListener(KeyEventListener listener) {
        keyEventListener = listener;
    }

    /** Redraws every key, e.g. after the recents page changed. */
    public void invalidateAllKeys() {
        invalidate();
    }

    /** Frees what the page holds for drawing; it loads again when drawn. */
    public void deallocateMemory() {
        releaseCurrentKey();
        clearIcons();
    }

    @Override
    protected void notifyKeyDown(Key key) {
        if (keyEventListener != null) {
            keyEventListener.onPressKey(key);
        }
    }

    @Override
    protected void notifyKeyUp(Key key, boolean onKey, boolean tap) {
        // The tap flag is not consulted; only onKey decides, so sliding off the key before lifting
        // sends no release.
        if (keyEventListener != null && onKey) {
            keyEventListener.onReleaseKey(key);
        }
    }
}

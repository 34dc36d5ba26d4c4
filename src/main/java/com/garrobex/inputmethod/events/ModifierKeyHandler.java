package com.garrobex.inputmethod.events;

import android.text.Editable;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.keyboard.internal.KeyEventSource;

/**
 * Handler for the state of modifier keys.
 * <p>
 * Uses Spans to implement sticky modifiers.
 * <p>
 * Also handles hold events to activate the modifiers.
 */
public abstract class ModifierKeyHandler implements KeyEventSource.Callback {
    /**
     * Twice the system double-tap timeout, read once when the class loads.
     */
    private static final int DOUBLE_TAP_TIMEOUT = 2 * ViewConfiguration.getDoubleTapTimeout();

    /*
     * Span flags of the modifier states (user flags on top of SPAN_MARK_MARK).
     */
    private static final int PRESSED = 16777233;
    /**
     * Every reader compares these flags with ==, and getSpanFlags returns 0 for an absent span.
     * Each value must therefore stay distinct and nonzero.
     */
    private static final int RELEASED = 33554449;
    private static final int USED = 50331665;
    private static final int LOCKED = 67108881;

    /**
     * Span for the shift state
     */
    private static final Object SHIFT_SPAN = new NoCopySpan.Concrete();
    /**
     * Span for the alt state
     */
    private static final Object ALT_SPAN = new NoCopySpan.Concrete();
    /**
     * Span for the symbol state
     */
    private static final Object SYM_SPAN = new NoCopySpan.Concrete();
    /**
     * Span reported as the selecting meta state
     */
    private static final Object LOCK_SPAN = new NoCopySpan.Concrete();

    /**
     * Key code armed by the last modifier press.
     */
    private int pendingKeyCode = 0;

    /**
     * Set when the armed key is pressed again.
     */
    private boolean holdTriggered = false;

    /**
     * When set, the next shift key press is consumed.
     */
    private boolean modifierPending = false;

    private KeyEventSource timer;

    protected ModifierKeyHandler() {
        timer = new KeyEventSource(this);
    }

    /**
     * @param timer The timer to set.
     */
    @UsedForTesting
    public void setTimer(final KeyEventSource timer) {
        this.timer = timer;
    }

    /**
     * Resets all pending modifier keys.
     *
     * @param text The content of an application
     */
    public void resetSpans(final Spannable text) {
        // resetPending clears holdTriggered, so a later key up cannot lock a modifier held before
        // the reset.
        cancelTimer();
        resetPending();
        modifierPending = false;
        text.removeSpan(SHIFT_SPAN);
        text.removeSpan(ALT_SPAN);
        text.removeSpan(SYM_SPAN);
        text.removeSpan(LOCK_SPAN);
    }

    /**
     * Resets the pending state and clears the alt modifier.
     *
     * @param text The content of an application
     */
    public void clearAltSpan(final Spannable text) {
        cancelTimer();
        resetPending();
        text.removeSpan(ALT_SPAN);
    }

    /**
     * Resets the pending state and clears the shift modifier.
     *
     * @param text The content of an application
     */
    public void clearShiftSpan(final Spannable text) {
        cancelTimer();
        resetPending();
        // Unlike clearAltSpan, this also drops the pending flag that swallows the next shift
        // press.
        setPending(false);
        text.removeSpan(SHIFT_SPAN);
    }

    /**
     * Looks up the current state of the modifiers, as MetaKeyKeyListener does.
     *
     * @param text Editor buffer
     * @return Current modifier key states
     */
    public static int getSpanModifierFlags(final CharSequence text) {
        // The LOCK_SPAN entry reports META_SELECTING whether that span is on or locked.
        return spanFlagsFor(text, SHIFT_SPAN, MetaKeyKeyListener.META_SHIFT_ON, MetaKeyKeyListener.META_CAP_LOCKED)
            | spanFlagsFor(text, ALT_SPAN, MetaKeyKeyListener.META_ALT_ON, MetaKeyKeyListener.META_ALT_LOCKED)
            | spanFlagsFor(text, SYM_SPAN, MetaKeyKeyListener.META_SYM_ON, MetaKeyKeyListener.META_SYM_LOCKED)
            | spanFlagsFor(text, LOCK_SPAN, MetaKeyKeyListener.META_SELECTING, MetaKeyKeyListener.META_SELECTING);
    }

    public static int getMetaFlags(final CharSequence text, final KeyEvent event) {
        int metaState = event.getMetaState();
        // Span state counts only for key maps whose modifiers are chorded or toggled; otherwise
        // only the event's own meta state is used.
        if (event.getKeyCharacterMap().getModifierBehavior() == KeyCharacterMap.MODIFIER_BEHAVIOR_CHORDED_OR_TOGGLED) {
            metaState |= getSpanModifierFlags(text);
        }
        return metaState;
    }

    /**
     * Returns the flags for the specified modifier key if it is active.
     *
     * @param text The text buffer
     * @param span The modifier span
     * @param flagOn The flag for the on state, e.g. META_SHIFT_ON
     * @param flagLocked The flag for the locked state, e.g. META_CAP_LOCKED
     * @return 0 if the modifier is not active, otherwise the flags for the modifier
     */
    private static int spanFlagsFor(final CharSequence text, final Object span, final int flagOn, final int flagLocked) {
        // Text without spans carries no modifier state.
        if (!(text instanceof Spanned)) {
            return 0;
        }

        Spanned sp = (Spanned) text;
        int flags = sp.getSpanFlags(span);

        // LOCKED is tested first because it is also nonzero. PRESSED, RELEASED and USED all report
        // flagOn.
        if (flags == LOCKED) {
            return flagLocked;
        }

        if (flags != 0) {
            return flagOn;
        }

        return 0;
    }

    /**
     * Marks pressed modifiers as used and drops released ones.
     */
    public void restoreSpans(final Spannable text) {
        modifierPending = false;
        restoreSpan(text, SHIFT_SPAN);
        restoreSpan(text, ALT_SPAN);
        restoreSpan(text, SYM_SPAN);
    }

    private static void restoreSpan(final Spannable text, final Object span) {
        int flags = text.getSpanFlags(span);
        // A modifier held while another key was typed becomes USED, so its key up removes it. A
        // released sticky modifier has now been applied once and is dropped.
        if (flags == PRESSED) {
            text.setSpan(span, 0, 0, USED);
        }
        else if (flags == RELEASED) {
            text.removeSpan(span);
        }
    }

    public boolean onKeyDown(final View view, final Editable content, final int keyCode, final KeyEvent event) {
        // Every shift or alt key down reschedules the timer, auto-repeats included.
        startTimer(keyCode);
        // Another key down of the armed key, whether a repeat or a re-press, marks a hold that key
        // up turns into a lock.
        if (timer.isArmed() && keyCode == pendingKeyCode) {
            holdTriggered = true;
        }
        else {
            resetPending();
            // These comparisons use the whole combined flag word, so arming is skipped only when
            // that lock is the sole active state.
            if ((ModifierKeyState.startTimer(keyCode) && getSpanModifierFlags(content) != MetaKeyKeyListener.META_CAP_LOCKED)
                || (ModifierKeyState.isAltKey(keyCode) && getSpanModifierFlags(content) != MetaKeyKeyListener.META_ALT_LOCKED)) {
                armPendingKey(keyCode);
            }
        }
        // A pending shift press is consumed before its span is touched, though the timer and
        // arming above have already run.
        if (isShiftKey(keyCode) && modifierPending) {
            modifierPending = false;
            return true; // handled modifiers for this one
        }
        else if (ModifierKeyState.startTimer(keyCode)) {
            cycleSpan(content, SHIFT_SPAN);
        }
        else if (ModifierKeyState.isAltKey(keyCode)) {
            cycleSpan(content, ALT_SPAN);
        }
        else if (KeyEvent.KEYCODE_SYM == keyCode) {
            cycleSpan(content, SYM_SPAN);
        }
        else {
            return false; // not a modifier key
        }
        return true;
    }

    /**
     * An absent span becomes PRESSED. RELEASED or LOCKED is removed, so a second tap cancels a
     * sticky or locked modifier. PRESSED and USED are left alone.
     */
    private void cycleSpan(final Editable content, final Object span) {
        final int flags = content.getSpanFlags(span);
        if (flags != PRESSED) {
            if (flags == RELEASED) {
                content.removeSpan(span);
            }
            else if (flags != USED) {
                if (flags == LOCKED) {
                    content.removeSpan(span);
                }
                else {
                    content.setSpan(span, 0, 0, PRESSED);
                }
            }
        }
    }

    public boolean onKeyUp(final View view, final Editable content, final int keyCode, final KeyEvent event, boolean consumed) {
        timer.cancel();
        // A hold recorded in onKeyDown locks the modifier in place of the normal release handling.
        if (timer.isArmed() && holdTriggered) {
            setSpanForKey(content, keyCode);
            resetPending();
        }
        // Special handling for modifier keys
        else if (ModifierKeyState.startTimer(keyCode)) {
            updateSpanOnKeyUp(content, SHIFT_SPAN, event, consumed);
        }
        else if (ModifierKeyState.isAltKey(keyCode)) {
            updateSpanOnKeyUp(content, ALT_SPAN, event, consumed);
        }
        else if (KeyEvent.KEYCODE_SYM == keyCode) {
            updateSpanOnKeyUp(content, SYM_SPAN, event, consumed);
        }
        else {
            return false; // not a modifier key
        }
        return true;
    }

    /**
     * Updates a modifier span when its key is released, based on the key character map's modifier behavior.
     */
    private void updateSpanOnKeyUp(final Editable content, final Object span, final KeyEvent event, boolean consumed) {
        final int flags = content.getSpanFlags(span);
        final KeyCharacterMap map = event.getKeyCharacterMap();
        // Without chorded-or-toggled behaviour, a modifier never sticks past its key up.
        if (map.getModifierBehavior() != KeyCharacterMap.MODIFIER_BEHAVIOR_CHORDED_OR_TOGGLED) {
            content.removeSpan(span);
        }
        else if (flags == USED) {
            content.removeSpan(span);
        }
        else if (flags == PRESSED) {
            // Pressed and released with no key in between, the modifier stays on as a one-shot for
            // the next key.
            content.setSpan(span, 0, 0, RELEASED);
        }
        else if (flags == LOCKED && consumed) {
            content.removeSpan(span);
        }
    }

    /**
     * Starts pending key state timer if necessary.
     */
    private void startTimer(final int keyCode) {
        // Settings are read on every key down. The alt hold delay is doubled; the shift delay is
        // not.
        final int altTimeout = 2 * SettingsManager.getInstance().getSettings().altHoldDelay;
        final int shiftTimeout = SettingsManager.getInstance().getSettings().shiftHoldDelay;
        if (isShiftKey(keyCode)) {
            // Both shift keys, and likewise both alt keys, are scheduled under the left key's
            // code.
            timer.schedule(this, KeyEvent.KEYCODE_SHIFT_LEFT, shiftTimeout);
        }
        else if (isAltKey(keyCode)) {
            timer.schedule(this, KeyEvent.KEYCODE_ALT_LEFT, altTimeout);
        }
    }

    /**
     * Locks the modifier of the given key.
     */
    protected void setSpanForKey(final Editable content, final int key) {
        // If this lock is already the only active state, the span is left as it is.
        if (isShiftKey(key) && getSpanModifierFlags(content) != MetaKeyKeyListener.META_CAP_LOCKED) {
            content.setSpan(SHIFT_SPAN, 0, 0, LOCKED);
        }
        else if (isAltKey(key) && getSpanModifierFlags(content) != MetaKeyKeyListener.META_ALT_LOCKED) {
            content.setSpan(ALT_SPAN, 0, 0, LOCKED);
        }
    }

    /**
     * Cancels pending key state.
     */
    public void cancelTimer() {
        timer.cancel();
    }

    /**
     * Reset pending key and state.
     */
    protected void resetPending() {
        timer.disarm();
        holdTriggered = false;
        pendingKeyCode = 0;
    }

    /**
     * Specifies which key is pending.
     *
     * @param keyCode The key that was pressed
     */
    protected void armPendingKey(final int keyCode) {
        timer.arm();
        pendingKeyCode = keyCode;
    }

    public static int getDoubleTapTimeout() {
        return DOUBLE_TAP_TIMEOUT;
    }

    public KeyEventSource getTimer() {
        return timer;
    }

    /**
     * Sets the pending state.
     *
     * @param pendingModifiers Whether modifiers are pending or not.
     */
    protected void setPending(final boolean pendingModifiers) {
        modifierPending = pendingModifiers;
    }

    /**
     * Checks if the modifier state is pending.
     *
     * @return Whether or not modifier state is pending.
     */
    protected boolean isPending() {
        return modifierPending;
    }

    /**
     * Returns true if a shift key was pressed.
     */
    public static boolean isShiftKey(final int keyCode) {
        return KeyEvent.KEYCODE_SHIFT_LEFT == keyCode || KeyEvent.KEYCODE_SHIFT_RIGHT == keyCode;
    }

    /**
     * Returns true if an alt key was pressed.
     */
    public static boolean isAltKey(final int keyCode) {
        return KeyEvent.KEYCODE_ALT_LEFT == keyCode || KeyEvent.KEYCODE_ALT_RIGHT == keyCode;
    }
}

/*
 * Tracks shift and alt for events from the built-in keyboard, keeping two things in step: per-key
 * slot arrays for left and right shift and alt, and modifier flags that inherited helpers keep on
 * a shared Editable. onKeyDown and onKeyUp count presses and move slots, onKeyTyped and
 * onModifiedKey react to other keys, and updateKeyState installs a MetaStateMask that
 * computeMetaState and getEventMetaState apply after adding the pending bit. Public operations
 * that change state, apart from onKeyTyped, send the computed meta state to the optional
 * StatusIconUpdater.
 */
package com.garrobex.inputmethod.events;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.StatusIconUpdater;

public final class ModifierKeyState extends ModifierKeyHandler implements BlackBerryIME.KeyboardDimensions {
    /**
     * Slot values: KEY_DOWN while the key is held alone, KEY_PENDING once another key was pressed
     * or typed during the hold, KEY_ENABLED when released or reset.
     */
    private static final int KEY_DOWN = -1;
    private static final int KEY_ENABLED = -2;
    private static final int KEY_PENDING = -3;

    /**
     * True for either shift or alt key code; startTimer is the shift test.
     */
    public static boolean isModifierKeyCode(int keyCode) {
        return startTimer(keyCode) || isAltKey(keyCode);
    }
    public static boolean isAltKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT;
    }
    public static boolean startTimer(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT;
    }

    /**
     * May be null; every notification copies it to a local and checks it first.
     */
    private StatusIconUpdater listener;

    private Editable text = new SpannableStringBuilder("");
    /**
     * Index 0 is the left key and index 1 the right, as set in markModifierDown and
     * markModifierUp.
     */
    private int[] shiftStates = { KEY_ENABLED, KEY_ENABLED };
    private int[] altStates = { KEY_ENABLED, KEY_ENABLED };
    private KeyProcessor.MetaStateMask keyState = KeyProcessor.MetaStateMask.NONE;
    /**
     * Counts built-in keyboard presses without repeats, floored at zero on release.
     */
    private int keysDown = 0;
    private boolean pendingReset = false;

    public ModifierKeyState(StatusIconUpdater listener) {
        this.listener = listener;
    }

    public void clear() {
        reset();
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        // Repeats (repeatCount above 0) do not add to keysDown, so it counts physical presses.
        if (event.getDeviceId() == KeyCharacterMap.BUILT_IN_KEYBOARD) {
            if (event.getRepeatCount() == 0) {
                keysDown++;
                if (isModifierKeyCode(keyCode)) {
                    super.onKeyDown(null, text, keyCode, event);
                    // keysDown already includes this press, so the finish step inside acts only if
                    // another key was already down.
                    markModifierDown(keyCode);
                    StatusIconUpdater l = listener;
                    if (l != null) {
                        l.onModifiersChanged(computeMetaState(), false);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_SYM) {
                    // Clear alt modifiers on symbol key
                    releaseLocks();
                }
            }
        }
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        if (event.getDeviceId() == KeyCharacterMap.BUILT_IN_KEYBOARD) {
            // Release is not filtered by repeat count; the floor stops a key held across reset,
            // which zeroed the count, from driving it to -1.
            if (--keysDown < 0) {
                keysDown = 0;
            }

            if (isModifierKeyCode(keyCode)) {
                // hasStarted is the pending state of the released key's own pair, read before
                // markModifierUp puts the slot back to KEY_ENABLED.
                boolean hasStarted = startTimer(keyCode) ? isShiftPending() : false;
                hasStarted = isAltKey(keyCode) ? isAltPending() : hasStarted;
                super.onKeyUp(null, text, keyCode, event, hasStarted);
                markModifierUp(keyCode);
                StatusIconUpdater l = listener;
                if (l != null) {
                    l.onModifiersChanged(computeMetaState(), false);
                }
            }
        }
    }

    public void updateKeyState(int keyCode, KeyProcessor.MetaStateMask keyState) {
        this.keyState = keyState;

        // Runs only when neither shift is down or pending, and computeMetaState here already sees
        // the new mask. keyCode 0 always sets pending false; otherwise pending is set if the new
        // state lacks shift, or stays true if already pending.
        if (isIdle()) {
            setPending((!matchesMetaState(KeyEvent.META_SHIFT_ON) || isPending()) && keyCode != 0);
        }
        StatusIconUpdater l = listener;
        if (l != null) {
            l.onModifiersChanged(computeMetaState(), false);
        }
    }

    public int getEventMetaState(KeyEvent e) {
        if (e.getDeviceId() == KeyCharacterMap.BUILT_IN_KEYBOARD) {
            int state = getMetaFlags(text, e);
            // Pending adds META_CAP_LOCKED here, whereas computeMetaState adds META_SHIFT_ON;
            // other devices get the event's raw meta state.
            if (isPending()) {
                state |= MetaKeyKeyListener.META_CAP_LOCKED;
            }

            return keyState.applyMask(state);
        }

        return e.getMetaState();
    }

    private int computeMetaState() {
        int modifierState = getSpanModifierFlags(text);

        if (isPending()) {
            modifierState |= KeyEvent.META_SHIFT_ON;
        }

        // Applied last so the mask can clear bits added above, including the pending one.
        return keyState.applyMask(modifierState);
    }

    @UsedForTesting
    public int getInternalMetaState() {
        return computeMetaState();
    }

    @UsedForTesting
    public int getNumberOfKeysDown() {
        return keysDown;
    }

    /**
     * Listener gets 0 with true as second argument, the only call here that passes true.
     */
    public void reset() {
        resetSpans(text);
        keysDown = 0;
        keyState = KeyProcessor.MetaStateMask.NONE;
        pendingReset = false;
        resetModifierStates();
        StatusIconUpdater l = listener;
        if (l != null) {
            l.onModifiersChanged(0, true);
        }
    }

    /**
     * Clears alt only; shift slots, shift flags and pendingReset stay as they are.
     */
    public void releaseLocks() {
        clearAltSpan(text);
        resetAltStates();
        StatusIconUpdater l = listener;
        if (l != null) {
            l.onModifiersChanged(computeMetaState(), false);
        }
    }

    public void toggleCapsLock() {
        // Acts only with exactly one key down, a shift down or pending, and META_CAP_LOCKED absent
        // from the span flags or cleared by the mask; the span is then set through the left-shift
        // code whichever side was pressed.
        if (keysDown == 1 && !isIdle() && !hasMetaFlags(MetaKeyKeyListener.META_CAP_LOCKED)) {
            super.cancelTimer();
            super.resetPending();
            setSpanForKey(text, KeyEvent.KEYCODE_SHIFT_LEFT);
            StatusIconUpdater l = listener;
            if (l != null) {
                l.onModifiersChanged(computeMetaState(), false);
            }
        }
    }

    public void lockShift() {
        // isVisible needs the shift flag in the spans, kept by the mask, with both shift slots
        // enabled; otherwise nothing happens.
        if (isVisible()) {
            clearShiftSpan(text);
            StatusIconUpdater l = listener;
            if (l != null) {
                l.onModifiersChanged(computeMetaState(), false);
            }
        }
    }

    @Override
    public int getCapsMode() {
        // Checked in order, so pending wins over the shift flag, which wins over a cap-locked
        // match; 0 when none hold.
        if (isPending()) {
            return 5;
        } else if (hasMetaFlags(KeyEvent.META_SHIFT_ON)) {
            return 1;
        } else if (matchesMetaState(MetaKeyKeyListener.META_CAP_LOCKED)) {
            return 3;
        }
        return 0;
    }

    @Override
    public void onModifiedKey(ModifierKeyHandler handler, int keyCode) {
        // With a single key down, only a held modifier of the same kind as keyCode gets its span
        // set.
        if (keysDown == 1) {
            if ((startTimer(keyCode) && isShiftHeld()) || (isAltKey(keyCode) && isAltHeld())) {
                setSpanForKey(text, keyCode);
                StatusIconUpdater l = listener;
                if (l != null) {
                    l.onModifiersChanged(computeMetaState(), false);
                }
            }
        }
    }

    public void onKeyTyped(int keyCode, boolean allowAutoCapitalize) {
        // Ignores modifier keys and calls without auto-capitalize. pendingReset is set only while
        // a shift is down or pending, true for a non-zero code and false for 0, and the forced
        // finish moves every held modifier to KEY_PENDING.
        if (!KeyEvent.isModifierKey(keyCode) && allowAutoCapitalize) {
            restoreSpans(text);
            if (!isIdle()) {
                pendingReset = keyCode != 0;
            }
            finishModifierSequence(true);
        }
    }

    public boolean isShiftHeld() {
        return shiftStates[0] == KEY_DOWN || shiftStates[1] == KEY_DOWN;
    }

    /**
     * Looks only at the shift pair; alt slots do not count.
     */
    public boolean isIdle() {
        return shiftStates[0] == KEY_ENABLED && shiftStates[1] == KEY_ENABLED;
    }

    public boolean isShiftPending() {
        return shiftStates[0] == KEY_PENDING || shiftStates[1] == KEY_PENDING;
    }

    public boolean matchesMetaState(int metaState) {
        // True when equal or sharing any bit, so 0 matches only a computed state of 0, while
        // META_SHIFT_ON matches any state with the shift bit.
        return metaState == computeMetaState() || (metaState & computeMetaState()) != 0;
    }

    public boolean hasMetaFlags(int metaFlags) {
        // Needs one of the flags among the span bits and the mask to leave all of them set; with
        // MetaStateMask.NONE the second test always holds.
        return (getSpanModifierFlags(text) & metaFlags) != 0 &&
                (keyState.applyMask(metaFlags) & metaFlags) == metaFlags;
    }

    @Override
    public boolean isVisible() {
        return hasMetaFlags(KeyEvent.META_SHIFT_ON) && isIdle();
    }

    public boolean isAltHeld() {
        return altStates[0] == KEY_DOWN || altStates[1] == KEY_DOWN;
    }

    public boolean isAltPending() {
        return altStates[0] == KEY_PENDING || altStates[1] == KEY_PENDING;
    }

    public boolean isPendingReset() {
        return pendingReset;
    }

    private void markModifierDown(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                shiftStates[0] = KEY_DOWN;
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                shiftStates[1] = KEY_DOWN;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
                altStates[0] = KEY_DOWN;
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                altStates[1] = KEY_DOWN;
                break;
        }
        // With no other key already down this does nothing, so a lone modifier stays KEY_DOWN.
        finishModifierSequence(false);
    }

    private void finishModifierSequence(boolean force) {
        // force skips the keysDown test; the inherited timer and pending flag are cleared before
        // DOWN slots become PENDING.
        if (force || keysDown > 1) {
            cancelTimer();
            resetPending();
            markShiftPending();
            markAltPending();
        }
    }

    private void markShiftPending() {
        if (shiftStates[0] == KEY_DOWN) {
            shiftStates[0] = KEY_PENDING;
        }
        if (shiftStates[1] == KEY_DOWN) {
            shiftStates[1] = KEY_PENDING;
        }
    }

    private void markAltPending() {
        if (altStates[0] == KEY_DOWN) {
            altStates[0] = KEY_PENDING;
        }
        if (altStates[1] == KEY_DOWN) {
            altStates[1] = KEY_PENDING;
        }
    }

    private void markModifierUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                shiftStates[0] = KEY_ENABLED;
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                shiftStates[1] = KEY_ENABLED;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
                altStates[0] = KEY_ENABLED;
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                altStates[1] = KEY_ENABLED;
                break;
        }
        // Releasing the last shift clears pendingReset; an alt release clears it too when both
        // shifts are already enabled.
        if (isIdle()) {
            pendingReset = false;
        }
    }

    private void resetModifierStates() {
        keysDown = 0;
        shiftStates[0] = KEY_ENABLED;
        shiftStates[1] = KEY_ENABLED;
        altStates[0] = KEY_ENABLED;
        altStates[1] = KEY_ENABLED;
    }

    private void resetAltStates() {
        altStates[0] = KEY_ENABLED;
        altStates[1] = KEY_ENABLED;
    }
}

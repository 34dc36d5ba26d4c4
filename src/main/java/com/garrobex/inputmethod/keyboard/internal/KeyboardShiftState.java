/*
 * Tracks shift as two independent parts, a state value and a locked flag, and derives every query
 * from both. The manual and automatic queries answer true only while unlocked, and
 * isShiftLockShifted only while locked, so the same state value means different things depending
 * on the lock.
 */
package com.garrobex.inputmethod.keyboard.internal;

/**
 * Shift state of the alphabet keyboard. Shift is off, on by the user (manual), on by the editor
 * at a sentence start (automatic), or locked; a locked keyboard can be shifted again on top of
 * the lock (lock-shifted), which shows the lower-case letters until the shift key is released.
 */
public final class KeyboardShiftState {

    private static final int UNSHIFTED = 0;
    private static final int MANUAL = 1;
    /**
     * Manual shift set while the automatic shift was on; setShifted keeps that origin.
     */
    private static final int MANUAL_FROM_AUTOMATIC = 2;
    private static final int AUTOMATIC = 3;

    private int state = UNSHIFTED;
    private boolean locked;

    /** Shift on by the user; while locked, this shifts on top of the lock. Off clears both. */
    public void setShifted(boolean shifted) {
        if (shifted) {
            // Example: after setAutomaticShifted, setShifted(true) gives MANUAL_FROM_AUTOMATIC;
            // from any other state it gives MANUAL.
            state = state == AUTOMATIC ? MANUAL_FROM_AUTOMATIC : MANUAL;
        } else {
            // Only the state is cleared; the locked flag stays as it was.
            state = UNSHIFTED;
        }
    }

    /** Locking, or unlocking a locked keyboard, also drops a shift on top of the lock. */
    public void setShiftLocked(boolean shiftLocked) {
        // Example: locked and lock-shifted, setShiftLocked(false) clears both parts; unlocked and
        // manual, setShiftLocked(true) drops the manual shift.
        if (shiftLocked || locked) {
            state = UNSHIFTED;
        }
        locked = shiftLocked;
    }

    /** Shift on by the editor: the next letter starts a sentence. */
    public void setAutomaticShifted() {
        // Replaces any manual state; while locked, this makes the keyboard lock-shifted.
        state = AUTOMATIC;
    }

    public boolean isShiftLocked() {
        return locked;
    }

    public boolean isShiftLockShifted() {
        return locked && state != UNSHIFTED;
    }

    public boolean isAutomaticShifted() {
        return !locked && state == AUTOMATIC;
    }

    public boolean isManualShifted() {
        return !locked && (state == MANUAL || state == MANUAL_FROM_AUTOMATIC);
    }

    public boolean isManualShiftedFromAutomaticShifted() {
        return !locked && state == MANUAL_FROM_AUTOMATIC;
    }

    public boolean isShiftedOrShiftLocked() {
        // True for every combination except unlocked and unshifted.
        return locked || state != UNSHIFTED;
    }

    @Override
    public String toString() {
        if (locked) {
            return isShiftLockShifted() ? "SHIFT_LOCK_SHIFTED" : "SHIFT_LOCKED";
        }
        switch (state) {
            case MANUAL:
                return "MANUAL_SHIFTED";
            case MANUAL_FROM_AUTOMATIC:
                return "MANUAL_SHIFTED_FROM_AUTO";
            case AUTOMATIC:
                return "AUTOMATIC_SHIFTED";
            default:
                return "UNSHIFTED";
        }
    }
}

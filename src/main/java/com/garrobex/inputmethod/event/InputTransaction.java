/*
 * Carries one event through InputLogic: the fixed starting state sits in final fields, and the
 * handling code records results in mutable fields that the caller reads afterwards. Most result
 * flags have one-way setters that can only turn them on. The shift request keeps the highest level
 * asked for, so a later step cannot weaken an earlier request.
 */
package com.garrobex.inputmethod.event;

import android.view.KeyEvent;

import com.garrobex.inputmethod.core.InputSource;
import com.garrobex.inputmethod.core.settings.KeyboardSettings;

/**
 * What one input event did: the state it started from and the updates it asks for afterwards
 * (shift state, suggestions). InputLogic returns it to the caller.
 */
public final class InputTransaction {
    public final KeyboardSettings settings;
    public final Event event;
    public final long timestamp;
    /** InputLogic's last action type when the event started. */
    public final int spaceState;
    /** The caps mode the event is typed in. */
    public final int shiftState;

    /**
     * Stays UNKNOWN unless a caller sets the source.
     */
    private InputSource inputSource = InputSource.UNKNOWN;
    private int keyboardType;
    private int requiredShiftUpdate;
    private boolean requiresUpdateSuggestions;
    private boolean didAffectContents;
    private boolean didAutoCorrect;
    private boolean keyHandled;

    public InputTransaction(final KeyboardSettings settings, final Event event, final long timestamp,
            final int spaceState, final int shiftState) {
        this.settings = settings;
        this.event = event;
        this.timestamp = timestamp;
        this.spaceState = spaceState;
        this.shiftState = shiftState;
    }

    public InputSource getInputSource() {
        return inputSource;
    }

    public void setInputSource(final InputSource inputSource) {
        this.inputSource = inputSource;
    }

    public int getKeyboardType() {
        return keyboardType;
    }

    public void setKeyboardType(final int keyboardType) {
        this.keyboardType = keyboardType;
    }

    /** @return true when the shift key was held for the event. */
    public boolean isShiftPressed() {
        // Reads the event's meta state, so event must not be null here.
        return (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
    }

    /** Asks for a shift state update; the strongest request (1 = update, 2 = update now) wins. */
    public void requireShiftUpdate(final int updateType) {
        // Example: requests of 2 then 1 leave 2; with no request the value stays 0.
        requiredShiftUpdate = Math.max(requiredShiftUpdate, updateType);
    }

    public int getRequiredShiftUpdate() {
        return requiredShiftUpdate;
    }

    public void setRequiresUpdateSuggestions() {
        requiresUpdateSuggestions = true;
    }

    public boolean requiresUpdateSuggestions() {
        return requiresUpdateSuggestions;
    }

    /** @return true when a suggestion update is pending for this event. */
    public boolean hasPendingUpdate() {
        // Reads the same flag as requiresUpdateSuggestions.
        return requiresUpdateSuggestions;
    }

    public void markContentsAffected() {
        // Nothing clears these flags, so a mark made by one step lasts for the whole transaction.
        didAffectContents = true;
    }

    public boolean didAffectContents() {
        return didAffectContents;
    }

    public void setDidAutoCorrect() {
        didAutoCorrect = true;
    }

    public boolean didAutoCorrect() {
        return didAutoCorrect;
    }

    public void setKeyHandled(final boolean keyHandled) {
        // Unlike the other result flags, this one can also be set back to false.
        this.keyHandled = keyHandled;
    }

    public boolean isKeyHandled() {
        return keyHandled;
    }
}

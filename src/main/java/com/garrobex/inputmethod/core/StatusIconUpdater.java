/*
 * Shows a status-bar icon that matches the hardware keyboard's alt and shift modifier state.
 * onModifiersChanged acts only when display on pointer devices is requested or a hard keyboard is
 * shown, and only when the state differs from the last one stored. It maps the state to a drawable
 * through getModifierIcon, then passes it to setStatusIcon, which shows the icon, or hides it when
 * no icon applies. The InputMethodManager is fetched on first use and cached.
 */
package com.garrobex.inputmethod.core;

import android.app.Dialog;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.keyboard.R;

/**
 * Status icon updater
 */
public class StatusIconUpdater {
    private static final String TAG = "p";
    private final BlackBerryIME ime;
    private InputMethodManager inputMethodManager;
    /**
     * Last modifier state handled; because it starts at 0, a first call with state 0 changes
     * nothing.
     */
    private int modifierState = 0;

    public StatusIconUpdater(final BlackBerryIME blackberryIme) {
        ime = blackberryIme;
    }

    /**
     * Hardware modifier keyboard state was changed.
     *
     * @param modifierState New modifier state
     */
    public void onModifiersChanged(final int modifierState, final boolean showStatusOnPointerDevices) {
        if (showStatusOnPointerDevices || KeyboardDetector.isHardKeyboardShown(ime)) {
            if (this.modifierState != modifierState) {

                int iconId = getModifierIcon(modifierState);
                if(iconId != 0) {
                    setStatusIcon(true, iconId);
                } else {
                    setStatusIcon(false, 0);
                }
                // Stored even when setStatusIcon could not find a window token, so a repeat of the
                // same state is not tried again.
                this.modifierState = modifierState;
            }
        }
    }

    private void setStatusIcon(boolean show, int icon) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) ime.getSystemService(BlackBerryIME.INPUT_METHOD_SERVICE);
        }
        Dialog dialog = ime.getWindow();
        // The token comes from the IME dialog's window attributes; a null dialog or window leaves
        // it null, and then only an error is logged.
        IBinder token = null;
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                token = window.getAttributes().token;
            }
        }

        if (token != null) {
            if (show) {
                inputMethodManager.showStatusIcon(token, ime.getPackageName(), icon);
            } else {
                inputMethodManager.hideStatusIcon(token);
            }
        } else {
            Log.e(TAG, "Failed to get current window token, cannot update status bar icons ");
        }
    }

    /**
     * Lock bits take priority: a pressed flag counts only when its lock bit is clear. For example,
     * 0x200 together with META_ALT_ON and META_SHIFT_ON, but without 0x100, gives altLocked and
     * shiftPressed, which selects the alt-locked-shift icon. Two-modifier cases are checked before
     * single ones, and no modifier returns 0, which the caller treats as hiding the icon.
     */
    private int getModifierIcon(final int modifierState) {
        // Alt is locked or pressed down (0x200 is the alt lock bit).
        boolean altLocked = (modifierState & 0x200) != 0;
        boolean altPressed = (modifierState & KeyEvent.META_ALT_ON) != 0 && !altLocked;

        // Shift is locked or pressed down (0x100 is the shift lock bit).
        boolean shiftLocked = (modifierState & 0x100) != 0;
        boolean shiftPressed = (modifierState & KeyEvent.META_SHIFT_ON) != 0 && !shiftLocked;

        // Determine correct status icon to show.
        int iconId = 0;
        if (altLocked && shiftLocked) {
            iconId = R.drawable.phy_keyboard_alt_locked_shift_locked_white_18dp;
        } else if (altLocked && shiftPressed) {
            iconId = R.drawable.phy_keyboard_alt_locked_shift_white_18dp;
        } else if (altPressed && shiftLocked) {
            iconId = R.drawable.phy_keyboard_alt_shift_locked_white_18dp;
        } else if (altPressed && shiftPressed) {
            iconId = R.drawable.phy_keyboard_alt_shift_white_18dp;
        } else if (altLocked) {
            iconId = R.drawable.phy_keyboard_alt_locked_white_18dp;
        } else if (shiftLocked) {
            iconId = R.drawable.phy_keyboard_shift_locked_white_18dp;
        } else if (altPressed) {
            iconId = R.drawable.phy_keyboard_alt_white_18dp;
        } else if (shiftPressed) {
            iconId = R.drawable.phy_keyboard_shift_white_18dp;
        }
        return iconId;
    }
}

package com.garrobex.inputmethod.keyboard.inputboard;

import android.view.KeyEvent;
import android.view.View;

import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.CoreSession;
import com.garrobex.inputmethod.core.EditorConnection;
import com.garrobex.inputmethod.core.settings2.EnterpriseState;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.telemetry.CounterKeys;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

/**
 * A set of fields and methods for FCC.
 */
public class FccController implements FccView.FccListener, InputBoardItem {
    private static final String tag = "f";

    /**
     * Callbacks to the host FCC is being used in.
     */
    public interface FccHost {
        /**
         * Called when FCC shows.
         */
        void onFccShow();

        /**
         * Called when FCC hides.
         */
        void onFccHide();
    }

    private BlackBerryIME ime;
    private FccView fccView;
    private FccHost host;
    private final KeyboardTelemetry metrics;
    private boolean shiftKeyDown = false;

    public FccController(final BlackBerryIME ime, final FccHost host) {
        this.ime = ime;
        this.host = host;
        metrics = this.ime.getTelemetry();
    }

    public void attachView(View inputBoardView) {
        fccView = (FccView) inputBoardView.findViewById(R.id.fcc_view);
        fccView.setCallbacks(this, new FccView.AvailabilityChecker() {
            @Override
            public boolean isAvailable() {
                // Queried on each check, so availability follows the current selection.
                return ime.getInputLogic().connection.hasSelection();
            }
        });
    }

    public boolean isAttached() {
        return fccView != null;
    }

    public boolean isShown() {
        // A view that is still opening counts as shown, so checks made during showFcc() already
        // see it as shown.
        return isAttached() && (fccView.isVisible() || fccView.isOpening());
    }

    // {@link com.garrobex.inputmethod.keyboard.inputboard.FccView.FccListener }
    @Override
    public void onArrowPressed(FccView.Direction direction) {
        switch (direction) {
        case RIGHT:
            ime.moveCursorRight(1);
            break;
        case LEFT:
            ime.moveCursorLeft(1);
            break;
        case UP:
            ime.moveCursorUp(1);
            break;
        case DOWN:
            ime.moveCursorDown(1);
            break;
        }
        // Counted once per call, and each call moves one step.
        metrics.getSessionTracker().recordFccArrow(1);
    }

    // {@link com.garrobex.inputmethod.keyboard.inputboard.FccView.FccListener }
    @Override
    public void onActionStart(int actionId) {

        // Select-all is reported to the selection tracker before the Ctrl+A key down is sent.
        if (actionId == KeyEvent.KEYCODE_A) {
            ime.getSelectionTracker().onSelectAll();
        }
        // Sent as a left-Ctrl chord. onActionEnd() sends the key up with the same meta state.
        ime.getInputLogic().sendKeyDownEventWithMeta(actionId, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
    }

    // {@link com.garrobex.inputmethod.keyboard.inputboard.FccView.FccListener }
    @Override
    public void onActionEnd(int actionId) {
        ime.getInputLogic().sendKeyUpEventWithMeta(actionId, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
    }

    // {@link com.garrobex.inputmethod.keyboard.inputboard.FccView.FccListener }
    @Override
    public void onSelectionModeChanged(int position) {
        // The view has already switched modes, so this reads the new state. On means shift is
        // pressed so cursor moves extend the selection.
        if (isInSelectionMode()) {
            // We are turning on new selection mode.
            // Select mode was OFF, and it's being turned on.
            sendShiftDown();
        }
        else {
            // We are turning off selection mode.  This will affect the cursor position.
            collapseSelection(position);
            sendShiftUp();
            ime.getKeyboardView().refreshKeyboard();
        }
    }

    public boolean isInSelectionMode() {
        return isAttached() && fccView.isSelectionMode();
    }

    /**
     * If there is a selection, we collapse it to one side or the other,
     * depending on the given position and the language direction.
     */
    private void collapseSelection(int position) {
        // -1 leaves the selection and the cursor untouched.
        if (position==-1) return;
        EditorConnection keyboardHelper = ime.getInputLogic().connection;
        boolean ltrLanguage = !InputMethodUtils.isRtlLanguage(CoreSession.getInstance().getCurrentLanguage());
        int selectionBegin = keyboardHelper.getExpectedSelectionStart();
        int selectionEnd = keyboardHelper.getExpectedSelectionEnd();

        int returnPosition = 0;
        // Position 1 collapses to the leading edge: the lower offset for left-to-right languages,
        // the higher one for right-to-left.
        if (position==1) {
            if (ltrLanguage) {
                returnPosition = Math.min(selectionBegin, selectionEnd);
            } else {
                returnPosition = Math.max(selectionBegin, selectionEnd);
            }
        } else {
            // Any other position takes the lower offset in either direction. min and max also cope
            // with a reversed selection, e.g. start 10, end 4 collapses to 4 here.
            returnPosition = Math.min(selectionBegin, selectionEnd);
        }
        keyboardHelper.setSelection(returnPosition, returnPosition);
    }

    /**
     * Presses and releases shift to clear a stuck shift state.
     */
    private void unstickShift() {
        Logger2.debug(tag, "FCC hack to unstuck shift key performed");
        sendShiftDown();
        sendShiftUp();
        if (isAttached()) {
            fccView.setNeedsUnstuckShiftHack(false);
        }
    }

    private void sendShiftDown() {
        // Set before dispatch, so isShiftKeyDown() already reports true while the event is
        // handled.
        shiftKeyDown = true;
        // Handedness 1 picks right shift, any other value left shift. sendShiftUp() chooses by the
        // same rule.
        int key = SettingsManager.getInstance().getCurrentSettings().fccHandedness == 1
                ? KeyEvent.KEYCODE_SHIFT_RIGHT : KeyEvent.KEYCODE_SHIFT_LEFT;
        // Down time, event time, repeat count and meta state are all zero.
        KeyEvent keyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, 0, 0, 0);
        ime.onKeyDown(key, keyEvent);
        // The editor selects with arrows while it has seen shift go down.
        ime.getInputLogic().sendKeyDownEventWithMeta(key, KeyEvent.META_SHIFT_ON);
    }

    private void sendShiftUp() {
        shiftKeyDown = false;
        int key = SettingsManager.getInstance().getCurrentSettings().fccHandedness == 1
                ? KeyEvent.KEYCODE_SHIFT_RIGHT : KeyEvent.KEYCODE_SHIFT_LEFT;
        KeyEvent keyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, 0, 0, 0);
        ime.onKeyUp(key, keyEvent);
        ime.getInputLogic().sendKeyUpEventWithMeta(key, 0);
    }

    public void showFcc() {
        if (isAttached() && !fccView.isVisible()) {
            // Showing is refused while any key is held down.
            if (ime.getPhysicalKeyboardState().getNumberOfKeysDown() != 0) {
                return;
            }
            Logger2.debug(tag, "Showing FCC view");
            // The opening flag keeps isShown() true through the steps below, including the host
            // callback. It is cleared only once the view is shown.
            fccView.setOpening(true);

            // If shift key is stuck, unstuck it.
            if (!ime.getInputLogic().connection.hasSelection() && fccView.isNeedsUnstuckShiftHack()) {
                unstickShift();
            }
            ime.getKeyboardView().refreshKeyboard();

            ime.getKeyboardView().dismissAllPopups();

            fccView.show();
            ime.setFccActive(true);
            host.onFccShow();
            fccView.setOpening(false);
            metrics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_FCC_MODE_INVOKED_COUNT);
        }
    }

    public void hideFcc() {
        if (isAttached() && fccView.isVisible()) {
            Logger2.debug(tag, "Hiding FCC view");
            // The closing flag outlives this call and is cleared by consumeClosingFlag(). With
            // only a hardware keyboard it is cleared at once.
            fccView.setClosing(true);
            fccView.hide();
            host.onFccHide();
            ime.setFccActive(false);
            if (KeyboardDetector.isHardKeyboardOnly(ime.getApplicationContext())) {
                fccView.setClosing(false);
            }
            metrics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_FCC_MODE_HIDDEN_COUNT);
        }
    }

    /**
     * Method to call to clean up.
     * Once this is called (and isAttached() returns false) then, this object is
     * as good as dead.
     */
    public void release() {
        if (isAttached()) {
            // Callbacks are detached first. Afterwards isAttached() is false and the
            // view-dependent methods do nothing.
            fccView.setCallbacks(null, null);
            fccView = null;
        }
        ime = null;
        host = null;
    }

    /**
     * Calling this method will cause a full reset of the selection handling.
     */
    public void hideWithShiftReset() {
        if (isInSelectionMode()) {
            // Only flagged in selection mode. The shift reset then happens on a later show with no
            // selection, or when the window loses focus.
            fccView.setNeedsUnstuckShiftHack(true);
        }
        hideFcc();
    }

    private void dismissOrConfirm() {
        if (isShown()) {
            // With a selection in progress, the first call only ends it and a later call hides.
            if (!fccView.isInSelection()) {
                hideFcc();
            }
            else {
                fccView.endSelection();
            }
        }
    }


    /**
    * Notify the current FCC that selection has changed.
    */
    public void onSelectionChanged(int prevSelCoord, int curSelCoord) {
        // Only a reposition from external source will dismiss the current FCC.
        if (prevSelCoord != curSelCoord && !ime.isUpdatingSelection()) {
            dismissOrConfirm();
        }
        // Button states are refreshed even after a selection was just ended, since
        // dismissOrConfirm() may leave the view shown.
        if (isShown()) {
            fccView.updateButtonStates();
        }
    }

    /**
    * Check if FCC view is closing, and clear the closing flag if so.
    */
    public boolean consumeClosingFlag() {
        // Returns true at most once per close.
        boolean closing = isAttached() && fccView.isClosing();
        if (closing) {
            fccView.setClosing(false);
        }
        return closing;
    }

    public void refreshIfIdle() {
        if (isShown() && !fccView.isChangingSelection() && fccView.isSelectionMode()) {
            ime.getKeyboardView().refreshKeyboard();
        }
    }

    public void hideIfIdle() {
        if (isShown() && !fccView.isChangingSelection()) {
            hideFcc();
        }
    }

    public void onWindowFocus(boolean focused) {
        if (!focused && isAttached() && fccView.isNeedsUnstuckShiftHack()) {
            unstickShift();
        }
    }

    /**
     * Hide unless {@link #isActive()} is true.
     */
    public void hideIfNotSettling() {
        // Hides only when the enterprise state is missing or disabled.
        if (isShown() && !isActive()) {
            hideFcc();
        }
    }

    public boolean isShiftKeyDown(){
        return shiftKeyDown;
    }

    /** @see #hideFcc() */
    @Override
    public void hide() {
        hideFcc();
    }

    /** @see #showFcc() */
    @Override
    public void show() {
        showFcc();
    }

    /** @see #isShown() */
    public boolean isOpen() {
        return isShown();
    }

    // {@link com.garrobex.inputmethod.keyboard.inputboard.InputBoardItem}
    @Override
    public boolean isActive() {
        EnterpriseState state = EnterpriseState.getInstance();
        // A missing instance counts as inactive.
        return state!=null && state.isEnabled();
    }

    @Override
    public void refresh() {
        if (isShown()) {
            fccView.requestLayout();
        }
    }

    @Override
    public int getKeyCode() {
        return -42;
    }
}

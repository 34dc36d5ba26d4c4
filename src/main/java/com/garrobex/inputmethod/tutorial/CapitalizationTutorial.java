package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

public class CapitalizationTutorial {
    private TimedTutorial tutorial;

    public CapitalizationTutorial(Context context, KeyboardTelemetry telemetry) {
        // 600 h = 2,160,000,000 ms, which is above Integer.MAX_VALUE. The 1000L factor makes the
        // product long so it cannot overflow.
        tutorial = new TimedTutorial(context, "capitalization", R.string.tutorial_hold_for_capitalization, 1,
                600 * 3600 * 1000L, 600 * 3600 * 1000L, 1, 3, telemetry,
                false);
    }

    public boolean isFinished() {
        return tutorial.isComplete();
    }

    /**
     * Receive along with every keyDown event.
     *
     * @param context
     * @param shiftOn Whether shift is already on before this keyDown event
     * @param event   Description of the key event
     */
    public void handleKeyDown(Context context, boolean shiftOn, KeyEvent event) {
        if (tutorial.isComplete() || !tutorial.isDue())
            return;
        // KEYCODE_A=29 KEYCODE_Z=54
        int keyCode = event.getKeyCode();
        // Only letter keys count, as KEYCODE_A through KEYCODE_Z form one contiguous range.
        if (keyCode < KeyEvent.KEYCODE_A || keyCode > KeyEvent.KEYCODE_Z)
            return;

        // A letter typed while shift is already on shows the hint. Otherwise the press is tracked
        // so the framework can report a long press.
        if (shiftOn) {
            tutorial.show(context);
        } else {
            event.startTracking();
        }

    }

    /**
     * Receive along with every keyUp event.
     *
     * @param context
     * @param event   Description of the key event
     */
    public void handleKeyUp(Context context, KeyEvent event) {
        // A letter held until it repeats is capitalised: only its release is the action the tip
        // teaches.
        int keyCode = event.getKeyCode();
        if (keyCode < KeyEvent.KEYCODE_A || keyCode > KeyEvent.KEYCODE_Z
                || event.getEventTime() - event.getDownTime() < ViewConfiguration.getKeyRepeatTimeout())
            return;
        tutorial.recordActioned(context);
    }

}

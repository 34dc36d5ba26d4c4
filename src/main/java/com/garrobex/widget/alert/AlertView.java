/*
 * Builds a two-part view for one alert and runs that alert's lifecycle. setCurrentAlert swaps the
 * alert in and notifies the alert it replaces. It announces the new alert at once if the view is
 * attached, or later from onAttachedToWindow. Announcing starts the optional timeout and calls
 * onAlertShown. The neutral button and the timeout both go through fireEvent, which stops any
 * pending timeout before telling the listener. Detaching or clearing cancels the timeout without
 * notifying anyone.
 */
package com.garrobex.widget.alert;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.keyboard.R;

/**
 * Shows one alert at a time: a pointer strip (child 0) above a body (child 1) holding the text and
 * a neutral button. The alert's listener hears when it shows, when it is replaced, when the button
 * is pressed and when its timeout passes.
 */
public class AlertView extends LinearLayout {

    private final TextView textView;
    private final Button neutralButton;
    /**
     * Null until an alert is set and again after clearAlert; fireEvent checks for this because the
     * button can still be pressed while nothing is current.
     */
    private Alert currentAlert;

    /**
     * A single shared instance, so removeCallbacks can cancel whatever delay postDelayed queued
     * for it.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            fireEvent(GlobalAlertListener.AlertEvent.BUTTON_TIMEOUT);
        }
    };

    public AlertView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        View pointer = new View(context);
        pointer.setBackgroundColor(getResources().getColor(R.color.alert_coach_mark_background));
        addView(pointer, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.alert_pointer_height)));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setBackgroundColor(getResources().getColor(R.color.alert_coach_mark_background));
        textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.alert_coach_mark_text));
        body.addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        neutralButton = new Button(context);
        neutralButton.setText(R.string.alert_button_neutral);
        neutralButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fireEvent(GlobalAlertListener.AlertEvent.BUTTON_NEUTRAL);
            }
        });
        body.addView(neutralButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Puts the alert on view. An alert it replaces hears of the change.
     */
    public void setCurrentAlert(Alert alert) {
        Alert previous = currentAlert;
        // Cancels the old alert's timer first, so it cannot fire BUTTON_TIMEOUT against the new
        // alert.
        removeCallbacks(timeoutRunnable);
        currentAlert = alert;
        // Setting the same alert again is not reported as a replacement, though if attached it is
        // announced and timed again.
        if (previous != null && previous != alert && previous.getListener() != null) {
            previous.getListener().onAlertChanged(previous, GlobalAlertListener.ChangeReason.REPLACED);
        }
        textView.setText(alert.getTextResId());
        // While detached, announcing waits for onAttachedToWindow, so the timeout only runs while
        // the view is attached.
        if (isAttachedToWindow()) {
            onShown();
        }
    }

    /**
     * Drops the alert on view without telling its listener.
     */
    public void clearAlert() {
        removeCallbacks(timeoutRunnable);
        currentAlert = null;
        textView.setText(null);
    }

    public Alert getCurrentAlert() {
        return currentAlert;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching announces the current alert again and restarts its full timeout, since
        // detaching dropped the pending one.
        if (currentAlert != null) {
            onShown();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(timeoutRunnable);
        super.onDetachedFromWindow();
    }

    private void onShown() {
        // A timeout of 0 or less posts nothing, so the alert stays until the button is pressed; a
        // timeout of 3000 fires BUTTON_TIMEOUT three seconds after showing.
        if (currentAlert.getTimeout() > 0) {
            postDelayed(timeoutRunnable, currentAlert.getTimeout());
        }
        if (currentAlert.getListener() != null) {
            currentAlert.getListener().onAlertShown(currentAlert);
        }
    }

    private void fireEvent(GlobalAlertListener.AlertEvent event) {
        // Stopping the timer here means a button press cannot be followed by a timeout event; the
        // alert stays current afterwards.
        removeCallbacks(timeoutRunnable);
        Alert alert = currentAlert;
        if (alert != null && alert.getListener() != null) {
            alert.getListener().onAlertEvent(alert, event);
        }
    }
}

/*
 * Callbacks that AlertView makes over an alert's lifecycle, with enums naming why the alert
 * changed and which event fired.
 */
package com.garrobex.widget.alert;

/**
 * Hears what happens to an alert shown in an {@link AlertView}.
 */
public interface GlobalAlertListener {

    /** Why the alert on view changed. */
    enum ChangeReason {
        REPLACED, CLEARED
    }

    /** What the user or the clock did to the alert. */
    enum AlertEvent {
        /**
         * BUTTON_TIMEOUT comes from the view's timer, not from a real button.
         */
        BUTTON_NEUTRAL, BUTTON_TIMEOUT
    }

    void onAlertShown(Alert alert);

    void onAlertChanged(Alert alert, ChangeReason changeReason);

    void onAlertEvent(Alert alert, AlertEvent alertEvent);
}

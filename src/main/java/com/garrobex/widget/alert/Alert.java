/*
 * Describes an alert for AlertView to show: its appearance, message resource, timeout and
 * listener.
 */
package com.garrobex.widget.alert;

/**
 * A message shown by an {@link AlertView}: its look, text, how long it stays and who hears of it.
 */
public interface Alert {
    AlertAppearance getAppearance();

    /** String resource of the message. */
    int getTextResId();

    /** Milliseconds before the alert times out; 0 keeps it until a button is pressed. */
    long getTimeout();

    /**
     * May be null; AlertView then sends no callbacks for this alert.
     */
    GlobalAlertListener getListener();
}

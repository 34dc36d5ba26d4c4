/*
 * Lists the ways an alert can be drawn; only the coach-mark style exists.
 */
package com.garrobex.widget.alert;

/**
 * How an alert is drawn. A coach mark is a short hint with a single dismiss button.
 */
public enum AlertAppearance {
    COACH_MARK
}

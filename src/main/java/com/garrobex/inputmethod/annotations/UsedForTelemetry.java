package com.garrobex.inputmethod.annotations;

/**
 * Marks a class whose name is reported to telemetry, so it must keep its name.
 */
public @interface UsedForTelemetry {
}

/*
 * Supplies a date skeleton with weekday, day, full month name and year, which the parent class
 * turns into a locale-ordered pattern.
 */
package com.garrobex.basl;

import android.content.Context;

import com.google.common.annotations.VisibleForTesting;

/**
 * Used to handle the date macro.
 */
class DateMacro extends DateTimeMacro {

    @Override
    String getSkeleton(Context context) {
        return DATE_FORMAT;
    }

    @VisibleForTesting
    static final String DATE_FORMAT = "EEEEddMMMMyyyy";

    @Override
    boolean isISO() {
        // False makes the parent class pass the skeleton through getBestDateTimePattern instead of
        // using it as a literal pattern.
        return false;
    }
}

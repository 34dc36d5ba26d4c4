/*
 * Supplies DateTimeMacro with a fixed year-month-day pattern, the same for every context, and
 * marks the macro as ISO.
 */
package com.garrobex.basl;

import android.content.Context;

import com.google.common.annotations.VisibleForTesting;

/**
 * Represents ISO formatted date macro.
 */
class IsoDateMacro extends DateTimeMacro {
    @VisibleForTesting
    private final static String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    String getSkeleton(Context context) {
        return DATE_FORMAT;
    }

    @Override
    boolean isISO() {
        return true;
    }
}

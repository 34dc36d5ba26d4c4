/*
 * Supplies DateTimeMacro with a fixed 24-hour hours:minutes pattern that ignores the context, and
 * marks the macro as ISO.
 */
package com.garrobex.basl;

import android.content.Context;

/**
 * Represents ISO formatted time macro.
 */
class IsoTimeMacro extends DateTimeMacro {
    private final static String TIME_FORMAT_24HR = "HH:mm";

    @Override
    String getSkeleton(Context context) {
        return TIME_FORMAT_24HR;
    }

    @Override
    boolean isISO() {
        return true;
    }
}

/*
 * Gives its date-time parent a time skeleton that follows the device's 12 or 24 hour setting.
 */
package com.garrobex.basl;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * Used to handle the time macro, in the 12 or 24 hour form the user has chosen.
 */
class TimeMacro extends DateTimeMacro {

    @Override
    String getSkeleton(Context context) {
        return DateFormat.is24HourFormat(context) ? "Hm" : "hma";
    }

    @Override
    boolean isISO() {
        return false;
    }
}

/*
 * Hands the macro expander the device's Android release string, ignoring the context and locale it
 * is given.
 */
package com.garrobex.basl;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Expands a macro to the Android version the device runs.
 */
class AndroidVersionMacro implements DynamicMacro {

    @Override
    public String getDynamicText(Context context, Locale locale) {
        return Build.VERSION.RELEASE;
    }
}

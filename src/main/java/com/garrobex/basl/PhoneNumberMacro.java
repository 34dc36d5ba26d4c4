package com.garrobex.basl;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Expands a macro to the line 1 number from the TelephonyManager.
 * <p>
 * Returns null if the TelephonyManager is unavailable or access is denied.
 */
class PhoneNumberMacro implements DynamicMacro {

    @Override
    public String getDynamicText(Context context, Locale locale) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }

        try {
            // This may be null or empty when no number is known. Without phone permission it
            // throws SecurityException.
            return telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            // The exception itself is not logged, and the caller receives null.
            LogUtil.w("Macro", "Can't getLine1Number for macro expansion.");
        }

        return null;
    }
}

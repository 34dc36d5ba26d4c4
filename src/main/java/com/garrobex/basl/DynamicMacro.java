package com.garrobex.basl;

import android.content.Context;

import java.util.Locale;

/**
 * This interface defines methods for handling dynamic macros.
 */
interface DynamicMacro {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this
     * tag.
     */
    String TAG = "Macro";

    /**
     * Get the dynamic text representing this macro.
     *
     * @param aContext BASL's context.
     * @param aLocale  Locale.
     * @return Dynamic text.
     */
    String getDynamicText(Context aContext, Locale aLocale);

}

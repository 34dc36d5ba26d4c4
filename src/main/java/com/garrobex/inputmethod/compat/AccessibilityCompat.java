/*
 * Reads a Settings.Secure constant by reflection and publishes its string value. The field lookup
 * and the value read each run once, when the class is initialized, in declaration order.
 */
package com.garrobex.inputmethod.compat;

import android.provider.Settings;

import java.lang.reflect.Field;

public final class AccessibilityCompat {

    // Cached reflection.
    private static final Field speakPasswordField =
            ReflectionUtils.getField(Settings.Secure.class, "ACCESSIBILITY_SPEAK_PASSWORD");

    /**
     * Value of Settings.Secure.ACCESSIBILITY_SPEAK_PASSWORD, or null if not available.
     */
    public static final String speakPasswordKey =
            (String) ReflectionUtils.getFieldValue(null, null, speakPasswordField);
}

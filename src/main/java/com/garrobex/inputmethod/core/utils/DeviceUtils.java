package com.garrobex.inputmethod.core.utils;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class defines some device characteristics based on {@link Build} values and system properties.
 * @hide
 */
public final class DeviceUtils {

    /**
     * Null until first checked, then cached for the process.
     */
    private static Boolean googleServicesDisabled;

    /**
     * Checks whether the Google services are disabled on this device.
     */
    public static boolean isGoogleServicesDisabled() {
        // Not synchronized, so concurrent first calls may each read the property before one result
        // is kept.
        if (googleServicesDisabled == null) {
            try {
                // Wrap SystemProperties.get(String) method.
                Class<?> clz = Class.forName("android.os.SystemProperties");
                // Reflection is used because SystemProperties is not part of the public SDK.
                Method getter = clz.getMethod("get", String.class);
                String value = (String) getter.invoke(null, "ro.product.google.services");
                // Only the exact value "disabled" counts. An unset property, or any reflection
                // failure below, means enabled.
                googleServicesDisabled = "disabled".equals(value);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException ignored) {
                googleServicesDisabled = false;
            }
        }
        return googleServicesDisabled;
    }

    public static boolean isBbb100Device() {
        // Brand and device must both match exactly, case-sensitively.
        return "blackberry".equals(Build.BRAND) && "bbb100".equals(Build.DEVICE);
    }
}

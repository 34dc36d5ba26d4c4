/*
 * Wraps a reflective call to InputMethodService.enableHardwareAcceleration, resolving the method
 * once when the class loads and invoking it for each service passed in.
 */
package com.garrobex.inputmethod.compat;

import android.inputmethodservice.InputMethodService;

import java.lang.reflect.Method;

public final class HardwareAccelerationCompat {

    // Cached reflection.
    private static final Method enableHardwareAccelerationMethod =
            ReflectionUtils.getMethod(InputMethodService.class, "enableHardwareAcceleration");

    /**
     * Calling this invokes enableHardwareAcceleration itself, so it requests acceleration as well
     * as reporting the result; false goes to ReflectionUtils.invoke alongside the cached method.
     */
    public static boolean isHardwareAccelerationEnabled(InputMethodService service) {
        return (Boolean) ReflectionUtils.invoke(service, false, enableHardwareAccelerationMethod);
    }
}

/*
 * Wraps field and method lookup, field reads and method calls, so that failures turn into null or
 * a caller-supplied default instead of exceptions. The read and call helpers treat a null Field or
 * Method as a failure. A lookup followed by a read or call therefore needs no null check between
 * the steps.
 */
package com.garrobex.inputmethod.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Null-safe reflection helpers for the compat classes. A lookup that fails gives null, and a read
 * or call that fails (or has nothing to work on) gives the caller's default value.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static Field getField(final Class<?> cls, final String name) {
        if (cls == null || name == null) {
            return null;
        }
        try {
            // getField finds only public fields, inherited ones included. A non-public field gives
            // null.
            return cls.getField(name);
        } catch (NoSuchFieldException | SecurityException e) {
            return null;
        }
    }

    public static Method getMethod(final Class<?> cls, final String name, final Class<?>... parameterTypes) {
        if (cls == null || name == null) {
            return null;
        }
        try {
            // Parameter types must match exactly. An empty list finds the no-argument method.
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /** Reads the field from the receiver (null for a static field). */
    public static Object getFieldValue(final Object receiver, final Object defaultValue, final Field field) {
        if (field == null) {
            return defaultValue;
        }
        try {
            return field.get(receiver);
        } catch (IllegalAccessException | IllegalArgumentException | NullPointerException e) {
            return defaultValue;
        }
    }

    /** Calls the method on the receiver (null for a static method). */
    public static Object invoke(final Object receiver, final Object defaultValue, final Method method,
            final Object... args) {
        if (method == null) {
            return defaultValue;
        }
        try {
            return method.invoke(receiver, args);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}

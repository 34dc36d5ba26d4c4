package com.garrobex.inputmethod.core.utils;

import android.os.Build;
import android.util.Log;

/**
 * Can be used to control logging globally.
 *
 * See {@link android.util.Log} for convenience methods.
 *
 */
public final class Logger2 {
    /**
     * Global floor for all tags. A message is emitted only if its level is at or above this value
     * and Log.isLoggable also allows the tag.
     */
    private static int minLogLevel;

    static {
        if (BuildUtils.isDalvik()) {
            // Only eng and userdebug builds allow verbose and debug output. Other builds start at
            // INFO.
            minLogLevel = Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug") ?
                    Log.VERBOSE : Log.INFO;
        } else {
            // Off Dalvik the floor is ASSERT, which is above ERROR. Every method here then returns
            // 0 without reaching android.util.Log.
            minLogLevel = Log.ASSERT;
        }
    }

    /**
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     */
    public static boolean isLoggable(String componentName, int logLevel) {
        // This check comes first, so below-floor levels never call Log.isLoggable.
        if (minLogLevel > logLevel) {
            return false;
        }

        return Log.isLoggable(componentName, logLevel);
    }

    /**
     * Sends a verbose log message.
     */
    public static int verbose(String componentName, String message) {
        if (isLoggable(componentName, Log.VERBOSE)) {
            return Log.v(componentName, message);
        }

        // 0 means the message was suppressed. Otherwise the result of the Log call is returned.
        return 0;
    }

    /**
     * Sends a debug log message.
     */
    public static int debug(String componentName, String message) {
        if (isLoggable(componentName, Log.DEBUG)) {
            return Log.d(componentName, message);
        }

        return 0;
    }

    /**
     * Sends a debug log message and log the exception.
     */
    public static int debugWithThrowable(String componentName, Throwable t, String message) {
        if (isLoggable(componentName, Log.DEBUG)) {
            return Log.d(componentName, message, t);
        }

        return 0;
    }

    /**
     * Sends an info log message.
     */
    public static int info(String componentName, String message) {
        if (isLoggable(componentName, Log.INFO)) {
            return Log.i(componentName, message);
        }

        return 0;
    }

    /**
     * Sends a warning log message.
     */
    public static int warning(String componentName, String message) {
        if (isLoggable(componentName, Log.WARN)) {
            return Log.w(componentName, message);
        }

        return 0;
    }

    /**
     * Sends an error log message.
     */
    public static int error(String componentName, String message) {
        if (isLoggable(componentName, Log.ERROR)) {
            return Log.e(componentName, message);
        }

        return 0;
    }

    /**
     * Sends an error log message and log the exception.
     */
    public static int errorWithThrowable(String componentName, Throwable t, String message) {
        if (isLoggable(componentName, Log.ERROR)) {
            return Log.e(componentName, message, t);
        }

        return 0;
    }
}

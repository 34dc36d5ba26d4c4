/*
 * Thin static wrappers that hand every call unchanged to the ddt Logger's matching method, so
 * callers name a severity instead of a one-letter method.
 */
package com.garrobex.util;

import com.garrobex.ddt.uapi.Logger;

/**
 * Log facade of the diagnostics code, one method per severity, written through the ddt library's
 * {@link Logger}. critical is logged as an assertion (wtf).
 */
public final class DiagnosticLog {

    private DiagnosticLog() {
    }

    public static void debug(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Logger.d(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Logger.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Logger.e(tag, msg, tr);
    }

    /**
     * critical always takes a throwable; there is no message-only overload at this level.
     */
    public static void critical(String tag, String msg, Throwable tr) {
        Logger.wtf(tag, msg, tr);
    }
}

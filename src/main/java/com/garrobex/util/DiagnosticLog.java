package com.garrobex.util;

import android.util.Log;

/**
 * Log facade of the diagnostics code, one method per severity. critical is logged as an
 * assertion (Log.wtf).
 */
public final class DiagnosticLog {

    private DiagnosticLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void critical(String tag, String msg, Throwable tr) {
        Log.wtf(tag, msg, tr);
    }
}

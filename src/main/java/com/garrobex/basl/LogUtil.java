/*
 * Thin static wrappers over Android Log; the Throwable overloads log the full stack trace, as text
 * from Guava's Throwables, as the message.
 */
package com.garrobex.basl;

import android.util.Log;

import com.google.common.base.Throwables;

class LogUtil {

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void w(String tag, Throwable e) {
        Log.w(tag, Throwables.getStackTraceAsString(e));
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }

    static void e(String tag, Throwable e) {
        Log.e(tag, Throwables.getStackTraceAsString(e));
    }
}

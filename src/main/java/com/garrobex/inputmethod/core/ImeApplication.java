/*
 * Keeps a static handle to the Application object, set in onCreate; getInstance returns null until
 * then.
 */
package com.garrobex.inputmethod.core;

import android.app.Application;

public class ImeApplication extends Application {
    private static ImeApplication _instance;

    public static ImeApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }
}

/*
 * Reports the feature as unavailable, with status 0 and a null settings intent; initialize takes a
 * context and does nothing.
 */
package com.garrobex.inputmethod.core.utils;

import android.content.Context;
import android.content.Intent;

public class FeatureStub {
    public static boolean isAvailable() {
        return false;
    }

    public static void initialize(Context context) {

    }

    public static int getStatus() {
        return 0;
    }

    public static Intent getSettingsIntent(Context context) {
        return null;
    }
}

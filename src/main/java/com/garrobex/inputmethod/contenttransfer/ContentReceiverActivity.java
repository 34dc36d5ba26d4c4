/*
 * Forwards its launching intent, data and extras included, to ContentReceiverService when the
 * caller matches one hard-coded package, then closes at once without showing anything.
 */
package com.garrobex.inputmethod.contenttransfer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class ContentReceiverActivity extends Activity {

    private static final ComponentName serviceComponent =
            new ComponentName("com.garrobex.keyboard",
                    "com.garrobex.inputmethod.contenttransfer.ContentReceiverService");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCallingPackage is null unless the activity was started for a result, so any other
        // kind of launch forwards nothing.
        String caller = getCallingPackage();
        if (caller != null && caller.equals("com.mediamushroom.easymigrate")) {
            Intent serviceIntent = new Intent(getIntent());
            serviceIntent.setComponent(serviceComponent);
            startService(serviceIntent);
        }

        finish();
    }
}

/*
 * Receives broadcasts through Android's BroadcastReceiver callback and does nothing with them,
 * since onReceive is empty.
 */
package com.garrobex.inputmethod.inputdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InputDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}

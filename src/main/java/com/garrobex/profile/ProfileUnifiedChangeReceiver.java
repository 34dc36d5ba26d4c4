/*
 * Handles one broadcast action. On it, calls ProfileManager.resetCrossProfileState and then
 * isCrossProfileEnabled, ignores the returned value, and logs any exception as a warning instead
 * of letting it escape onReceive.
 */
package com.garrobex.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ProfileUnifiedChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ProfilePolicy";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (!action.equals("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED")) {
            return;
        }

        Log.i(TAG, "Cross-profile state changed");

        // A failure in the reset skips the query, and either failure is only logged.
        try {
            ProfileManager.resetCrossProfileState();
            ProfileManager.isCrossProfileEnabled(context);
        } catch (Exception e) {
            Log.w(TAG, "onReceive: can't communicate with profile manager, signature mismatch? " + "Caused by " + e.getMessage());
        }
    }
}

/*
 * Keeps one process-wide on/off state for learning. When that state changes, it starts or stops
 * both the scheduler and the idle broadcaster.
 */
package com.garrobex.basl;

import android.content.Context;

import com.garrobex.nuanceshim.NuanceSDK;

/**
 * Starts and stops learning from the user's sent messages: the device-idle detector and the
 * scheduler that runs a batch of messages through the engine while the device is idle.
 */
public final class OutOfBoxLearning {
    private static boolean sStarted;

    private OutOfBoxLearning() {
    }

    public static synchronized void setEnabled(Context context, NuanceSDK nuanceSDK, boolean enabled) {
        // Asking for the current state does nothing, so each start or stop runs only once per
        // change.
        if (enabled == sStarted) {
            return;
        }
        sStarted = enabled;
        if (enabled) {
            OutOfBoxScheduler.getInstance(context, nuanceSDK, context.getFilesDir().getPath()).initialise();
            DeviceIdleBroadcaster.getInstance(context).initialise();
        } else {
            // Shutdown runs in the reverse of the start order: the broadcaster first, then the
            // scheduler.
            DeviceIdleBroadcaster.getInstance(context).shutdown();
            OutOfBoxScheduler.getInstance(context, nuanceSDK, context.getFilesDir().getPath()).shutdown();
        }
    }
}

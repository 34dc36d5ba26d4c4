package com.garrobex.inputmethod.core;

import com.garrobex.inputmethod.telemetry.PerfTimer;
import com.garrobex.nuanceshim.NuanceSDK;

/**
 * Holds lazily created, process-wide sdk instances, each guarded by the class lock.
 */
public final class NuanceSdkHolder {

    /** Shared main NuanceSDK instance, created on first use. */
    private static NuanceSDK primarySdk;

    /** Shared secondary NuanceSDK instance, created on first use. */
    private static NuanceSDK secondarySdk;


    private NuanceSdkHolder() {

    }

    /** Accessor for main Nuance SDK instance. */
    public static NuanceSDK getSdk() {
        synchronized (NuanceSdkHolder.class) {
            if (primarySdk == null) {
                PerfTimer t = new PerfTimer("SDKInit");
                // Created under the lock, so concurrent callers share one instance. After
                // disposeSdk the next call builds a new one.
                primarySdk = new NuanceSDK(ImeApplication.getInstance());
                t.stop();
            }
            return primarySdk;
        }
    }

    /** Dispose the NuanceSDK instance. */
    public static void disposeSdk() {
        // Only the primary instance is disposed; the secondary one is kept.
        synchronized (NuanceSdkHolder.class) {
            if (primarySdk != null) {
                primarySdk.dispose();
                primarySdk = null;
            }
        }
    }

    /** Accessor for secondary Nuance SDK instance. */
    public static NuanceSDK getSecondarySdk() {
        synchronized (NuanceSdkHolder.class) {
            if (secondarySdk == null) {
                secondarySdk = new NuanceSDK(ImeApplication.getInstance());
            }
            return secondarySdk;
        }
    }

}

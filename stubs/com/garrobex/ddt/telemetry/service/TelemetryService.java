/*
 * Stand-in for the TelemetryService of the infrastructure app (com.garrobex.infrastructure),
 * which the ddt library binds to. Not part of the keyboard: tests register it with Robolectric.
 */
package com.garrobex.ddt.telemetry.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.garrobex.ddt.ITelemetryService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every event it accepts. An event is refused with -2 while the device's telemetry consent
 * (Settings.Secure bbry_telemetry_consent) is not granted; otherwise the answer is the number of
 * events kept.
 */
public class TelemetryService extends Service {

    public static final long CONSENT_DENIED = -2L;

    public final List<Bundle> events = new CopyOnWriteArrayList<>();

    private final ITelemetryService.Stub binder = new ITelemetryService.Stub() {
        @Override
        public long sendEvent(Bundle event) {
            if (Settings.Secure.getInt(getContentResolver(), "bbry_telemetry_consent", 0) <= 0) {
                return CONSENT_DENIED;
            }
            events.add(event);
            return events.size();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

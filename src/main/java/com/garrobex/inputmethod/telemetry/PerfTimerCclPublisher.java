/*
 * Implements PerfTimer.PerfReporter by turning each periodic stats report into a structured event
 * with category "input" and name "perf_timer". The event's label is the metric, and the time,
 * count, average, high and low values are attached as attributes. Send and validation failures are
 * only logged.
 */
package com.garrobex.inputmethod.telemetry;

import android.os.RemoteException;
import android.util.Log;

import com.garrobex.ddt.telemetry.ClientInfo;
import com.garrobex.ddt.telemetry.StructuredEventBuilder;
import com.garrobex.ddt.telemetry.exceptions.EventValidationException;

/**
 * Perf reporter that writes events through CCL.
 */
public class PerfTimerCclPublisher implements PerfTimer.PerfReporter {

    /**
     * Created once in the constructor and reused for every event.
     */
    private ClientInfo clientInfo;

    public PerfTimerCclPublisher(String applicationName, String applicationVersion) {
        clientInfo = new ClientInfo(applicationName, applicationVersion);
    }

    @Override
    public void report(String metric, long time, long count, double average, long high, long low) {
        StructuredEventBuilder eventBuilder = new StructuredEventBuilder(clientInfo, "input", "perf_timer");
        eventBuilder.setLabel(metric);
        eventBuilder.setAttribute("perf_time", time);
        eventBuilder.setAttribute("measurements", count);
        eventBuilder.setAttribute("average", average);
        eventBuilder.setAttribute("high", high);
        eventBuilder.setAttribute("low", low);

        // Both exceptions are caught and logged here, so report never throws them back into
        // PerfTimer.record, which calls it while holding the class lock; the failed event is
        // dropped.
        try {
            eventBuilder.build().sendEvent();
        } catch (RemoteException ex) {
            Log.w("PerfTimerCCLPublisher", "Could not send CCL event", ex);
        } catch (EventValidationException ex) {
            Log.w("PerfTimerCCLPublisher", "Invalid CCL event", ex);
        }
    }

}

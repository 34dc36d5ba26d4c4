/*
 * Sends one diagnostics event end to end. With the system service marked unavailable, DDT.init
 * must bind the app's DiagnosticsService through an intent for its component, and the shadow
 * application answers that bind with the service's own binder. An event header and then an
 * attachment carrying the header's euid are sent, and the test reads the service's events map to
 * check that both commands reached the same event in order. DDT.shutdown is then expected to
 * release the binding.
 */
package com.garrobex.ddt.uapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.diagnostics.DiagnosticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** A diagnostics event sent through DDT to the bound diagnostics service. */
@RunWith(RobolectricTestRunner.class)
public class DdtDiagnosticsTest {

    @Test
    public void eventAndAppendedCommandReachTheBoundDiagnosticsService() {
        Application app = RuntimeEnvironment.getApplication();
        // No "diagnostics" system service: the agent falls back to binding the app's service.
        ShadowServiceManager.setServiceAvailability(DiagnosticServiceManager.DIAGNOSTIC_SERVICE, false);
        // Resets the manager's static service field to null, so nothing obtained before this test
        // is reused.
        ReflectionHelpers.setStaticField(DiagnosticServiceManager.class, "service", null);
        DiagnosticsService diagnostics = Robolectric.setupService(DiagnosticsService.class);
        // The component the agent is expected to bind; the shadow maps an intent for it to the
        // service's binder.
        ComponentName name = new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.ddt.diagnostics.DiagnosticsService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(name), name, diagnostics.onBind(null));

        // Binding completes through a callback posted to the main looper, so the looper is idled
        // before anything is sent.
        DDT.init(app, false);
        shadowOf(Looper.getMainLooper()).idle();

        // The header carries a payload of four ints; on success the reply's description holds the
        // new event's euid as decimal text.
        DDTError sent = DDT.send(DiagnosticsEventBuilder.createEventHeaderWithPayload(
                DiagnosticsEventType.LW_EVENT_PROCESS_CRASH, "['manifest://']",
                new ArrayList<>(Arrays.asList(1, 2, 3, 4))));
        assertFalse(sent.isError());
        long euid = Long.parseLong(sent.getDescription());
        // An attachment names the header's euid, so its command is expected to join that event
        // rather than start a new one.
        assertFalse(DDT.send(DiagnosticsEventBuilder.createEventAttachment(
                DiagnosticsEventType.LW_EVENT_PROCESS_CRASH, euid, "['string://note/text']")).isError());

        // The service keeps received events in a map keyed by euid.
        DiagnosticsService.Event event = diagnostics.events.get(euid);
        assertEquals(DiagnosticsEventType.LW_EVENT_PROCESS_CRASH, event.source);
        assertArrayEquals(new int[] {1, 2, 3, 4}, event.details);
        assertEquals("com.garrobex.keyboard", event.creatorId);
        // Commands keep the order they were sent in: the header's first, then the attachment's.
        assertEquals(Arrays.asList("['manifest://']", "['string://note/text']"), event.commands);

        // Shutting down lets go of the bound diagnostics service.
        DDT.shutdown();
        // After shutdown the shadow application must report no bound service connections.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}

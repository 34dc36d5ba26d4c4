/*
 * Exercises telemetry startup and the consent gate end to end under Robolectric. setUp registers a
 * real TelemetryService as the bind target for the agent's service intent, so events sent through
 * StructuredEventBuilder end up as bundles in telemetry.events. Consent is a secure setting that
 * tests flip with setConsent, and consentBroadcast sends the acceptance or decline actions. The
 * agent binds on its own thread, so a test must go through awaitBound or awaitEvents before
 * reading events. Both poll against a five second deadline rather than sleeping a fixed time.
 */
package com.garrobex.ddt.uapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.garrobex.ddt.telemetry.ClientInfo;
import com.garrobex.ddt.telemetry.StructuredEventBuilder;
import com.garrobex.ddt.telemetry.service.TelemetryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

/** DDT.init and telemetry events as KeyboardTelemetry sends them. */
@RunWith(RobolectricTestRunner.class)
public class DdtTelemetryTest {

    private Application app;
    /**
     * The service whose events list every assertion reads; setUp makes it the one the agent's bind
     * reaches.
     */
    private TelemetryService telemetry;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telemetry = Robolectric.setupService(TelemetryService.class);
        Intent intent = TelemetryAgent.getTelemetryServiceIntent();
        // Without this mapping, bindService for the agent's intent would find no service, and the
        // binder from onBind is what the agent talks to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), telemetry.onBind(intent));
    }

    @Test
    public void emojiEventReachesTheTelemetryServiceWithConsent() throws Exception {
        // Consent is set before init, so the first event in this test is already allowed.
        setConsent(1);
        assertTrue(DDT.init(app));

        // sendEvent only reports that the event was accepted; delivery happens later on the
        // agent's thread, hence awaitEvents.
        assertTrue(logEmojiTyped());
        awaitEvents(1);

        // Index 0 is the only event, because awaitEvents has just asserted a count of exactly one.
        Bundle event = telemetry.events.get(0);
        assertEquals("com.garrobex.keyboard", event.getString("appname"));
        Map<?, ?> data = (Map<?, ?>) event.getSerializable("event_data");
        assertEquals("input", data.get("category"));
        assertEquals("onEmojiTyped", data.get("action"));
        assertEquals("smileys", data.get("emoji_category"));
    }

    @Test
    public void declinedConsentKeepsEventsBackUntilTheAcceptanceBroadcast() throws Exception {
        // With this brand and consent 0, sendEvent returns false at once.
        // consentRefusedByTheServiceStopsLaterEvents shows that without it the first event is
        // still accepted.
        ShadowBuild.setBrand("blackberry");
        setConsent(0);
        DDT.init(app);
        assertFalse(logEmojiTyped());

        setConsent(1);
        consentBroadcast("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE");
        assertTrue(logEmojiTyped());
        awaitEvents(1);

        setConsent(0);
        consentBroadcast("com.garrobex.ddt.intent.TELEMETRY_DECLINED");
        assertFalse(logEmojiTyped());
        // Still one: the event sent after the decline never reached the service.
        assertEquals(1, telemetry.events.size());
    }

    @Test
    public void consentRefusedByTheServiceStopsLaterEvents() throws Exception {
        setConsent(0);
        DDT.init(app);
        // Without the brand set here, the first event is accepted even with consent 0; the refusal
        // only comes once the service is bound.
        assertTrue(logEmojiTyped());
        awaitBound();
        // Polls until the agent turns telemetry off, or gives up after 5000 ms.
        long end = System.currentTimeMillis() + 5000;
        while (DDT.isTelemetryEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(logEmojiTyped());
        // The service recorded nothing, so the accepted event was dropped rather than delivered.
        assertTrue(telemetry.events.isEmpty());
    }

    private boolean logEmojiTyped() throws Exception {
        StructuredEventBuilder builder = new StructuredEventBuilder(
                new ClientInfo("com.garrobex.keyboard", "1.0"), "input", "onEmojiTyped");
        builder.setAttribute("text", "\uD83D\uDE00");
        builder.setAttribute("emoji_category", "smileys");
        builder.build();
        return builder.sendEvent();
    }

    private void setConsent(int value) {
        Settings.Secure.putInt(app.getContentResolver(), "bbry_telemetry_consent", value);
    }

    private void consentBroadcast(String action) {
        // The consent actions are delivered with this permission granted to the app.
        shadowOf(app).grantPermissions("com.garrobex.ddt.permission.SET_TELEMETRY_CONSENT");
        app.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
        // Running the main looper delivers the broadcast, so the consent change takes effect
        // before the next sendEvent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The agent binds on its own thread; the connection arrives on the main looper. */
    private void awaitBound() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(app).getBoundServiceConnections().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle delivers a connection callback that was posted just after the last check
        // of the loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitEvents(int count) throws InterruptedException {
        awaitBound();
        long end = System.currentTimeMillis() + 5000;
        while (telemetry.events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Asserting after the loop makes a timeout fail with the count actually reached.
        assertEquals(count, telemetry.events.size());
    }
}

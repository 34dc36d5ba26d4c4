/*
 * Checks keyboard telemetry end to end. Before each test a real TelemetryService is set up and
 * bound for the agent's intent, consent is turned on, cached singletons are reset, and a new
 * ImeHost is created. Typing followed by binding a new editor finishes the earlier input and sends
 * events. Each event is a bundle in the service's events list, whose event_data map carries an
 * action key. awaitEvent polls for an action while idling the main looper, and find scans for it
 * once.
 */
package com.garrobex.inputmethod.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;

import com.garrobex.ddt.telemetry.service.TelemetryService;
import com.garrobex.ddt.uapi.TelemetryAgent;
import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.KeyCodes;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.keyboard.KeyboardController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Keyboard telemetry from the running service to the telemetry service. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTelemetryTest {
    private Application app;
    private TelemetryService telemetry;
    private ImeHost host;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        telemetry = Robolectric.setupService(TelemetryService.class);
        final Intent intent = TelemetryAgent.getTelemetryServiceIntent();
        // bindService for the agent's intent is routed to this service's binder inside the test
        // process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), telemetry.onBind(intent));
        Settings.Secure.putInt(app.getContentResolver(), "bbry_telemetry_consent", 1);
        // One process runs one application; each test's application gets its own shared instance.
        ReflectionHelpers.setStaticField(KeyboardTelemetry.class, "sInstance", null);
        // The controller, one per process, would keep the themed context (the preferences) of the test before.
        ReflectionHelpers.setField(KeyboardController.getInstance(), "mThemedContext", null);
        // The host is created only after the static instance and the themed context are cleared,
        // so it builds them afresh for this test's application.
        host = new ImeHost();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void typingSessionReachesTheTelemetryServiceUntilConsentIsDeclined() throws Exception {
        host.tapKeys("hi ");
        // Binding a new editor ends the typing session, which is what sends the summary with the
        // editor's package name.
        host.bind(InputType.TYPE_CLASS_TEXT);
        final Map<?, ?> summary = awaitEvent("summary");
        assertEquals("session", summary.get("category"));
        assertEquals("com.example.editor", summary.get("editorInfo.packageName"));

        Settings.Secure.putInt(app.getContentResolver(), "bbry_telemetry_consent", 0);
        // Consent is turned off in the setting, and the decline broadcast is sent after granting
        // the SET_TELEMETRY_CONSENT permission.
        shadowOf(app).grantPermissions("com.garrobex.ddt.permission.SET_TELEMETRY_CONSENT");
        app.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_DECLINED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        // Idling lets the broadcast be handled before the baseline event count is taken.
        host.idle();
        final int sent = telemetry.events.size();
        host.tapKeys("ok ");
        host.bind(InputType.TYPE_CLASS_TEXT);
        // An event that never comes can't be awaited, so the test waits a fixed 300 ms and then
        // expects the count to be unchanged.
        Thread.sleep(300);
        assertEquals(sent, telemetry.events.size());
    }

    @Test
    public void finishedInputWithNothingTypedSendsNoSummary() throws Exception {
        host.bind(InputType.TYPE_CLASS_TEXT);
        // The "state" event shows the bind was handled. The wait that follows gives any summary
        // time to arrive before checking that none did.
        awaitEvent("state");
        Thread.sleep(300);
        assertNull(find("summary"));
    }

    @Test
    public void symbolTypedOnTheCustomSymbolsPageIsInTheSummary() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_symbol_customization_vkb", true).putBoolean("vkb_custom_page_first", true)
                .putString("pref_vkb_symbol_page_layout", "\u00b1").commit();
        // The builder host is told to rebuild layouts, so the new symbol-page preferences take
        // effect before binding.
        KeyboardBuilderHost.notifyLayoutChanged();
        host.bind(InputType.TYPE_CLASS_TEXT);
        // The test switches to the symbols page, which shows the custom page first, and taps "±"
        // there.
        host.tapIfShown(KeyCodes.SYMBOLS);
        host.tapIfShown('\u00b1');
        host.bind(InputType.TYPE_CLASS_TEXT);
        // "±" has Character type MATH_SYMBOL, which is 25, so symbolTypes is expected to read
        // "25,".
        assertEquals(Character.MATH_SYMBOL + ",", awaitEvent("summary").get("symbolTypes"));
    }

    /**
     * Polls up to five seconds, idling the looper and sleeping 10 ms between scans. It fails with
     * the action as the message if no event arrives.
     */
    private Map<?, ?> awaitEvent(final String action) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        Map<?, ?> event;
        while ((event = find(action)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(action, event);
        return event;
    }

    /**
     * Returns the first event data, in arrival order, whose action matches, or null if there is
     * none.
     */
    private Map<?, ?> find(final String action) {
        for (Bundle bundle : telemetry.events) {
            final Map<?, ?> data = (Map<?, ?>) bundle.getSerializable("event_data");
            if (action.equals(data.get("action"))) {
                return data;
            }
        }
        return null;
    }
}

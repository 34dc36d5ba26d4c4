/*
 * Tests crash reporting end to end against a Robolectric DiagnosticsService registered as the
 * diagnostics binder. Each test clears DiagnosticServiceManager's cached service so it looks the
 * binder up again. Each test also restores the default uncaught-exception handler that
 * CrashReporter replaces. The cases cover a crash sent at once, a report kept on disk while the
 * service is unavailable and then sent by the next CrashReporter, and the static event, data and
 * log calls.
 */
package com.garrobex.ddt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.ddt.diagnostics.DiagnosticsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** CrashReporter installed by an application and the static diagnostics API it uses. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /**
     * Captured when the test instance is created, before any CrashReporter installs its handler.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    private Application app;
    private DiagnosticsService diagnostics;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, a service cached by an earlier test would be reused instead of the
        // binder registered below.
        ReflectionHelpers.setStaticField(DiagnosticServiceManager.class, "service", null);
        diagnostics = Robolectric.setupService(DiagnosticsService.class);
        ShadowServiceManager.addBinderService(DiagnosticServiceManager.DIAGNOSTIC_SERVICE,
                IDiagnosticService.class, (IDiagnosticService) diagnostics.onBind(null));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void uncaughtExceptionBecomesAReportHandedToTheDiagnosticsService() throws Exception {
        new CrashReporter(app).putCustomData("layout", "qwerty");

        // Calls the handler directly, so the test thread does not actually die.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        assertEquals(1, diagnostics.events.size());
        // The first event id the service hands out is 1.
        DiagnosticsService.Event event = diagnostics.events.get(1L);
        assertEquals(257, event.source);
        assertEquals("com.garrobex.keyboard", event.creatorId);
        String command = event.commands.get(0);
        assertTrue(command, command.startsWith("['crash://com.garrobex.keyboard/crash_report_com.garrobex.keyboard_"));
        // Takes the file name after the last slash and drops the closing quote and bracket at the
        // end.
        String fileName = command.substring(command.lastIndexOf('/') + 1, command.length() - 2);
        String report = new String(Files.readAllBytes(diagnostics.attachment(1L, fileName).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("layout = qwerty"));
        // The sent report is removed, the user is sent home and the process ends.
        assertEquals(0, app.getFilesDir().list().length);
        assertEquals(Intent.CATEGORY_HOME,
                shadowOf(app).getNextStartedActivity().getCategories().iterator().next());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void reportKeptWhileTheServiceIsMissingIsSentByTheNextReporter() throws Exception {
        // With the service unavailable, the report stays in the files directory instead of being
        // sent.
        ShadowServiceManager.setServiceAvailability(DiagnosticServiceManager.DIAGNOSTIC_SERVICE, false);
        new CrashReporter(app);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("x"));
        assertEquals(1, app.getFilesDir().list().length);

        ShadowServiceManager.setServiceAvailability(DiagnosticServiceManager.DIAGNOSTIC_SERVICE, true);
        new CrashReporter(app);
        // The leftover report is sent asynchronously, so the test polls every 10 ms for up to 5
        // seconds until the directory is empty.
        long end = System.currentTimeMillis() + 5000;
        while (app.getFilesDir().list().length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(0, app.getFilesDir().list().length);
        assertEquals(1, diagnostics.events.size());
    }

    @Test
    public void staticApiAppendsCommandsAndLogLinesUnderTheEventId() {
        // Event source 257 with no details; the returned id keys every later call.
        long euid = DiagnosticServiceManager.sendEvent(257, null, "['manifest://']");
        DiagnosticServiceManager.appendData(euid, "['string://note/text']");
        DiagnosticServiceManager.appendLog(euid, 3, "keyboard restarted");
        // euid 0 (what sendEvent answers without a service) is refused.
        DiagnosticServiceManager.appendData(0, "['pkg://x']");

        DiagnosticsService.Event event = diagnostics.events.get(euid);
        // Two commands: the one given to sendEvent and the appended one.
        assertEquals(2, event.commands.size());
        assertEquals("['string://note/text']", event.commands.get(1));
        // Each log line is stored as the level, a space, then the text.
        assertEquals("3 keyboard restarted", event.logs.get(0));
        assertEquals(1, diagnostics.events.size());
    }
}

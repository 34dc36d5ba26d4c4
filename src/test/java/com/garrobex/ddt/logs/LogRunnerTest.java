/*
 * Checks how LogRunner turns capture URIs, given as a single-quoted JSON array or one at a time,
 * into results filed under NON_RAMDUMP_TASKS_KEY. The test that needs the diagnostics service
 * first clears DiagnosticServiceManager's static service field and registers the service's binder
 * with the shadow service manager, so lookups by that name reach it. Each case builds a fresh
 * LogRunner, so no results carry from one run to the next. Temporary files serve as capture
 * targets whose paths the runner is expected to hand back.
 */
package com.garrobex.ddt.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrobex.ddt.DdtInputStream;
import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;
import com.garrobex.ddt.config.ConfigurationUtils;
import com.garrobex.ddt.diagnostics.DiagnosticsService;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** LogRunner dispatching capture URIs to their tasks. */
@RunWith(RobolectricTestRunner.class)
public class LogRunnerTest {

    @Test
    public void commandListRunsEachTaskThatCanRunHere() throws Exception {
        // Clears the static field named service so the manager starts from null in this test
        // rather than keeping whatever an earlier test left there.
        ReflectionHelpers.setStaticField(DiagnosticServiceManager.class, "service", null);
        DiagnosticsService diagnostics = Robolectric.setupService(DiagnosticsService.class);
        // Registers the real service's binder under DIAGNOSTIC_SERVICE with the shadow service
        // manager, so a lookup by that name returns this instance.
        ShadowServiceManager.addBinderService(DiagnosticServiceManager.DIAGNOSTIC_SERVICE,
                IDiagnosticService.class, (IDiagnosticService) diagnostics.onBind(null));
        File file = File.createTempFile("attachment", ".txt");

        // The array mixes plain URIs with objects that map an output file name to a command; five
        // entries go in, and the assertions below expect only three paths out, none from the crash
        // or annotations entries.
        HashMap<String, ArrayList<Object>> results = new LogRunner().parseFromJSON("['manifest://', "
                + "{'disk.txt': 'exec://df'}, 'pkg://" + file + "', 'crash://com.garrobex.keyboard/crash_report_1.log', "
                + "'annotations://1234/me@example.com']", null);

        List<Object> paths = results.get(LogRunner.NON_RAMDUMP_TASKS_KEY);
        assertEquals(3, paths.size());
        assertEquals("<manifest>", paths.get(0));
        // The exec entry's result is a file named after its object key, and df must have written
        // something into it.
        File disk = new File((String) paths.get(1));
        assertEquals("disk.txt", disk.getName());
        assertTrue(disk.length() > 0);
        assertEquals(file.getPath(), paths.get(2));
        // The annotations URI is expected to leave its last path segment in the configuration as
        // this parameter.
        assertEquals("me@example.com", ConfigurationUtils.getParam("cso_email_address", null));
    }

    @Test
    public void typedPackageActionDumpsThePackage() throws Exception {
        // The typed overload takes a LogType and a "package/action" argument instead of a URI.
        ArrayList<Object> results = new LogRunner()
                .parse(LogType.SYS_APP_PKG_ACTION, "com.garrobex.keyboard/added", null)
                .get(LogRunner.NON_RAMDUMP_TASKS_KEY);
        DdtInputStream dump = (DdtInputStream) results.get(0);
        // Reads the whole dump stream as UTF-8 so its header lines can be matched.
        String text = new String(ByteStreams.toByteArray(dump.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("PACKAGE NAME:com.garrobex.keyboard\nACTION: added\n"));
    }

    @Test
    public void tasksNeedingAPrivilegedSystemPartEndWithoutAResult() {
        for (String uri : Arrays.asList("logcat://main", "tcpdump://10", "kerneldump://", "exec://dmesg",
                "content://bugreports/a/report.zip", "string://note/hello")) {
            LogRunner runner = new LogRunner();
            // Each of these URIs is expected to give a null result.
            assertNull(uri, runner.parse(uri, null, null).getResult());
            // The runner's results list must also stay empty, so a null result is not paired with
            // a half-written entry.
            assertTrue(uri, runner.results.isEmpty());
        }
    }

    @Test
    public void dropboxCaptureWritesTheNamedFileAndABadTimestampEndsWithoutIt() throws Exception {
        File file = File.createTempFile("dropbox", ".log");
        // A numeric timestamp such as 0 returns the target file's path.
        assertEquals(file.getPath(),
                new LogRunner().parse("dropbox://system_app_crash/0", file.getPath(), null).getResult());
        // A timestamp that is not a number, "noon" here, returns the URI wrapped in braces instead
        // of the path.
        assertEquals("{dropbox://system_app_crash/noon}",
                new LogRunner().parse("dropbox://system_app_crash/noon", file.getPath(), null).getResult());
    }

    @Test
    public void badEntriesAreSkippedAndTheRestRuns() {
        // Four entries go in and a single "<manifest>" comes out, so the other entries add nothing
        // while the rest of the list still runs.
        HashMap<String, ArrayList<Object>> results = new LogRunner().parseFromJSON(
                "['exec://ls /', {'a/b.txt': 'manifest://'}, 'nvram://x', {'m.txt': 'manifest://'}]", null);
        assertEquals(Arrays.asList("<manifest>"), results.get(LogRunner.NON_RAMDUMP_TASKS_KEY));
    }
}

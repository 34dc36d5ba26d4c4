/*
 * Checks that ConfigurationUtils stores and reads parameters through the diagnostics service, and
 * falls back to defaults when the service is missing.
 */
package com.garrobex.ddt.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;
import com.garrobex.ddt.diagnostics.DiagnosticsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** DDT configuration through the diagnostics service's admin(). */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationUtilsTest {

    @Before
    public void setUp() {
        // Clears the cached service so each test looks the binder up again.
        ReflectionHelpers.setStaticField(DiagnosticServiceManager.class, "service", null);
    }

    @Test
    public void setParamThenGetParamRoundTripsThroughTheService() {
        register();
        // setParam answers true once the service has taken the value.
        assertTrue(ConfigurationUtils.setParam(ConfigConstants.CFG_PARAMETER_CSO_EMAIL_ADDRESS, "me@example.com"));
        assertEquals("me@example.com",
                ConfigurationUtils.getParam(ConfigConstants.CFG_PARAMETER_CSO_EMAIL_ADDRESS, "none"));
        // A key that was never set gives back the caller's default.
        assertEquals("none", ConfigurationUtils.getParam("unset_param", "none"));
    }

    @Test
    public void withoutTheServiceSetFailsAndGetGivesTheDefault() {
        // Marks the service unavailable, so setParam reports false and getParam returns the
        // default.
        ShadowServiceManager.setServiceAvailability(DiagnosticServiceManager.DIAGNOSTIC_SERVICE, false);
        assertFalse(ConfigurationUtils.setParam("a", "b"));
        assertEquals("none", ConfigurationUtils.getParam("a", "none"));
    }

    /**
     * Registers a fresh DiagnosticsService binder under the diagnostics name; only the round-trip
     * test calls it.
     */
    private static void register() {
        DiagnosticsService diagnostics = Robolectric.setupService(DiagnosticsService.class);
        ShadowServiceManager.addBinderService(DiagnosticServiceManager.DIAGNOSTIC_SERVICE,
                IDiagnosticService.class, (IDiagnosticService) diagnostics.onBind(null));
    }
}

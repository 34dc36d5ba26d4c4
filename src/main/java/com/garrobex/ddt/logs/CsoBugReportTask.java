/*
 * Takes arguments "incident/email" and sends each value to the diagnostic service as its own
 * configure_set admin command. Each command carries a JSON object holding that single setting. The
 * email is sent only after the incident number was applied. The result stays null whether or not
 * either command succeeds, so a caller cannot tell success from failure by the result.
 */
package com.garrobex.ddt.logs;

import android.util.Log;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;
import com.garrobex.ddt.config.ConfigJSONConverter;

import java.util.HashMap;

public class CsoBugReportTask extends Capturer<String> {

    private static final String logTag = CsoBugReportTask.class.getCanonicalName();

    public CsoBugReportTask(String schema) {
        super(schema);
    }

    public void run() {
        String incoming[] = args.split("/");
        if (incoming.length != 2) {
            Log.e(logTag, "Incorrect parameters for CSO Bug Report capture.");
            return;
        }
        String incident_number = incoming[0];
        String email_address = incoming[1];

        if (incident_number == null || incident_number.isEmpty() ||
            email_address == null || email_address.isEmpty()) {
            Log.e(logTag, "Incorrect parameters for CSO Bug Report capture.");
            return;
        }

        // Here set the parameters for the capture;
        boolean success = true;

        // Each step runs only if every earlier step succeeded, so the first failure stops the
        // sequence.
        if (success)
            success = applyConfigParam("cso_incident_number", incident_number);

        if (success)
            success = applyConfigParam("cso_email_address", email_address);

        // Make sure the result signals success or failure
        if (success)
            this.setResult(null);
    }

    /**
     * Wraps one key and value in a map, converts it to JSON with ConfigJSONConverter and sends
     * "configure_set " followed by that JSON. Returns false when no diagnostic service is
     * available or the admin call throws, otherwise true.
     */
    private static boolean applyConfigParam(String attribute_name, String attribute_value) {
        IDiagnosticService diagnosticService = DiagnosticServiceManager.getDiagnosticService();
        if (diagnosticService == null)
            return false;

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put(attribute_name, attribute_value);
        String convertedJSON = ConfigJSONConverter.getJSONStrForSetParams(settings);

        try {
            diagnosticService.admin(String.format("configure_set %s", convertedJSON));
        } catch (Exception exception) {
            Log.e(logTag, String.format("Can not turn [%s] feature DDT.", attribute_value), exception);
            return false;
        }

        return true;

    }
}

/*
 * Reads and writes single configuration parameters through the diagnostic service's admin command,
 * using ConfigJSONConverter for both the request and the reply. Each call looks up the service
 * again, and failures are logged rather than thrown.
 */
package com.garrobex.ddt.config;

import android.util.Log;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;

import java.util.HashMap;

/**
 * Helper for accessing configuration settings via service manager
 * 
 */
public final class ConfigurationUtils {

	private static final String logTag = "ConfigurationUtils";

	private ConfigurationUtils() {

	}

	/**
	 * Returns true only when the reply parses and its ret_code is OK; the returned map is
	 * discarded. The command sent is "configure_set " followed by JSON such as
	 * {"configuration":[{"name":"offline_mode","value":"enable"}]}.
	 */
	public static boolean setParam(String param, String value) {
		boolean isSuccess = false;
		IDiagnosticService diagnosticService = DiagnosticServiceManager
				.getDiagnosticService();
		if (diagnosticService != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(param, value);
			String configStr = ConfigJSONConverter.getJSONStrForSetParams(map);
			try {
				ConfigJSONConverter
						.getMapOfConfig(diagnosticService.admin(String.format(
								"configure_set %s", configStr)));
				isSuccess = true;
			} catch (Exception e) {
				Log.e(logTag, "Can not set param " + value, e);
				e.printStackTrace();
			}
		} else {
			Log.e(logTag, "Cannot get diagnostics service");
		}
		return isSuccess;
	}

	/**
	 * Fetches the whole configuration with "configure" and picks out one key. defaultValue comes
	 * back when the service is absent, the key is missing, or parsing fails.
	 */
	public static String getParam(String param, String defaultValue) {
		IDiagnosticService diagnosticService = DiagnosticServiceManager
				.getDiagnosticService();
		if (diagnosticService != null) {
			try {
				HashMap<String, String> ret = ConfigJSONConverter
						.getMapOfConfig(diagnosticService.admin("configure"));
				if (ret.containsKey(param) && ret.get(param) != null) {
					defaultValue = ret.get(param).toString();
					Log.d(logTag, "getParam(); param: " + param + " value: "
							+ defaultValue);
				} else {
					return defaultValue;
				}
			} catch (Exception e) {
				Log.e(logTag, "Cannot retrieve param " + param, e);
			}
		} else {
			Log.e(logTag, "Cannot get diagnostics service");
		}
		return defaultValue;
	}

}

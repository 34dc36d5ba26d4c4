package com.garrobex.ddt.logs;

import android.net.Uri;

import com.garrobex.util.DiagnosticLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogRunner {   
	private static final String TAG = LogRunner.class.getName();

	public static final String NON_RAMDUMP_TASKS_KEY = "nonramdump";
	public static final String RAMDUMP_TASK_KEY = LogTypeURI.getURI(LogType.SYS_RAMDUMP);
	/**
	 * Shared by all parse calls on this instance. Only the two map-returning entry points clear
	 * it, so direct calls to parse(String, ...) add to whatever is already there.
	 */
	HashMap<String, ArrayList<Object>> results = new HashMap<String, ArrayList<Object>>();

	public LogRunner() {
		try {
			// Class.forName initializes each class, running its static initializers, before this
			// instance can parse anything.
			Class.forName(com.garrobex.ddt.logs.UsrTasks.class.getName());
			Class.forName(com.garrobex.ddt.logs.SysTasks.class.getName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public HashMap<String, ArrayList<Object>> parse(int type, String path, Object additionalInfo) {
		results.clear();
		String uriString = LogTypeURI.getURI(type);
		// getURI falls back to the string "null" for an unmapped id, so this compares text, not a
		// null reference.
		if (uriString.equals("null")) {
			DiagnosticLog.error(TAG, "Big bada boom... no match!");
			return results;
		}

		try {
			parse(uriString + "://" + (path == null ? "" : path), null, additionalInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}

	@SuppressWarnings("unchecked")
	public Capturer<Object> parse(String source, String userDefinedFileName, Object additionalInfo) {
		Uri uri = Uri.parse(source);
		String schema = uri.getScheme();
		DiagnosticLog.debug(TAG, "Got schema: " + schema);

		String args = uri.getSchemeSpecificPart().substring(2); // ://
		DiagnosticLog.debug(TAG, "Got args: " + args);

		Capturer<Object> logTask = null;
		String trimmedArgs = args.trim();

		if (LogTypeURI.getURI(LogType.SYS_EXEC).equals(schema) && (SysTasks.LEGACY_KERNEL_LOG_CMD.equals(trimmedArgs) || SysTasks.LEGACY_FULL_KERNEL_LOG_CMD.equals(trimmedArgs))) {
			schema = LogTypeURI.getURI(LogType.SYS_KERNELDUMP);
			args = "";
		} // Route the legacy kernel log commands to the kerneldump task

		// A null lookup means no capturer is registered for this scheme; the method then only logs
		// and returns null.
		logTask = LogTaskRegistry.get(schema);
		if (logTask != null) {
			// Invoke and wait for a result to be set
			Object result = logTask.call(args, userDefinedFileName, additionalInfo);
			if (result != null) {
				// There's a result, make a key off of whether it's our ramdump or not, use it to segregate the results
				String key = (RAMDUMP_TASK_KEY.equals(logTask.schema)) ? RAMDUMP_TASK_KEY : NON_RAMDUMP_TASKS_KEY;
				if (!results.containsKey(key)) {
					results.put(key, new ArrayList<Object>());
				}

				// Add all the results if it's a list
				if (result instanceof ArrayList) {
					// List results are appended as they are, duplicates included, while a single
					// object is added below only if no equal element is already in the list.
					results.get(key).addAll((ArrayList<Object>) result);
				} else {
					if (!results.get(key).contains(result)) {
						results.get(key).add(result);
					}
				}

			}
		} else {
			DiagnosticLog.error(TAG, "No capturer for schema: " + schema);
		}

		// Returns the capturer that ran, or null when none matched; callers read the collected
		// output from results.
		return logTask;
	}

	public HashMap<String, ArrayList<Object>> parseFromJSON(String json, Object additionalInfo) {
		results.clear();

		JSONArray arr = null;
		try {
			// A malformed array ends the call at once with the cleared, empty map.
			arr = new JSONArray(json);
		} catch (JSONException e) {
			DiagnosticLog.error(TAG, "Parsing JSON array failed: ", e);
			return results;
		}

		for (int i = 0; i < arr.length(); i++) {
			String path = null;
			String fileName = null;

			try {
				path = arr.getString(i);
			} catch (JSONException e) {
				DiagnosticLog.error(TAG, "Error parsing JSON string (skipped): ", e);
				continue;
			}

			// An entry may be a plain URI or a JSON object of the form { fileName: URI }
			JSONObject json_obj = null;
			try {
				// A plain URI string fails this parse and leaves json_obj null, so the entry
				// itself is used as the URI with no file name.
				json_obj = new JSONObject(path);
			} catch (JSONException e) {
			}

			if (json_obj != null) {
				Iterator<String> it = json_obj.keys();
				if (json_obj.length() == 1 && it.hasNext()) {
					fileName = it.next();
					
					if (fileName.indexOf(File.separatorChar) != -1) {
						DiagnosticLog.error(TAG, "Error: JSON object file name should not include the path (skipped): " + fileName);
						continue;
					}
					
					try {
						path = json_obj.getString(fileName);
					} catch (JSONException e) {
						DiagnosticLog.error(TAG, "Error parsing JSON object (skipped): ", e);
						continue;
					}
				} else {
					DiagnosticLog.error(TAG, "Error: JSON object should have only one name/value pair (skipped): " + json_obj.toString());
					continue;
				}
			}

			try {
				// A failing task is logged and skipped so that later entries still run.
				parse(path, fileName, additionalInfo);
			} catch (Exception e) {
				DiagnosticLog.error(TAG, "Failed to run task: " + path, e);
			}
		}

		return results;
	}

	public static void test() {
		LogRunner logParser = new LogRunner();
		// org.json accepts single-quoted strings, so this parses as three URI entries.
		String json = "[ 'dumpsys://power', 'dumpsys://cpuinfo', 'pkg://apitest.sh' ]";

		logParser.parseFromJSON(json, null);
	}

	public static void test(String json) {
		LogRunner logParser = new LogRunner();
		logParser.parseFromJSON(json, null);
	}

	public static void main(String args[]) {
		DiagnosticLog.debug(TAG, "Starting...");
		test();
	}
}

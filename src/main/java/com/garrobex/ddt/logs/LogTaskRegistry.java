package com.garrobex.ddt.logs;

import java.util.HashMap;

public class LogTaskRegistry {
	private static final String TAG = LogRunner.class.getName();

	/**
	 * One static map for the whole process: a schema is bound to a single capturer instance.
	 */
	private static HashMap<String, Capturer<Object>> registry = new HashMap<String, Capturer<Object>>();

	/**
	 * Register a new schema and url to log task association.
	 * 
	 * @param schema 
	 *			A string used as the protocol part of a URL.
	 * @param capturer 
	 *			The Task instance this schema is associated with.
	 * @return boolean success
	 */
	public static boolean register(String schema, Capturer<Object> capturer) {
		boolean success = false;

		// The first registration wins. A later one for the same schema returns false and leaves
		// the existing capturer in place.
		if (!registry.containsKey(schema)) {
			registry.put(schema, capturer);
			success = true;
		}

		return success;
	}

	/**
	 * Get the log task associated with a schema and url.
	 * 
	 * @param schema
	 *			A string used as the protocol part of a URL.
	 * @return The Task instance this schema is associated with.
	 */
	public static Capturer<Object> get(String schema) {
		// Returns null for an unregistered schema, and LogRunner logs that case.
		return (registry.containsKey(schema)) ? registry.get(schema) : null;
	}

	public static void list() {
		for (String k : registry.keySet()) {
			Capturer<Object> t = registry.get(k);
		}
	}
}

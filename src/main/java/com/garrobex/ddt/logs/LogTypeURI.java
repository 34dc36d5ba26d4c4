/*
 * Maps LogType ids to the URI scheme strings that LogRunner builds requests from and uses to look
 * up capturers, and maps a scheme back to a position.
 */
package com.garrobex.ddt.logs;

import android.util.SparseArray;

public class LogTypeURI {
	/**
	 * Returned as text for any id not in the table, so callers compare against the string "null".
	 */
	public static final String SYS_UNKNOWN = "null";	

	public static final SparseArray<String> types = new SparseArray<String>();
	static {
		types.put(LogType.SYS_NONE, "/dev/null");
		types.put(LogType.SYS_FILE, "file");
		types.put(LogType.SYS_LOGCAT, "logcat");
		types.put(LogType.SYS_DUMPSYS, "dumpsys");
		types.put(LogType.SYS_BUGREPORT, "bugreport");
		types.put(LogType.SYS_DROPBOX, "dropbox");
		types.put(LogType.SYS_RAMDUMP, "ramdump");
		types.put(LogType.SYS_NVRAM, "nvram");
		types.put(LogType.SYS_DEVMEM, "devmem");
		types.put(LogType.SYS_DEBUGFS, "debugfs");
		types.put(LogType.SYS_SCREEN, "screen");
		types.put(LogType.SYS_EXEC, "exec");
		types.put(LogType.SYS_APP_PKG_ACTION, "app");
		types.put(LogType.SYS_TCPDUMP, "tcpdump");
		types.put(LogType.SYS_KERNELDUMP, "kerneldump");
		
		// The user-range none id maps to an empty scheme, while SYS_NONE maps to "/dev/null".
		types.put(LogType.USR_NONE, "");
		types.put(LogType.USR_FILE, "pkg");
		types.put(LogType.USR_MANIFEST, "manifest");
		types.put(LogType.USR_CRASH, "crash");
		types.put(LogType.USR_CONTENT, "content");
		types.put(LogType.USR_ANNOTATIONS, "annotations");
		types.put(LogType.USR_STRINGMSG, "string");
	}

	public static String getURI(int type) {
		return types.get(type, SYS_UNKNOWN);
	}
	
	/**
	 * Linear scan over values in ascending key order. Returns the position of the first equal
	 * scheme, or -1 when none matches.
	 */
	public static int getTypeID(String ns_uri) {
		for (int i = 0; i < types.size(); i++) {
			if (types.valueAt(i).equals(ns_uri)) {
				return i;
			}
		}
		return -1;
	}
}

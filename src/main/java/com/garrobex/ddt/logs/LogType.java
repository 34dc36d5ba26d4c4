/*
 * Integer ids for each kind of log capture, used as keys into LogTypeURI.types to pick a URI
 * scheme. System capture ids run from 0 to 14, and user-level ids start at 4096 so the two ranges
 * never overlap.
 */
package com.garrobex.ddt.logs;

public class LogType {
	public static final int SYS_NONE = 0;
	public static final int SYS_FILE = 1;
	public static final int SYS_LOGCAT = 2;
	public static final int SYS_DUMPSYS = 3;
	public static final int SYS_DROPBOX = 4;
	public static final int SYS_RAMDUMP = 5;
	public static final int SYS_NVRAM = 6;
	public static final int SYS_DEVMEM = 7;
	public static final int SYS_DEBUGFS = 8;
	public static final int SYS_SCREEN = 9;
	public static final int SYS_BUGREPORT = 10;
	public static final int SYS_EXEC = 11;
	public static final int SYS_APP_PKG_ACTION = 12;
	public static final int SYS_TCPDUMP = 13;
	public static final int SYS_KERNELDUMP = 14;
	
	/**
	 * 4096 is 0x1000, the start of the user range.
	 */
	public static final int USR_NONE = 4096;
	public static final int USR_FILE = 4097;
	public static final int USR_MANIFEST = 4098;
	public static final int USR_CRASH = 4099;
	public static final int USR_CONTENT = 4100;
	public static final int USR_ANNOTATIONS = 4101;
	public static final int USR_STRINGMSG = 4102;
}

/*
 * Package action names as they appear in capture arguments, plus numeric IDs for each action.
 */
package com.garrobex.ddt.logs;

public final class LogConstants {

    //Constants for app package actions
    public static final String APP_PACKAGE_ACTION_ADDED = "added";
    public static final String APP_PACKAGE_ACTION_REMOVED = "removed";
    public static final String APP_PACKAGE_ACTION_UPDATED = "updated";
    public static final String APP_PACKAGE_ACTION_CHANGED = "changed";

    /**
     * Shifting by 8 gives 256, 512, 768 and 1024, which leaves the low eight bits clear. The
     * values are boxed Integer, so compare them with equals.
     */
    public static final Integer APP_PACKAGE_ACTION_ADDED_ID = 1 << 8;
    public static final Integer APP_PACKAGE_ACTION_REMOVED_ID = 2 << 8;
    public static final Integer APP_PACKAGE_ACTION_UPDATED_ID = 3 << 8;
    public static final Integer APP_PACKAGE_ACTION_CHANGED_ID = 4 << 8;

    private LogConstants() {
    }
}

/*
 * Static checks the diagnostics code makes before running: the build type from Build.TYPE, and the
 * debugging-features restriction of a given user.
 */
package com.garrobex.util;

import android.app.ActivityThread;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

/**
 * Build and user checks that decide whether diagnostics may run.
 */
public final class DdtAccess {

    private DdtAccess() {
    }

    /**
     * True on userdebug and eng builds.
     */
    public static boolean isSpecialBuild() {
        // Example: a "user" build gives false.
        return "userdebug".equals(Build.TYPE) || "eng".equals(Build.TYPE);
    }

    /**
     * True unless the user is barred from debugging features.
     */
    public static boolean isDdtPermitted(int userId) {
        // UserManager comes from the process's current application through ActivityThread, so
        // callers pass only a user id.
        UserManager um = (UserManager) ActivityThread.currentApplication()
                .getSystemService(android.content.Context.USER_SERVICE);
        return !um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.of(userId));
    }
}

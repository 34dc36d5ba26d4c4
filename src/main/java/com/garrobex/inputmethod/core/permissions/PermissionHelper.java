/*
 * Keeps one instance per application context, and a private preferences file that records, per
 * permission name, whether it was held at the last check. Each check compares the current state
 * with that record, reports both flags to the listener on the calling thread, and overwrites the
 * record.
 */
package com.garrobex.inputmethod.core.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Checks permissions and remembers which ones were granted, so that a permission the user took
 * back afterwards is reported as reset.
 */
public final class PermissionHelper {
    public interface PermissionCheckListener {
        /**
         * @param authorized every permission is held
         * @param wasReset a permission that was held before is held no more
         */
        void onPermissionChecked(boolean authorized, boolean wasReset);
    }

    private static PermissionHelper instance;

    private final Context context;
    private final SharedPreferences granted;

    private PermissionHelper(final Context context) {
        this.context = context;
        granted = context.getSharedPreferences("permission_helper", Context.MODE_PRIVATE);
    }

    public static synchronized PermissionHelper get(final Context context) {
        // Makes a new instance whenever a different application context is passed, and stores only
        // the application context, never the caller's activity.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PermissionHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reports on the given permissions and records the ones held now.
     *
     * @param activity the activity in front, or null from a service
     */
    public void check(final PermissionCheckListener listener, final Activity activity, final String... permissions) {
        // With no permissions given, the listener hears authorized true and wasReset false.
        boolean authorized = true;
        boolean wasReset = false;
        final SharedPreferences.Editor editor = granted.edit();
        for (String permission : permissions) {
            final boolean has = PermissionUtils.hasPermission(context, permission);
            authorized &= has;
            // A reset needs the permission missing now but recorded as held: with CAMERA recorded
            // true and now missing, authorized is false and wasReset true, and a second check
            // gives wasReset false because the record now says false.
            wasReset |= !has && granted.getBoolean(permission, false);
            editor.putBoolean(permission, has);
        }
        editor.apply();
        listener.onPermissionChecked(authorized, wasReset);
    }
}

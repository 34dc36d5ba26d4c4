/*
 * Answers whether a runtime permission is granted and sends the user to the system's details
 * screen for this app, where a permission the user refused can still be granted. Both helpers are
 * stateless and work on the Context they are given.
 */
package com.garrobex.inputmethod.core.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Runtime permission checks and the way to the app's system settings.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static boolean hasPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the system's details screen of this app, where a blocked permission can be granted. */
    public static void openAppSettings(final Context context) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

/*
 * Reads the app's version name and display title from the package manager, and falls back to an
 * empty name or to the application label when a lookup fails.
 */
package com.garrobex.inputmethod.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version and titles as the package manager has them.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /** The installed version name, "" when unknown. */
    public static String getVersionName(final Context context) {
        try {
            final String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package may declare no version name, so null also becomes the empty string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The activity's label from the manifest, else the app's. */
    public static CharSequence getAppTitle(final Context context, final Class<?> activity) {
        final PackageManager pm = context.getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(context, activity), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the activity class is not registered in the manifest.
            return context.getApplicationInfo().loadLabel(pm);
        }
    }
}

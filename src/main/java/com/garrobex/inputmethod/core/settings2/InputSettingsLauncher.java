/*
 * Builds an explicit intent for the system Settings language screen, checks that it resolves and
 * that the user dictionary can be queried, and starts it, logging failures instead of throwing.
 */
package com.garrobex.inputmethod.core.settings2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.UserDictionary;

import com.garrobex.inputmethod.core.utils.Logger2;

public final class InputSettingsLauncher {

    private static final String logTag;

    static {
        logTag = "c";
    }

    /**
     * Private so the static helpers are never instantiated.
     */
    private InputSettingsLauncher() {
        super();
    }

    private static Intent createSettingsIntent() {
        final Intent intent = new Intent("android.intent.action.MAIN");
        intent.setClassName("com.android.settings", // manifest package of Settings app
                "com.android.settings.LanguageSettings"); // activity to launch
        // NEW_TASK is required because the given context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Returns whether the input settings activity can be resolved and the user dictionary
     * is queryable from the given {@code context}.
     */
    static boolean isInputSettingsAvailable(final Context context) {
        // Only whether a cursor comes back matters; its rows are never read.
        final Cursor cursor = context.getContentResolver()
                .query(UserDictionary.Words.CONTENT_URI, new String[] { "locale" }, null, null, null);

        final Intent intent = createSettingsIntent();
        final PackageManager packageManager = context.getPackageManager();

        // Both must hold: a resolvable activity with a null cursor still yields false.
        final boolean validActivityFound =
                intent.resolveActivityInfo(packageManager, 0) != null && cursor != null;

        // Closed whatever the outcome, so the cursor is not leaked.
        if (cursor != null) {
            cursor.close();
        }

        if (!validActivityFound) {
            Logger2.debug(logTag, "Input settings not available");
        }

        return validActivityFound;
    }

    /**
     * Starts an activity from the given {@code context}.
     */
    public static void openInputSettings(final Context context
            ) {
        final Intent intent = createSettingsIntent();
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger2.errorWithThrowable(logTag, e, "invokeInputSettings() encountered exception: ");
        }
    }
}

/*
 * Keeps onboarding progress in the given SharedPreferences: a completed flag, which also decides
 * whether onboarding is skipped, and a count of onboarding notifications. Writes use apply, so the
 * value is visible in memory right away and is saved to disk asynchronously.
 */
package com.garrobex.inputmethod.core.settings;

import android.content.SharedPreferences;

public final class SettingsHelper {
    private static final String ONBOARDING_COMPLETED = "onboarding_completed";
    private static final String ONBOARDING_NOTIFICATION_COUNT = "onboarding_notification_count";

    public static void applyPreferences(
            final SharedPreferences prefs, final int[] preferenceKeys) {
    }

    public static void setOnboardingCompleted(final SharedPreferences prefs, final boolean completed) {
        prefs.edit().putBoolean(ONBOARDING_COMPLETED, completed).apply();
    }

    /** Onboarding is skipped once the user has completed it. */
    public static boolean shouldSkipOnboarding(final SharedPreferences prefs) {
        return prefs.getBoolean(ONBOARDING_COMPLETED, false);
    }

    public static int getOnboardingNotificationCount(final SharedPreferences prefs) {
        // Returns 0 until a count has been stored.
        return prefs.getInt(ONBOARDING_NOTIFICATION_COUNT, 0);
    }

    public static void setOnboardingNotificationCount(final SharedPreferences prefs, final int count) {
        prefs.edit().putInt(ONBOARDING_NOTIFICATION_COUNT, count).apply();
    }
}

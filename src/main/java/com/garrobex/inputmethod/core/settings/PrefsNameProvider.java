package com.garrobex.inputmethod.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The keyboard's usage statistics: ten counters kept in their own preferences file, shown on the
 * stats screen and added to the telemetry session summary.
 */
public final class PrefsNameProvider {
    static final int ENTRY_COUNT = 10;

    private static PrefsNameProvider instance;

    private final Context context;
    private final SharedPreferences stats;

    private PrefsNameProvider(final Context context) {
        this.context = context;
        stats = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
    }

    public static synchronized PrefsNameProvider getInstance(final Context context) {
        final Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PrefsNameProvider(app);
        }
        return instance;
    }

    /** @return the name of the private preferences file that holds the statistics. */
    public static String getPrefsName(final Context context) {
        return context.getPackageName() + "_stats";
    }

    private static String key(final int entry) {
        return "stats_entry_" + entry;
    }

    /** Adds each counter that was ever counted to the map. */
    public void appendTo(final Map<String, Object> map) {
        for (int entry = 1; entry <= ENTRY_COUNT; entry++) {
            if (stats.contains(key(entry))) {
                map.put(key(entry), stats.getInt(key(entry), 0));
            }
        }
    }

    /** The stats screen shows the counters once any of them counted something. */
    public boolean isStatsVisible() {
        for (int entry = 1; entry <= ENTRY_COUNT; entry++) {
            if (stats.getInt(key(entry), 0) > 0) {
                return true;
            }
        }
        return false;
    }
}

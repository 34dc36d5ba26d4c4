/*
 * Keeps ten usage counters in a private stats file and mirrors them into ten observable Strings
 * that a screen binds. The constructor fills the Strings and then registers a listener, so any
 * write to the file, including addSessionCounts, refreshes all of them. addSessionCounts sums a
 * telemetry summary into the counters through the ENTRY_COUNTERS table; appendTo copies the
 * counters out, and isStatsVisible reports whether any is above zero. getInstance makes one
 * instance per application context.
 */
package com.garrobex.inputmethod.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.databinding.ObservableField;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The keyboard's usage statistics: ten counters kept in their own preferences file, shown on the
 * stats screen and added to the telemetry session summary.
 */
public final class PrefsNameProvider {
    /**
     * Rows are numbered 1 to ENTRY_COUNT in keys and titles but indexed from 0 in arrays.
     * ENTRY_COUNTERS and the list in updateCounts must both hold exactly this many entries, and
     * rows with an empty counter list gain nothing from addSessionCounts.
     */
    static final int ENTRY_COUNT = 10;
    /**
     * The telemetry session counters that each row counts, in row order (titles stats_entryN_title);
     * a name ending in "_" stands for that counter from every input source.
     */
    private static final String[][] ENTRY_COUNTERS = {
            {"keyPressedCount_"},
            {"commitTypeWordCount_", "commitTypeDecidedWordCount_", "commitPickWordCount_",
                    "commitFlowWordCount_"},
            {"commitPickWordCount_"},
            {"commitKindCorrectionCount_"},
            {},
            {"emojiTypedCount_"},
            {"gestureSwipePredictionCount_", "gestureSwipeDeleteCount_", "gestureSwipeSymbolCount_"},
            {},
            {"inputBoardClipboardPasteButtonPressedCount"},
            {"inputBoardFccArrowCount", "virtualArrowKeyCount"}};

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static PrefsNameProvider instance;

    private final Context context;
    private final SharedPreferences stats;

    /** The counters as text, as the stats screen binds them; they follow the stats file. */
    public final ObservableField<String> statsEntry1Count = new ObservableField<>();
    public final ObservableField<String> statsEntry2Count = new ObservableField<>();
    public final ObservableField<String> statsEntry3Count = new ObservableField<>();
    public final ObservableField<String> statsEntry4Count = new ObservableField<>();
    public final ObservableField<String> statsEntry5Count = new ObservableField<>();
    public final ObservableField<String> statsEntry6Count = new ObservableField<>();
    public final ObservableField<String> statsEntry7Count = new ObservableField<>();
    public final ObservableField<String> statsEntry8Count = new ObservableField<>();
    public final ObservableField<String> statsEntry9Count = new ObservableField<>();
    public final ObservableField<String> statsEntry10Count = new ObservableField<>();

    /**
     * Any change to any key in the stats file refreshes all ten Strings. The listener is kept in a
     * field so the instance holds a strong reference to it, because SharedPreferences keeps
     * registered listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
                    updateCounts();
                }
            };

    private PrefsNameProvider(final Context context) {
        this.context = context;
        // The file name comes from getPrefsName, so every reader that uses that method opens the
        // same file.
        stats = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
        // Filling the Strings before registering means they hold values even if no change ever
        // arrives.
        updateCounts();
        stats.registerOnSharedPreferenceChangeListener(statsListener);
    }

    /**
     * Each String is the stored int as decimal text, or "0" when the key is missing; row N reads
     * the key stats_entry_N.
     */
    private void updateCounts() {
        final List<ObservableField<String>> counts = Arrays.asList(statsEntry1Count,
                statsEntry2Count, statsEntry3Count, statsEntry4Count, statsEntry5Count,
                statsEntry6Count, statsEntry7Count, statsEntry8Count, statsEntry9Count,
                statsEntry10Count);
        for (int entry = 1; entry <= ENTRY_COUNT; entry++) {
            // entry - 1 turns the 1-based row into a list index, so row 1 fills statsEntry1Count.
            counts.get(entry - 1).set(Integer.toString(stats.getInt(key(entry), 0)));
        }
    }

    public static synchronized PrefsNameProvider getInstance(final Context context) {
        final Context app = context.getApplicationContext();
        // A call with a different application context builds a new instance; otherwise the same
        // one is returned.
        if (instance == null || instance.context != app) {
            instance = new PrefsNameProvider(app);
        }
        return instance;
    }

    /** @return the name of the private preferences file that holds the statistics. */
    public static String getPrefsName(final Context context) {
        // For the package a.b this gives a.b_stats.
        return context.getPackageName() + "_stats";
    }

    private static String key(final int entry) {
        return "stats_entry_" + entry;
    }

    /** Adds the counts of a telemetry session's summary to the counters of the rows they match. */
    public void addSessionCounts(final Map<String, Object> summary) {
        // All rows are written through one editor and one apply; the change listener then
        // refreshes the Strings.
        final SharedPreferences.Editor editor = stats.edit();
        for (int entry = 1; entry <= ENTRY_COUNT; entry++) {
            long count = 0;
            // Each counter name is matched as a prefix of the summary keys. With the summary
            // {keyPressedCount_a=3, keyPressedCount_b=4}, row 1 gains 7. A matching value that is
            // not a Number throws ClassCastException.
            for (String counter : ENTRY_COUNTERS[entry - 1]) {
                for (Map.Entry<String, Object> value : summary.entrySet()) {
                    // A summary key matched by two prefixes of the same row is added once for each
                    // prefix; rows are summed independently, so one key can feed several rows.
                    if (value.getKey().startsWith(counter)) {
                        count += ((Number) value.getValue()).longValue();
                    }
                }
            }
            // Rows with nothing to add are not written, so a key appears only after its row has
            // counted something; appendTo relies on this through contains.
            if (count > 0) {
                editor.putInt(key(entry), (int) (stats.getInt(key(entry), 0) + count));
            }
        }
        editor.apply();
    }

    /** Adds each counter that was ever counted to the map. */
    public void appendTo(final Map<String, Object> map) {
        for (int entry = 1; entry <= ENTRY_COUNT; entry++) {
            // Rows that were never written stay out of the map.
            if (stats.contains(key(entry))) {
                map.put(key(entry), stats.getInt(key(entry), 0));
            }
        }
    }

    /** The stats screen shows the counters once any of them counted something. */
    public boolean isStatsVisible() {
        // Returns at the first row above zero, so all ten rows are read only when none has counted
        // anything.
        for (int entry = 1; entry <= ENTRY_COUNT; entry++) {
            if (stats.getInt(key(entry), 0) > 0) {
                return true;
            }
        }
        return false;
    }
}

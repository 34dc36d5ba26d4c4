package com.garrobex.inputmethod.telemetry;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

/**
 * Performance timer class used for determining performance of user actions.  Metrics are recorded
 * in a static manner so they can be categorized by label and recorded to a single location.
 * <p/>
 *
 * For each label the recorded values are count, high, low, and average; they are passed
 * to the reporter every {@code reportInterval} measurements.
 */
public class PerfTimer {
    /** Storage for our global statistics associated with labels. */
    private static final HashMap<String, Stats> timers = new HashMap<>();

    /** The number of measurements we need before reporting on the contents of a Stats object.
     * Reporting is handled through the reporter {@link PerfReporter#report} method. */
    private static int reportInterval = 1000;

    /** The reporter for all PerfTimer objects.  By default, we output to the Log.
     * <p/>
     *
     * It can be replaced through the class-scope {@link PerfTimer#setReporter} method. */
    private static PerfReporter reporter = new PerfReporter() {
        @Override
        public void report(String metric, long time, long count, double average, long high, long low) {
            // The metric is part of the log tag, so each label logs under its own tag.
            Log.i("PerfTimer(" + metric + ")", "time=" + time + ", count=" + count + ", average=" + average + ", high=" + high + ", low=" + low);
        }
    };

    /**
     * A PerfReporter is responsible for outputting the current values of a Stats object
     * to its intended sinks.
     *
     * <p/>
     *
     * You can only set a PerfReporter to the static PerfTimer object by calling
     * {@link PerfTimer#setReporter}.
     */
    public interface PerfReporter {
        /**
         * Logic handler for reporting the measurements of a Stats object.
         *
         * @param metric the current label of the stats being recorded
         * @param time the specific measurement of time that the Stats object
         *             just recorded
         * @param count the number of measurements current recorded in this Stats object
         * @param average the average of all measurements recorded in this Stats object
         * @param high the highest value of all measurements recorded in this Stats object
         * @param low the lowest value of all measurements recorded in this Stats object
         */
        public void report(String metric, long time, long count, double average, long high, long low);
    }

    /**
     * A bucket of statistics measured by a PerfTimer instance.
     */
    private static class Stats {
        public long count = 0;
        public double average = 0;
        /**
         * These sentinels let the first recorded time become both high and low.
         */
        public long high = Long.MIN_VALUE;
        public long low = Long.MAX_VALUE;

        @Override
        protected Object clone() {
            // This only delegates to copy(), so Cloneable and super.clone are not involved.
            return copy();
        }

        protected Stats copy() {
            Stats obj = new Stats();
            obj.count = count;
            obj.average = average;
            obj.high = high;
            obj.low = low;
            return obj;
        }
    }

    /** Label of this timer object.  This is set by the constructor and
     * identifies a dataset within the global Stats storage. */
    private String label;

    /** Start time of this timer object, as a
     * {@link android.os.SystemClock#uptimeMillis()} value.  This is
     * set using {@link PerfTimer#reset} or
     * {@link PerfTimer#setStartTime}. */
    private long startTime;

    /**
     * Alias for {@link PerfTimer(String, long)}, which assumes that the latency measurement
     * starts with the timer object's instantiation.
     *
     * @param label the metric that this timer represents in the global stats
     */
    public PerfTimer(String label) {
        // The measurement starts at construction time.
        this(label, SystemClock.uptimeMillis());
    }

    /**
     * Create a new performance timer instance.
     *
     * @param label the metric that this timer represents in the global stats
     * @param startTime the latency measurement that this timer set will begin from
     */
    public PerfTimer(String label, long startTime) {
        this.label = label;
        this.startTime = startTime;
    }

    /**
     * Stop recording the time elapsed since the constructor was called (or since
     * the member variable was reset using {@link PerfTimer#reset} or
     * {@link PerfTimer#setStartTime}).
     *
     * The calculated value (stop - start) is fed
     * to the static Stats bucket associated with this metric, using the record
     * method.  See {@link SystemClock#uptimeMillis()}.
     */
    public void stop() {
        // startTime is not reset here. Calling stop twice records two measurements from the same
        // start, the second one larger.
        record(label,SystemClock.uptimeMillis() - startTime);
    }

    /**
     * Reset the stored startTime to the current SystemClock time, which is returned
     * by SystemClock::uptimeMillis.
     */
    public void reset() {
        // This reuses the instance for a new measurement under the same label.
        setStartTime(SystemClock.uptimeMillis());
    }

    /**
     * Manually set the startTime.
     *
     * @param time the measurement time value that will be stored in startTime
     */
    public void setStartTime(long time) {
        this.startTime = time;
    }

    /**
     * Statically store the provided latency measurement in the bucket.  This
     * function is synchronized so we own the execution of the static Stats
     * bucket while we are in it.
     *
     * @param metric the global stats label that will be used to compile measurements
     * @param time the latency measurement to record into the total stats bucket
     */
    private synchronized static void record(String metric, long time) {
        // The shared map is guarded by the class lock. record and setReporter are both static
        // synchronized, so they exclude each other.
        Stats stats = timers.get(metric);
        if (stats == null) {
            stats = new Stats();
            timers.put(metric, stats);
        }

        // Stats are never cleared, so count, high, low and average cover every measurement since
        // the process started.
        stats.count++;
        if (time < stats.low) {
            stats.low = time;
        }
        if (time > stats.high) {
            stats.high = time;
        }

        // Moving average computation method.
        stats.average = ((stats.average * (stats.count - 1)) + time) / stats.count;

        // Report the contents if the reporter is set and it's time.
        if (reporter != null && reportInterval > 0 && stats.count % reportInterval == 0) {
            // This fires only on the 1000th, 2000th, and so on measurement of a label. time is
            // only that last sample. The reporter runs while the class lock is held, so a slow
            // reporter stalls every other record call.
            reporter.report(metric, time, stats.count, stats.average, stats.high, stats.low);
        }
    }

    /**
     * Globally assigns a new reporter for all PerfTimer instances.
     *
     * <p/>
     *
     * Synchronized so new reporters can be managed statically.
     *
     * @param perfReporter the implementation of PerfReporter that will receive compiled Stats
     */
    public synchronized static void setReporter(PerfReporter perfReporter) {
        // Passing null turns reporting off while stats keep accumulating.
        PerfTimer.reporter = perfReporter;
    }

}

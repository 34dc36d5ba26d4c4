package com.garrobex.basl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.nuanceshim.NuanceSDK;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * This class is responsible for both scheduling and executing the out of box learning
 * task.
 *
 * Once certain conditions are met, the OutOfBoxSchedular will run a batch of the out of
 * box learning task. It follows that the schedular is responsible for deciding when the
 * device is "ready" for learning, or when learning should be interrupted. It is also
 * responsible for starting new tasks and interrupting running tasks when an alarm is
 * triggered.
 *
 */
final class OutOfBoxScheduler {

    private static final String TAG = "OutOfBoxScheduler";

    // How often we check for new messages
    private static final long REFRESH_INTERVAL = 3600000; // One hour

    // The intent action used for the alarm intent
    static final String ALARM_INTENT_ACTION = OutOfBoxScheduler.class.getPackage().getName() + ".ACTION_CHECK_FOR_MESSAGES";

    /**
     * The action and this code identify the alarm, so cancelling relies on building an equal
     * PendingIntent.
     */
    private static final int ALARM_REQUEST_CODE = 0;

    /**
     * Each call to getAlarmPendingIntent cancels any existing PendingIntent for this action and
     * code, then creates a new one.
     */
    private static final int ALARM_FLAGS = PendingIntent.FLAG_CANCEL_CURRENT;

    /**
     * The maximum number of messages passed to each batch run.
     */
    private static final int BATCH_SIZE = 50;

    // Singleton instance
    private static volatile OutOfBoxScheduler sInstance;

    private final Context mContext;

    // A flag for guaranteeing that single and double initialisation can be guarded against.
    private boolean mIsInitialised;

    // Used to run out of box learning.
    private final OutOfTheBoxLearningTaskFactory mOutOfTheBoxLearningTaskFactory;

    // Broadcast receiver for the alarm
    private final OoblTaskSchedulerAlarmReceiver mOoblTaskSchedulerAlarmReceiver;

    // Broadcast receiver for device idle/active intents
    private final DeviceIdleBroadcastReceiver mDeviceIdleBroadcastReceiver;

    // For testing we would like to be able to set mRefreshInterval to a smaller value.
    private final long mRefreshInterval;

    /**
     * Get an instance of the OutOfBoxScheduler
     *
     * @param context the context from which the Scheduler is configured
     * @return an OutOfBoxScheduler instance
     */
    static OutOfBoxScheduler getInstance(Context context, NuanceSDK nuanceSDK, String shadowDir) {
        // The production interval is one hour (3,600,000 ms).
        return getInstance(context, nuanceSDK, shadowDir, REFRESH_INTERVAL);
    }

    /**
     * Get an instance of the OutOfBoxScheduler
     *
     * @param context the context from which the Scheduler is configured
     * @return an OutOfBoxScheduler instance
     */
    @VisibleForTesting
    static OutOfBoxScheduler getInstance(
            final Context context,
            final NuanceSDK nuanceSDK,
            final String shadowDir,
            final long refreshInterval) {
        // Arguments only take effect when the instance is first created. Later calls return the
        // existing scheduler and ignore them, including refreshInterval. sInstance is volatile so
        // this double-checked locking publishes a fully constructed object.
        if (sInstance == null) {
            synchronized (OutOfBoxScheduler.class) {
                if (sInstance == null) {
                    sInstance = new OutOfBoxScheduler(context, nuanceSDK, shadowDir, refreshInterval);
                }
            }
        }
        return sInstance;
    }

    static PendingIntent getAlarmPendingIntent(final Context context) {
        Intent intent = new Intent(ALARM_INTENT_ACTION);
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, ALARM_FLAGS);
    }

    /**
     * The constructor registers nothing; receivers only start receiving after initialise().
     */
    private OutOfBoxScheduler(
            final Context context,
            final NuanceSDK nuanceSDK,
            final String shadowDir,
            final long refreshInterval) {
        // refreshInterval is not checked and is passed unchanged to every learning task.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(nuanceSDK);
        Preconditions.checkNotNull(shadowDir);

        mContext = context;
        mOutOfTheBoxLearningTaskFactory = new OutOfTheBoxLearningTaskFactory(context, nuanceSDK);
        mDeviceIdleBroadcastReceiver = new DeviceIdleBroadcastReceiver();
        mOoblTaskSchedulerAlarmReceiver = new OoblTaskSchedulerAlarmReceiver();
        mRefreshInterval = refreshInterval;
        mIsInitialised = false;
    }

    /**
     * Register the broadcast receiver for the alarm intent.
     */
    private void registerCheckForMessageReceiver() {
        IntentFilter filter = new IntentFilter(ALARM_INTENT_ACTION);
        mContext.registerReceiver(mOoblTaskSchedulerAlarmReceiver, filter);
    }

    /**
     * Register the broadcast receiver for device idle/active intents.
     */
    private void registerDeviceIdleBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BaslConstants.ACTION_DEVICE_ACTIVE);
        filter.addAction(BaslConstants.ACTION_DEVICE_IDLE);
        mContext.registerReceiver(mDeviceIdleBroadcastReceiver, filter);
    }

    /**
     * Unregister all broadcast receivers
     */
    private void unregisterAll() {
        // Unregister the receivers
        mContext.unregisterReceiver(mDeviceIdleBroadcastReceiver);
        mContext.unregisterReceiver(mOoblTaskSchedulerAlarmReceiver);
    }

    /**
     * Without an alarm service this logs and returns, so no alarm is cancelled.
     */
    private void cancelNextAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            LogUtil.e(TAG, "Alarm manager is null");
            return;
        }

        LogUtil.d(TAG, "Cancelling alarm");
        alarmManager.cancel(getAlarmPendingIntent(mContext));
    }

    private void startOutOfBoxLearningTask() {
        mOutOfTheBoxLearningTaskFactory.startOutOfBoxLearningTask(BATCH_SIZE, mRefreshInterval);
    }

    /**
     * Stop out of box learning and cancel the next pending alarm
     */
    private void stopOutOfBoxLearning() {
        // The running task is interrupted first, then the pending alarm is cancelled, so the alarm
        // cannot restart learning.
        mOutOfTheBoxLearningTaskFactory.interruptTask();
        cancelNextAlarm();
    }

    /**
     * Initialize the OutOfBoxScheduler
     *
     * @throws IllegalStateException if already initialised
     */
    synchronized void initialise() {
        // A second initialise without an intervening shutdown throws. The receivers must not be
        // registered twice.
        if (mIsInitialised) {
            throw new IllegalStateException("OutOfBoxScheduler already initialised!");
        }

        // Both receivers are registered here and unregistered in shutdown. Unregistering a
        // receiver that was never registered throws, hence the mIsInitialised guard.
        registerCheckForMessageReceiver();
        registerDeviceIdleBroadcastReceiver();
        mIsInitialised = true;
    }

    /**
     * Shutdown the scheduler. Clean up broadcast receivers, cancel existing alarms and
     * interrupt running tasks.
     */
    synchronized void shutdown() {
        // Only shutdown if we've been initialised
        if (mIsInitialised) {
            LogUtil.d(TAG, "Shutting down out of box scheduler");
            unregisterAll();
            stopOutOfBoxLearning();
            mIsInitialised = false;
            // Clearing the singleton makes the next getInstance build a new scheduler, which then
            // needs its own initialise().
            sInstance = null;
        }
    }

    private class OoblTaskSchedulerAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are logged and ignored.
            if (!ALARM_INTENT_ACTION.equals(intent.getAction())) {
                LogUtil.w(TAG, "Invalid action received");
                return;
            }
            LogUtil.d(TAG, "Refresh interval elapsed. Starting OOBL task");
            // If a learning thread is still alive, the factory skips this start.
            startOutOfBoxLearningTask();
        }
    }

    private class DeviceIdleBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BaslConstants.ACTION_DEVICE_ACTIVE.equals(action)) {
                // The device becoming active stops learning and cancels the alarm. Idle starts a
                // batch, and actions that match neither are ignored.
                stopOutOfBoxLearning();
            } else if (BaslConstants.ACTION_DEVICE_IDLE.equals(action)) {
                startOutOfBoxLearningTask();
            }
        }
    }
}

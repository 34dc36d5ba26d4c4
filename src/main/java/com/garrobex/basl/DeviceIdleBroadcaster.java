/*
 * Tracks whether the device should count as idle and announces each change as an app-wide
 * broadcast. Screen on/off broadcasts drive a state machine held in mDeviceState. A screen-off
 * starts an exact alarm; when it fires, the code registers a battery receiver and a repeating
 * battery-check alarm, and compares their readings against percent thresholds that depend on
 * whether the device is charging. Entering idle sends ACTION_DEVICE_IDLE and leaving it sends
 * ACTION_DEVICE_ACTIVE. getInstance then initialise must run before any event is handled, and
 * shutdown undoes the registrations and alarms and drops the shared instance.
 */
package com.garrobex.basl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.google.common.annotations.VisibleForTesting;

/**
 * This class detects the following transitions:
 * <p>
 * device active -> screen off above threshold -> device idle (and reverses)
 * </p>
 * <p>
 * It uses thresholds based on the battery charging state and percentage.
 * </p>
 * <p>
 * 1. If the screen is on or if a screen on event is not received,
 * the device is marked as active.
 * 2. If the screen is off (in active state), a threshold alarm is scheduled after
 * "threshold_time".
 * 2.1 If the device stays off beyond the threshold time, a periodic battery level check is
 * scheduled after "recheck_time" interval.
 * 2.1.1 After each battery level checks, if the thresholds are met the device is moved
 * to idle state.
 * 2.2 If the screen is turned on before alarm triggers, cancel the alarm.
 * 3. If the screen is turned on (in idle state) the device is marked as active.
 */
class DeviceIdleBroadcaster {

    private static final String TAG = DeviceIdleBroadcaster.class.getSimpleName();

    /**
     * Start and end limits differ by two points to give hysteresis. While charging, idle begins at
     * 42 percent or more but only ends below 40, so a reading of 40 or 41 keeps whichever state is
     * current. Not charging uses 52 and 50 the same way.
     */
    static final int CHARGING_IDLE_START_BATTERY_PERCENT = 42;
    static final int CHARGING_IDLE_END_BATTERY_PERCENT = 40;
    static final int NOT_CHARGING_IDLE_START_BATTERY_PERCENT = 52;
    static final int NOT_CHARGING_IDLE_END_BATTERY_PERCENT = 50;

    /**
     * Distinct request codes, together with distinct actions, keep the two alarms' PendingIntents
     * separate, so cancelling one does not touch the other.
     */
    private static final int ALARM_REQUEST_CODE_SCREEN_OFF_THRESHOLD = 0;
    private static final int ALARM_REQUEST_CODE_BATTERY_CHECK = 1;
    private static final int ALARM_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;

    // Schedule alarm to check battery level after this time interval while power is off
    private static long mBatteryCheckIntervalMs = 1000 * 60 * 60;

    // After this time power remains off, DIB will start checking battery state
    private static long mScreenOffThresholdMs = 1000 * 60 * 5;

    @VisibleForTesting
    enum DeviceState {
        DEVICE_ACTIVE,
        SCREEN_OFF_BELOW_THRESHOLD,
        SCREEN_OFF_ABOVE_THRESHOLD,
        DEVICE_IDLE
    }

    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance without
     * taking the lock.
     */
    private static volatile DeviceIdleBroadcaster sInstance;
    @VisibleForTesting
    static final String
            ALARM_INTENT_ACTION_SCREEN_OFF_THRESHOLD =
            DeviceIdleBroadcaster.class.getPackage().getName() + ".ACTION_SCREEN_OFF_THRESHOLD";
    @VisibleForTesting
    static final String
            ALARM_INTENT_ACTION_BATTERY_CHECK =
            DeviceIdleBroadcaster.class.getPackage().getName() + ".ACTION_BATTERY_CHECK";

    /**
     * Volatile because receiver callbacks and the main-thread runnable posted by initialise write
     * it, and getState reads it.
     */
    private volatile DeviceState mDeviceState = DeviceState.DEVICE_ACTIVE;

    private final Context mContext;
    private final ScreenStateReceiver mScreenStateReceiver = new ScreenStateReceiver();
    private final ScreenOffThresholdAlarmReceiver mScreenOffThresholdAlarmReceiver =
            new ScreenOffThresholdAlarmReceiver();
    private final BatteryChangedReceiver mBatteryChangedReceiver = new BatteryChangedReceiver();
    private final BatteryCheckAlarmBroadcastReceiver mBatteryCheckAlarmReceiver =
            new BatteryCheckAlarmBroadcastReceiver();
    /**
     * Record whether the on-demand battery receivers are registered, so the unregister helpers
     * skip receivers that were never registered, which unregisterReceiver would reject with an
     * IllegalArgumentException.
     */
    private volatile boolean mIsBatteryChangedReceiverRegistered;
    private volatile boolean mIsBatteryCheckAlarmReceiverRegistered;
    /**
     * Guards initialise against a second call and lets shutdown skip teardown when nothing was set
     * up.
     */
    private boolean mIsInitialised = false;
    /**
     * Last battery reading acted upon; it is null until the first one, so the first reading always
     * counts as a change.
     */
    private BatteryInfo mLastBatteryInfo;

    private DeviceIdleBroadcaster(final Context aContext) {
        mContext = aContext;
    }

    /**
     * Writes the static interval fields, so the values given here also apply to any instance
     * created later in the same process.
     */
    @VisibleForTesting
    DeviceIdleBroadcaster(final Context aContext, final long aScreenOffThresholdMs,
                          final long aBatteryCheckIntervalMs) {
        mContext = aContext;
        mScreenOffThresholdMs = aScreenOffThresholdMs;
        mBatteryCheckIntervalMs = aBatteryCheckIntervalMs;
    }

    /**
     * Returns the shared instance, creating it on first use.
     *
     * @param aContext caller's context
     */
    static DeviceIdleBroadcaster getInstance(final Context aContext) {

        // Double-checked locking: the unsynchronized read handles the common case, and the second
        // read inside the lock stops two threads that both saw null from each creating an
        // instance. The context is kept only from the call that creates the instance; later
        // callers' contexts are ignored.
        DeviceIdleBroadcaster instance = sInstance;
        if (instance == null) {
            synchronized (DeviceIdleBroadcaster.class) {
                instance = sInstance;
                if (instance == null) {
                    instance = sInstance = new DeviceIdleBroadcaster(aContext);
                }
            }
        }

        return instance;
    }

    /**
     * Registers the screen and threshold-alarm receivers, then settles the starting state on the
     * main thread. The two battery receivers are registered later, only once the screen-off
     * threshold passes.
     */
    synchronized void initialise() {

        if (mIsInitialised) {
            LogUtil.w(TAG, "DIB already initialised!");
            return;
        }

        mIsInitialised = true;

        registerScreenReceiver();
        registerScreenOffThresholdReceiver();

        // Determine the initial state on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reset to DEVICE_ACTIVE first so screenOn does nothing extra and screenOff takes
                // its only accepted path, from active to SCREEN_OFF_BELOW_THRESHOLD with the
                // threshold alarm scheduled.
                mDeviceState = DeviceState.DEVICE_ACTIVE;
                if (isScreenInteractive()) {
                    screenOn();
                } else {
                    screenOff();
                }

                // The starting state is announced as active whether the screen is on or off, since
                // idle is reached only after the threshold alarm fires.
                broadcastDeviceState(false);
            }
        });
    }

    @VisibleForTesting
    ScreenStateReceiver getScreenStateReceiver() {
        return mScreenStateReceiver;
    }

    @VisibleForTesting
    BatteryChangedReceiver getBatteryChangedReceiver() {
        return mBatteryChangedReceiver;
    }

    @VisibleForTesting
    ScreenOffThresholdAlarmReceiver getScreenOffThresholdAlarmReceiver() {
        return mScreenOffThresholdAlarmReceiver;
    }

    /**
     * Teardown runs only when initialised: it unregisters every receiver and cancels both alarms.
     */
    synchronized void shutdown() {
        if (mIsInitialised) {
            mIsInitialised = false;
            unregisterAllReceivers();
            cancelScreenOffThresholdAlarm();
            cancelBatteryCheckAlarm();
        }

        // Cleared even when not initialised, so the next getInstance builds a fresh instance,
        // which must be initialised again.
        sInstance = null;
    }

    private void registerScreenReceiver() {
        // Register on-off receiver
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mScreenStateReceiver, filter);
    }

    private void registerScreenOffThresholdReceiver() {
        // Register threshold alarm receiver
        final IntentFilter filter = new IntentFilter(ALARM_INTENT_ACTION_SCREEN_OFF_THRESHOLD);
        mContext.registerReceiver(mScreenOffThresholdAlarmReceiver, filter);
    }

    private BatteryInfo registerBatteryChangedReceiver() {

        // Register battery change receiver
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the latest
        // battery intent at once, giving a reading without waiting for the next change.
        final Intent intent = mContext.registerReceiver(mBatteryChangedReceiver, filter);
        mIsBatteryChangedReceiverRegistered = true;

        return getBatteryInfo(intent);
    }

    private synchronized void registerBatteryCheckAlarmReceiver() {
        final IntentFilter filter = new IntentFilter(ALARM_INTENT_ACTION_BATTERY_CHECK);
        mContext.registerReceiver(mBatteryCheckAlarmReceiver, filter);
        mIsBatteryCheckAlarmReceiverRegistered = true;
    }

    private BatteryInfo getBatteryInfoWithoutReceiver() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the current sticky battery intent.
        final Intent intent = mContext.registerReceiver(null, filter);

        return getBatteryInfo(intent);
    }

    /**
     * The screen and threshold receivers are unregistered unconditionally because initialise
     * registers both; the battery receivers go through flag-checked helpers.
     */
    private synchronized void unregisterAllReceivers() {
        mContext.unregisterReceiver(mScreenOffThresholdAlarmReceiver);
        mContext.unregisterReceiver(mScreenStateReceiver);
        unregisterBatteryCheckAlarmReceiver();
        unregisterBatteryChangedReceiver();
    }

    private synchronized void unregisterBatteryChangedReceiver() {
        if (mIsBatteryChangedReceiverRegistered) {
            mContext.unregisterReceiver(mBatteryChangedReceiver);
            mIsBatteryChangedReceiverRegistered = false;
        }
    }

    private synchronized void unregisterBatteryCheckAlarmReceiver() {
        if (mIsBatteryCheckAlarmReceiverRegistered) {
            mContext.unregisterReceiver(mBatteryCheckAlarmReceiver);
            mIsBatteryCheckAlarmReceiverRegistered = false;
        }
    }

    private static BatteryInfo getBatteryInfo(final Intent aIntent) {
        // Check battery state and level
        final int status = aIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        final int level = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = aIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales the raw level to a rounded percent. Level 17 with scale 20 gives 0.85 * 100 = 85,
        // and level 1 with scale 3 gives 33.33, rounded to 33. Only a status of exactly CHARGING
        // counts as charging, so any other status is treated as not charging.
        final int percent = Math.round((float) level / scale * 100f);

        final BatteryInfo result = new BatteryInfo();
        result.isCharging = isCharging;
        result.percent = percent;
        return result;
    }

    /**
     * Returns false only when a previous reading exists with the same charging flag and percent.
     * Otherwise it stores the new reading as a side effect, so a caller gets true once per
     * distinct reading even when both the receiver and the periodic alarm report it.
     */
    private boolean hasBatteryInfoChanged(final BatteryInfo aBatteryInfo) {
        if ((mLastBatteryInfo != null) && (mLastBatteryInfo.isCharging
                                           == aBatteryInfo.isCharging) &&
            (mLastBatteryInfo.percent == aBatteryInfo.percent)) {

            return false;
        }

        mLastBatteryInfo = aBatteryInfo;
        return true;
    }

    /**
     * Treats a missing PowerManager as a non-interactive screen, so initialise then takes the
     * screen-off path.
     */
    private boolean isScreenInteractive() {
        final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            LogUtil.e(TAG, "Power manager is null");
            return false;
        }

        return pm.isInteractive();
    }

    @VisibleForTesting
    DeviceState getState() {
        return mDeviceState;
    }

    private void enterDeviceIdle() {
        LogUtil.d(TAG, "Device is now idle");
        mDeviceState = DeviceState.DEVICE_IDLE;

        // Lets other components know that the device is idle
        broadcastDeviceState(true);
    }

    // Lets other components know that the device is now active again

    private void leaveDeviceIdle() {
        // Does not change mDeviceState; each caller sets the state itself.
        LogUtil.d(TAG, "Device is now active");
        unregisterBatteryChangedReceiver();
        broadcastDeviceState(false);
    }

    private void broadcastDeviceState(final boolean aIsIdle) {
        final String action = aIsIdle ? BaslConstants.ACTION_DEVICE_IDLE :
                              BaslConstants.ACTION_DEVICE_ACTIVE;

        LogUtil.d(TAG, "Broadcasting " + action);
        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }


    /**
     * Battery readings only matter in two states: DEVICE_IDLE, where they may end idle, and
     * SCREEN_OFF_ABOVE_THRESHOLD, where they may start it. hasBatteryInfoChanged drops duplicate
     * readings first.
     */
    private void onBatteryInfoReceived(final BatteryInfo aBatteryInfo) {

        // Each on battery-changed, first check if battery state has changed
        if (!hasBatteryInfoChanged(aBatteryInfo)) {
            LogUtil.d(TAG, "Battery unchanged");
            return;
        }

        switch (mDeviceState) {
            case DEVICE_IDLE:
                if (shouldEndIdleState(aBatteryInfo)) {
                    // Leaving idle because of the battery returns to SCREEN_OFF_ABOVE_THRESHOLD,
                    // not active, since the screen is still off. leaveDeviceIdle drops the
                    // battery-changed receiver but the repeating battery-check alarm stays, so
                    // later readings come only from that alarm and can re-enter idle.
                    mDeviceState = DeviceState.SCREEN_OFF_ABOVE_THRESHOLD;
                    leaveDeviceIdle();
                }
                break;

            case SCREEN_OFF_ABOVE_THRESHOLD:
                if (shouldStartIdleState(aBatteryInfo)) {
                    enterDeviceIdle();
                }
                break;

            default:
                LogUtil.w(TAG, "Should not receive battery change while in " + mDeviceState);
        }
    }

    private void scheduleScreenOffThresholdAlarm() {
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(
                Context.ALARM_SERVICE);
        if (alarmManager == null) {
            LogUtil.e(TAG, "Alarm manager is null");
            return;
        }

        final long when = System.currentTimeMillis() + mScreenOffThresholdMs;
        LogUtil.d(TAG, "Scheduling alarm at " + when);

        // Exact RTC_WAKEUP alarm: with the default threshold of 300,000 ms and a screen-off at
        // wall-clock time T, it fires at T + 300,000 ms even if the device is asleep.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, getScreenOffThresholdAlarmPendingIntent());
    }

    private void scheduleBatteryCheckAlarm() {
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(
                Context.ALARM_SERVICE);
        if (alarmManager == null) {
            LogUtil.e(TAG, "Alarm manager is null");
            return;
        }

        final long when = System.currentTimeMillis() + mBatteryCheckIntervalMs;
        LogUtil.d(TAG, "Scheduling battery alarm at " + when);

        // Inexact repeating alarm. It first fires near now plus the interval (3,600,000 ms by
        // default) and then roughly every interval, with the system free to shift each delivery.
        // It keeps firing until cancelBatteryCheckAlarm runs.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                                         when,
                                         mBatteryCheckIntervalMs,
                                         getBatteryCheckAlarmPendingIntent());
    }

    /**
     * Rebuilt on every call. Because the action and request code match, getBroadcast yields an
     * equivalent PendingIntent, which is what lets the cancel methods remove an alarm set earlier.
     * FLAG_UPDATE_CURRENT reuses an existing one and replaces its extras.
     */
    private PendingIntent getScreenOffThresholdAlarmPendingIntent() {
        final Intent intent = new Intent(ALARM_INTENT_ACTION_SCREEN_OFF_THRESHOLD);
        return PendingIntent.getBroadcast(mContext,
                                          ALARM_REQUEST_CODE_SCREEN_OFF_THRESHOLD,
                                          intent,
                                          ALARM_FLAGS);
    }

    private PendingIntent getBatteryCheckAlarmPendingIntent() {
        final Intent intent = new Intent(ALARM_INTENT_ACTION_BATTERY_CHECK);
        return PendingIntent.getBroadcast(mContext,
                                          ALARM_REQUEST_CODE_BATTERY_CHECK,
                                          intent,
                                          ALARM_FLAGS);
    }

    private void cancelScreenOffThresholdAlarm() {
        LogUtil.d(TAG, "Cancelling screen alarm");
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(
                Context.ALARM_SERVICE);
        if (alarmManager == null) {
            LogUtil.e(TAG, "Alarm manager is null");
            return;
        }

        alarmManager.cancel(getScreenOffThresholdAlarmPendingIntent());
    }

    private void cancelBatteryCheckAlarm() {
        LogUtil.d(TAG, "Cancelling battery alarm");
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(
                Context.ALARM_SERVICE);
        if (alarmManager == null) {
            LogUtil.e(TAG, "Alarm manager is null");
            return;
        }

        alarmManager.cancel(getBatteryCheckAlarmPendingIntent());
    }

    // Screen was turned on (from off). This could have happened from any state.

    private void screenOn() {
        LogUtil.d(TAG, "Screen is on");

        // Each off state undoes only what it set up. From idle, leaveDeviceIdle announces active
        // and drops the battery-changed receiver, then the alarm receiver and alarm go. Below
        // threshold only the threshold alarm exists. Above threshold both battery receivers and
        // the alarm exist, but no idle broadcast was sent, so no active broadcast is sent.
        switch (mDeviceState) {
            case DEVICE_IDLE:
                leaveDeviceIdle();
                unregisterBatteryCheckAlarmReceiver();
                cancelBatteryCheckAlarm();
                break;

            case SCREEN_OFF_BELOW_THRESHOLD:
                cancelScreenOffThresholdAlarm();
                break;

            case SCREEN_OFF_ABOVE_THRESHOLD:
                unregisterBatteryChangedReceiver();
                unregisterBatteryCheckAlarmReceiver();
                cancelBatteryCheckAlarm();
                break;

            default:
                break;
        }
        mDeviceState = DeviceState.DEVICE_ACTIVE;
    }

    // Screen was turned off (from on). This could have happened from only active state.

    private void screenOff() {
        LogUtil.d(TAG, "Screen is off");
        switch (mDeviceState) {
            case DEVICE_ACTIVE:
                // A screen-off in any other state is only logged, leaving the state and any
                // running alarms as they are.
                mDeviceState = DeviceState.SCREEN_OFF_BELOW_THRESHOLD;
                scheduleScreenOffThresholdAlarm();
                break;

            default:
                LogUtil.e(TAG, "Should not get screen_off without screen_on");
        }
    }

    // Return true if the device should go into idle state

    private static boolean shouldStartIdleState(final BatteryInfo aBatteryInfo) {
        // Charging uses the lower bar: 45 percent while charging starts idle (45 >= 42), but the
        // same 45 percent on battery does not (45 < 52).
        if (aBatteryInfo.isCharging) {
            return aBatteryInfo.percent >= CHARGING_IDLE_START_BATTERY_PERCENT;
        }

        return aBatteryInfo.percent >= NOT_CHARGING_IDLE_START_BATTERY_PERCENT;
    }

    private static boolean shouldEndIdleState(final BatteryInfo aBatteryInfo) {
        if (aBatteryInfo.isCharging) {
            return aBatteryInfo.percent < CHARGING_IDLE_END_BATTERY_PERCENT;
        }

        return aBatteryInfo.percent < NOT_CHARGING_IDLE_END_BATTERY_PERCENT;
    }

    static class BatteryInfo {
        boolean isCharging;
        int percent;
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        /*
         * This is called for both SCREEN_ON and SCREEN_OFF events for the life of the BR.
         */
        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {

            final String action = aIntent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff();
            }
        }
    }

    // Call after screen-off-threshold time has expired
    private class ScreenOffThresholdAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            final String action = aIntent.getAction();
            if (!ALARM_INTENT_ACTION_SCREEN_OFF_THRESHOLD.equals(action)) {
                LogUtil.w(TAG, "Invalid action received");
                return;
            }

            // The alarm receiver is registered before the alarm is scheduled, so the first
            // battery-check broadcast has a receiver waiting.
            registerBatteryCheckAlarmReceiver();
            scheduleBatteryCheckAlarm();

            // Uses the sticky reading returned at registration to decide at once instead of
            // waiting for the next battery change. This reading bypasses hasBatteryInfoChanged, so
            // mLastBatteryInfo is not updated here.
            final BatteryInfo batteryInfo = registerBatteryChangedReceiver();

            // If the battery thresholds are already met, the device becomes idle now
            if (shouldStartIdleState(batteryInfo)) {
                enterDeviceIdle();
            } else {
                // Set here because onBatteryInfoReceived only reacts in SCREEN_OFF_ABOVE_THRESHOLD
                // or DEVICE_IDLE; later readings can then move the device to idle.
                mDeviceState = DeviceState.SCREEN_OFF_ABOVE_THRESHOLD;
            }
        }
    }

    // Called repeatedly at the battery check interval
    private class BatteryCheckAlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            // The alarm intent carries no battery data, so the current sticky battery intent is
            // read instead.
            final BatteryInfo batteryInfo = getBatteryInfoWithoutReceiver();
            onBatteryInfoReceived(batteryInfo);
        }
    }

    /**
     * Registered only while the screen has stayed off past the threshold; each battery change goes
     * through the same path as the periodic check.
     */
    private class BatteryChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            final BatteryInfo batteryInfo = getBatteryInfo(aIntent);
            onBatteryInfoReceived(batteryInfo);
        }

    }
}

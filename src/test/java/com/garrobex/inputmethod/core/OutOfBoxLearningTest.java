/*
 * Checks the message-learning batch that runs while the screen is off, driven through
 * Robolectric's broadcasts and its alarm and power shadows. Each test sets the battery level and
 * turns the screen off, then fires the screen-off threshold alarm by hand and inspects which
 * alarms the code scheduled in response. The helpers share the main looper and idle it after every
 * broadcast or alarm, so receivers and scheduling have run before anything is asserted.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.garrobex.message.provider.MessageProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;


/** Learning from sent messages, started by the keyboard service once the user allowed it. */
@RunWith(RobolectricTestRunner.class)
public class OutOfBoxLearningTest {
    private static final String CHECK = "com.garrobex.basl.ACTION_CHECK_FOR_MESSAGES";
    private static final String THRESHOLD = "com.garrobex.basl.ACTION_SCREEN_OFF_THRESHOLD";
    private Application app;
    private ImeHost host;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Both the permission and the message provider are in place before the host is built, so
        // the learning code can read messages from the first test step.
        shadowOf(app).grantPermissions("com.garrobex.pim.permission.READ_MESSAGES");
        Robolectric.setupContentProvider(MessageProvider.class, "com.garrobex.message.provider");
        host = new ImeHost();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void screenOffOnAChargedBatteryRunsABatchUntilTheScreenComesOn() throws Exception {
        screenOffWithBattery(60);
        fire(THRESHOLD);
        // The batch does not finish on the test thread, so this polls up to 50 times, 100 ms apart
        // (about five seconds), and each poll idles the main looper through alarm().
        for (int i = 0; i < 50 && alarm(CHECK) == null; i++) {
            Thread.sleep(100);
        }
        ShadowAlarmManager.ScheduledAlarm next = alarm(CHECK);
        assertNotNull("the batch schedules the next check", next);
        // The next check must fall one hour (3,600,000 ms) from now, within one minute either way;
        // an alarm at now plus 3,630,000 ms passes with a gap of 30,000.
        assertTrue(Math.abs(next.triggerAtTime - System.currentTimeMillis() - 3600000) < 60000);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the screen comes on, the pending check alarm is gone, so the batch stops
        // rescheduling itself.
        assertNull(alarm(CHECK));
    }

    @Test
    public void lowBatteryWaitsForTheHourlyCheck() throws Exception {
        // At 45 percent no batch starts, while the 60 percent case above does run one.
        screenOffWithBattery(45);
        fire(THRESHOLD);
        // A fixed pause gives any batch the code might start time to schedule its alarm before the
        // test asserts that none exists.
        Thread.sleep(300);
        assertNull(alarm(CHECK));
        assertNotNull(alarm("com.garrobex.basl.ACTION_BATTERY_CHECK"));
    }

    private void screenOffWithBattery(int percent) {
        // The battery state is sent as a sticky broadcast so code that registers later for the
        // battery intent still reads this level: 60 of a scale of 100 is 60 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The power manager is set to report a screen that is not interactive, so code that checks
        // the power state agrees with the screen-off broadcast sent next.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Idling first lets pending broadcasts and alarm scheduling run, so the list reflects
        // everything queued so far; the first alarm whose saved intent has this action is
        // returned, or null when none matches.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(String action) throws Exception {
        // The alarm must already be scheduled, otherwise alarm() returns null and this line
        // throws; sending the pending intent delivers its broadcast as if the alarm went off.
        alarm(action).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

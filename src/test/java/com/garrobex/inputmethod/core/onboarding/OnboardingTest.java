/*
 * Runs the onboarding activity under Robolectric and checks its four-slide carousel and its Done
 * button. The button on the last slide must be laid out whole on a narrow screen, and clicking it
 * must make SettingsHelper report onboarding as skippable. For the snooze path, the activity
 * starts with the IS_SNOOZE extra and the alarm it schedules is read from the shadow alarm
 * manager. That alarm's saved intent is then given by hand to OnboardingSnoozeReceiver, which must
 * post a notification under its NOTIFICATION_ID.
 */
package com.garrobex.inputmethod.core.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garrobex.inputmethod.core.settings.SettingsHelper;
import com.garrobex.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Onboarding: its slides, completing it, and the snoozed reminder. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Depth-first search for the first Button whose text equals the given string, checking a view
     * before its children; returns null when no button matches. contentEquals compares the
     * CharSequence text directly, without first turning it into a String.
     */
    private static View find(final View view, final String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void slidesShowAndDoneMarksOnboardingCompleted() {
        final OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        final ViewPager pager = activity.findViewById(R.id.view_carousel_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(SettingsHelper.shouldSkipOnboarding(PreferenceManager.getDefaultSharedPreferences(activity)));

        // Index 3 is the last of the four slides; idling the main looper lets the page change and
        // layout finish before the button is searched for.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        final View done = find(activity.getWindow().getDecorView(), activity.getString(R.string.view_carousel_done));
        // The last slide's Done button is whole and on the 320 dp wide screen.
        final int width = done.getWidth();
        // Compares the width given by layout with the width the button asks for when
        // unconstrained; for example, a button wanting 120 px but given 100 px would have its
        // label cut and fails. The next check also keeps its right edge within the parent's width.
        done.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(width >= done.getMeasuredWidth());
        assertTrue(done.getRight() <= ((View) done.getParent()).getWidth());
        done.performClick();
        assertTrue(SettingsHelper.shouldSkipOnboarding(PreferenceManager.getDefaultSharedPreferences(activity)));
    }

    @Test
    public void snoozeSchedulesTheReminderWhoseReceiverPostsTheNotification() {
        final Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(OnboardingActivity.class,
                new Intent(app, OnboardingActivity.class).putExtra("IS_SNOOZE", true)).setup();
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm must fire about a day later: 86400000 ms is 24 hours, and the 60000 ms minute
        // of slack covers the time that passes between scheduling and this check.
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 86400000L - 60000L);

        // The saved intent is what the alarm would deliver, so calling onReceive with it checks
        // the receiver without waiting for the alarm to fire.
        final Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        new OnboardingSnoozeReceiver().onReceive(app, reminder);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(OnboardingSnoozeReceiver.NOTIFICATION_ID));
    }
}

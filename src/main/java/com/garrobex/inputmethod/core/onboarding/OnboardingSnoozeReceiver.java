/*
 * Posts the onboarding reminder notification and posts it again when the snooze alarm fires.
 * OnboardingActivity's snooze path schedules an ACTION_SNOOZE broadcast a day ahead, and onReceive
 * answers it by calling showNotification, but only when the user serial number is 0. The
 * notification's body tap and its snooze and dismiss actions each open OnboardingActivity with a
 * different extra. Each post also adds one to a stored counter.
 */
package com.garrobex.inputmethod.core.onboarding;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.garrobex.inputmethod.core.settings.SettingsHelper;
import com.garrobex.keyboard.R;

public class OnboardingSnoozeReceiver extends BroadcastReceiver {
    public final static int NOTIFICATION_ID = 1;
    public final static String ACTION_SNOOZE = "com.garrobex.keyboard.ON_BOARDING_SNOOZE";
    private final static String CHANNEL_ID = "onboarding";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();

        // A null action or any other action is ignored.
        if (action != null && action.equals(ACTION_SNOOZE)) {
            final UserHandle user = android.os.Process.myUserHandle();

            UserManager mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // Serial number of the user this process runs as.
            long serialNumber = mUserManager.getSerialNumberForUser(user);

            // serialNumber equals 0 for the primary user
            if (serialNumber == 0) {
                showNotification(context);
            }
        }
    }

    public static void showNotification(Context context) {
        final Resources res = context.getResources();
        final String title = res.getString(R.string.onboarding_notification_title);
        final String message = res.getString(R.string.onboarding_notification_message);
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent dismissIntent = new Intent(context, OnboardingActivity.class);
        dismissIntent.putExtra("IS_DISMISS", true);
        final Intent snoozeIntent = new Intent(context, OnboardingActivity.class);
        snoozeIntent.putExtra("IS_SNOOZE", true);
        final Intent contentIntent = new Intent(context, OnboardingActivity.class);
        contentIntent.putExtra("CONTENT", true);

        // Each PendingIntent gets its own request code (0, 1, 2) because intents that differ only
        // in extras count as equal. With one code they would merge into a single PendingIntent,
        // and FLAG_UPDATE_CURRENT would give all three the last extras. The body tap sends
        // CONTENT, which onStart does not check, so the slides open.
        final PendingIntent pIntDismiss = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent pDismissIntent = PendingIntent.getActivity(context, 1, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent pSnoozeIntent = PendingIntent.getActivity(context, 2, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Bitmap icon = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.onboarding_notification_icon);

        // From Android O on, a notification without a channel is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing ID makes no second channel, so repeating this on
            // every post keeps a single onboarding channel.
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_inputboard_keyboard_icon_24dp)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setColor(context.getResources().getColor(R.color.onboarding_toast_color))
                .addAction(R.drawable.ic_alarm_black_24dp, context.getString(R.string.onboarding_notification_snooze), pSnoozeIntent)
                .addAction(R.drawable.ic_close_grey600_24dp, context.getString(R.string.onboarding_notification_dismiss), pDismissIntent);

        builder.setContentIntent(pIntDismiss);

        final Notification noti = builder.build();
        // Auto-cancel removes the notification when its body is tapped; DEFAULT_SOUND is added to
        // any defaults already set.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.defaults |= Notification.DEFAULT_SOUND;
        // Uses the same NOTIFICATION_ID that OnboardingActivity cancels, so a repeat post replaces
        // the earlier notification instead of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, noti);

        // Reads the stored count, adds one and writes it back on every post; for example, a stored
        // 2 becomes 3.
        int snoozeCounter = SettingsHelper.getOnboardingNotificationCount(PreferenceManager.getDefaultSharedPreferences(context)) + 1 ;
        SettingsHelper.setOnboardingNotificationCount(PreferenceManager.getDefaultSharedPreferences(context), snoozeCounter);
    }
}

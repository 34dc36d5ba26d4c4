/*
 * Runs the four-slide onboarding carousel and handles the actions of the onboarding reminder
 * notification. onCreate builds the slides into a holding FrameLayout and hands them to the
 * carousel's adapter. onStart reads the launch intent's extras: a snooze sets a day-ahead alarm
 * and closes, and a dismiss just closes. Any other launch shows the slides. Page actions on slides
 * 1 and 2 lead to closing, going through the overlay permission screen first on Android M and
 * later.
 */
package com.garrobex.inputmethod.core.onboarding;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.inputmethod.core.common.TaskFactory;
import com.garrobex.inputmethod.core.common.ViewPagesAdapter;
import com.garrobex.inputmethod.core.settings.SettingsHelper;
import com.garrobex.keyboard.R;
import com.garrobex.widget.viewCarousel.ViewCarousel;

public class OnboardingActivity extends Activity {

    /**
     * Only onPageAction does anything; the scroll and selection callbacks are empty.
     */
    private final ViewCarousel.Listener pageListener = new ViewCarousel.Listener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageAction(int page) {
            // Page 2 leaves without recording completion, while page 1 stores the completed flag
            // first; any other page value is ignored.
            if (page == 2) {
                proceed();
            } else if (page == 1) {
                SettingsHelper.setOnboardingCompleted(PreferenceManager.getDefaultSharedPreferences(
                        OnboardingActivity.this), true);
                proceed();
            }
        }

        private void proceed() {
            // Settings.canDrawOverlays exists from API 23, so older versions skip the permission
            // step and close at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkOverlayPermission();
            } else {
                finish();
            }
        }
    };

    private final ViewPagesAdapter adapter = new ViewPagesAdapter();

    private ViewCarousel carousel;
    private FrameLayout slideContainer;
    private int slideCount;

    /**
     * One inflated slide; index takes the running slideCount, so the slides built in onCreate get
     * 0, 1, 2 and 3 in creation order.
     */
    private class IntroSlide {

        public final View view;
        public final ImageView headerImage;
        public final TextView titleView;
        public final TextView bodyView;
        public final int index;

        public IntroSlide(int iconResource, CharSequence messageTitle, CharSequence messageBody) {
            final Resources resources = getResources();

            // slideContainer is passed only to supply layout parameters; with attachToRoot false
            // the caller's addView does the attaching, and the container must already exist when a
            // slide is built.
            view = getLayoutInflater().inflate(R.layout.introductory_slide_template, slideContainer,
                    false);
            index = slideCount;

            headerImage = (ImageView) view.findViewById(R.id.introductory_slide_header);
            titleView = (TextView) view.findViewById(R.id.introductory_slide_body_title);
            bodyView = (TextView) view.findViewById(R.id.introductory_slide_body_content);

            headerImage.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(resources, iconResource, null));
            titleView.setText(messageTitle);
            bodyView.setText(messageBody);

            slideCount++;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Snooze clears the notification and sets a one-shot RTC alarm 86400000 ms (24 h) ahead,
        // which broadcasts ACTION_SNOOZE to OnboardingSnoozeReceiver so it can post the reminder
        // again. Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent, so a second
        // snooze replaces the pending alarm instead of adding another.
        if (getIntent().getBooleanExtra("IS_SNOOZE", false)) {
            mNotificationManager.cancel(OnboardingSnoozeReceiver.NOTIFICATION_ID);

            Intent onBoardingSnoozeIntent = new Intent(this, OnboardingSnoozeReceiver.class);
            onBoardingSnoozeIntent.setAction(OnboardingSnoozeReceiver.ACTION_SNOOZE);
            PendingIntent pendingOutIntent = PendingIntent.getBroadcast(this, 0, onBoardingSnoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            long currTimeInMillis = System.currentTimeMillis();
            long newTimeInMillis = currTimeInMillis + 86400000; //24*60*60*1000
            Time rightHereAndNow = new Time();
            rightHereAndNow.set(newTimeInMillis);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, newTimeInMillis, pendingOutIntent);
            finish();
        } else if (getIntent().getBooleanExtra("IS_DISMISS", false)) {
            mNotificationManager.cancel(OnboardingSnoozeReceiver.NOTIFICATION_ID);
            finish();
        }

        // Runs on every launch, including the snooze and dismiss paths, because finish() does not
        // end this method.
        TaskFactory.getInstance().createOnboardingTask(this).execute();

        // Cancels NOTIFICATION_ID again, so any launch, including a tap on the notification body,
        // leaves no reminder showing.
        mNotificationManager.cancel(OnboardingSnoozeReceiver.NOTIFICATION_ID);
    }

    /**
     * onCreate should get called only when a new activity instance is created.
     */
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.introductory);

        // Unattached holder that gathers the slide views for the adapter; it has to be set before
        // the first IntroSlide is constructed.
        slideContainer = new FrameLayout(this);
        carousel = (ViewCarousel) findViewById(R.id.introductory_carousel);

        carousel.setOverlayOptions(31);
        carousel.setMarginBelowOverlayDp(getResources().getInteger(R.integer.onboarding_view_carousel_bottom_margin));
        carousel.addListener(pageListener);

        // Slide 1
        IntroSlide slideOne = new IntroSlide(R.drawable.onboarding_page_one_inputboard,
                getString(R.string.onboarding_slide1_header),
                getString(R.string.onboarding_slide1_text));
        slideContainer.addView(slideOne.view);

        // Slide 2
        IntroSlide slideTwo = new IntroSlide(R.drawable.onboarding_page_two_inputboard,
                getString(R.string.onboarding_slide2_title),
                getString(R.string.onboarding_slide2_text));
        slideContainer.addView(slideTwo.view);

        // Slide 3
        IntroSlide slideThree = new IntroSlide(R.drawable.onboarding_page_three_inputboard,
                getString(R.string.onboarding_slide3_title),
                getString(R.string.onboarding_slide3_text));
        slideContainer.addView(slideThree.view);

        // Slide 4
        IntroSlide slideFour = new IntroSlide(R.drawable.onboarding_page_four_inputboard,
                getString(R.string.onboarding_slide4_title),
                getString(R.string.onboarding_slide4_text));
        slideContainer.addView(slideFour.view);

        // Comes after all four addView calls so that the adapter sees every slide.
        adapter.collectChildViews(slideContainer);
        carousel.setAdapter(adapter);
    }

    @TargetApi(23)
    private void checkOverlayPermission() {
        // Without overlay permission, shows a toast and opens the system screen for this package,
        // and the outcome arrives in onActivityResult under request code 1234; with permission it
        // finishes at once.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, getResources().getString(R.string.onboarding_overlay_ask_permission_toast_msg), Toast.LENGTH_LONG).show();
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1234);
        } else {
            finish();
        }
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Finishes 250 ms later whatever the request or result code, through a Handler on the
        // calling main thread's looper; the permission is not checked again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 250);
    }
}

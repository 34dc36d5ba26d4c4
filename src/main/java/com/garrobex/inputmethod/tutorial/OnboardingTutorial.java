/*
 * Launches the onboarding screen through a TimedTutorial link when a keyboard event arrives. It
 * does nothing if settings say to skip onboarding or the tutorial is complete or not yet due. The
 * remaining methods pass hide, visibility and position requests to the tutorial's overlay, and
 * while no overlay exists they do nothing or report not showing.
 */
package com.garrobex.inputmethod.tutorial;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garrobex.inputmethod.core.settings.SettingsHelper;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.inputmethod.core.onboarding.OnboardingActivity;

public class OnboardingTutorial {
    private TimedTutorial tutorial;

    /**
     * Constructor.
     *
     * @param context The application context.
     */
    public OnboardingTutorial(Context context, KeyboardTelemetry telemetry) {
        // Initialize intent information
        Intent onboardingIntent = new Intent(context, OnboardingActivity.class);
        // Android requires NEW_TASK to start an activity from a context that is not itself an
        // activity, such as an input method service.
        onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        onboardingIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Both string ids are 0. The cooldown is 3 × 24 h = 259,200,000 ms, and the time to live
        // is one second.
        tutorial = new TimedTutorial(context,
                                     "OnboardingWithSlideBoard",
                                     0,
                                     1, // sessions needed
                                     1000L, // time to live
                                     3 * 24 * 3600 * 1000L, // cooldown
                                     1, // defuse limit
                                     3, // show limit
                                     false,
                                     telemetry,
                                     onboardingIntent,
                                     0);
    }

    public void onEvent(Context context, int event) {
        // This is checked first on every event, so the preference blocks the prompt even when the
        // tutorial is due.
        if (SettingsHelper.shouldSkipOnboarding(PreferenceManager.getDefaultSharedPreferences(context))) {
            return;
        }
        if (tutorial.isComplete() || !tutorial.isDue()) {
            return;
        }
        tutorial.showWithLink(context, event);

    }

    public void finishOnboarding(){
        if(tutorial.overlay!=null){
            tutorial.overlay.hideLearnMore();
        }
    }
    public boolean isOnboardingShowing(){
        if(tutorial.overlay!=null){
            return tutorial.overlay.isLearnMoreShowing();
        }
        return false;
    }
    public void updateOnboarding(int layoutId, boolean isSlideboard){
        if(tutorial.overlay!=null){
            tutorial.overlay.updateLearnMorePosition(layoutId, isSlideboard);
        }
    }
}

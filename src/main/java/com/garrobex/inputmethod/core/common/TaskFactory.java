/*
 * Hands out one shared factory. Its onboarding task reads the onboarding preference on a
 * background thread and afterwards, on the main thread, finishes the activity it was made for when
 * that preference says to skip onboarding.
 */
package com.garrobex.inputmethod.core.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.garrobex.inputmethod.core.settings.SettingsHelper;

import java.lang.ref.WeakReference;

/**
 * Creates the background tasks that screens start.
 */
public class TaskFactory {
    private static final TaskFactory INSTANCE = new TaskFactory();

    public static TaskFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A task that reads, off the main thread, whether onboarding was completed, and then closes
     * the onboarding screen if so (it can still be opened from an older notification).
     */
    public AsyncTask<Void, Void, Boolean> createOnboardingTask(final Activity activity) {
        return new OnboardingTask(activity);
    }

    /**
     * The activity is held only weakly, so a task still running after the screen is gone does not
     * keep it in memory. The preferences are fetched in the constructor, which runs on the calling
     * thread.
     */
    private static final class OnboardingTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<Activity> activityRef;
        private final SharedPreferences prefs;

        OnboardingTask(final Activity activity) {
            activityRef = new WeakReference<>(activity);
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            return SettingsHelper.shouldSkipOnboarding(prefs);
        }

        @Override
        protected void onPostExecute(final Boolean completed) {
            final Activity activity = activityRef.get();
            // Does nothing when the activity was already collected or is already finishing.
            if (completed && activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}

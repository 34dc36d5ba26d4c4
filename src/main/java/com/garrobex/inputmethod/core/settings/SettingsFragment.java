/*
 * Root settings screen built on the shared input method settings fragment, inflated from the main
 * preference XML and titled with the app title. On create and on every resume it decides whether
 * the screen_CKB_gesture entry belongs on screen, either removing it or rebuilding the whole
 * screen to bring it back. The options menu offers FeatureStub help and settings items, and
 * ignores them until device setup is complete. Pausing and resuming both ask KeyboardController to
 * hide the keyboard.
 */
package com.garrobex.inputmethod.core.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garrobex.inputmethod.annotations.UsedForTelemetry;
import com.garrobex.inputmethod.core.utils.FeatureStub;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.VersionUtils;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

@UsedForTelemetry
public final class SettingsFragment extends com.android.inputmethodcommon.InputMethodSettingsFragment {
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        setInputMethodSettingsCategoryTitle(R.string.language_selection_title);
        setSubtypeEnablerTitle(R.string.select_language);
        setupPreferences();
        updateGestureScreen();
    }

    private void setupPreferences() {
        addPreferencesFromResource(R.xml.prefs);
        final PreferenceScreen screen = getPreferenceScreen();
        screen.setTitle(VersionUtils.getAppTitle(getActivity(), com.garrobex.inputmethod.core.settings.SettingsActivity.class));
        if (!SettingsManager.multilingualSupported) {
            screen.removePreference(findPreference("screen_multilingual"));
        }
    }

    private void updateGestureScreen() {
        // True only with a hardware keyboard and a touch keypad while SettingsManager reports the
        // ckb gesture as not enabled; any other case hides the entry.
        boolean showCkbGesture = KeyboardDetector.hasHardwareKeyboard() &&
            KeyboardDetector.hasTouchKeypad() &&
                        !SettingsManager.isCkbGestureEnabled(getPreferenceManager().getSharedPreferences(),
                                getActivity().getResources());
        Preference preference = findPreference("screen_CKB_gesture");
        if (!showCkbGesture) {
            if (preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        } else if (showCkbGesture && preference == null) {
            // Rebuild the screen so the removed gesture preference comes back
            setPreferenceScreen(null);
            setupPreferences();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (FeatureStub.isAvailable()) {
            menu.add(Menu.NONE, 2, 2, R.string.help_and_feedback);
        }
        // A non-zero status is used directly as the title string resource of item 1; zero means
        // that item is not added.
        final int featureSettings = FeatureStub.getStatus();
        if (featureSettings != 0) {
            menu.add(Menu.NONE, 1, 1, featureSettings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Activity activity = getActivity();
        // Until the device's setup is marked complete, every item is swallowed by returning true
        // without acting.
        if (Settings.Secure.getInt(activity.getContentResolver(), "user_setup_complete", 0) == 0) {
            return true;
        }

        final int itemId = item.getItemId();

        if (itemId == 2) {
            FeatureStub.initialize(activity);
            return true;
        }

        if (itemId == 1) {
            final Intent featureSettings = FeatureStub.getSettingsIntent(activity);
            if (featureSettings != null) {
                startActivity(featureSettings);
                return true;
            }
        }
        // Reached for other items, and for item 1 when FeatureStub has no settings intent.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardTelemetry.logFragmentPaused(this);

        // Called on both pause and resume, so the keyboard is asked to hide each time this screen
        // leaves or returns.
        refreshKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.english_ime_settings);
        KeyboardTelemetry.logFragmentResumed(this);
        refreshKeyboard();

        updateGestureScreen();
    }

    public void refreshKeyboard() {
        KeyboardController.getInstance().requestHideIme();
    }
}

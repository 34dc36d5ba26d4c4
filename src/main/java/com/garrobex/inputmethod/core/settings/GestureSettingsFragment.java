/*
 * Builds the swipe-typing settings screen from its XML, then prunes and wires it for the current
 * locale and hardware. On a Chinese locale it shows a one-button notice and disables both swipe
 * master switches. When a hardware keyboard or a touch keypad is missing, the ckb heading, switch
 * and gesture entries are removed. setupSwipeSummaries runs last, so its lookups of removed keys
 * return null and its helpers skip them. Each gesture switch is then disabled while its master
 * switch is off, and follows the master's later changes.
 */
package com.garrobex.inputmethod.core.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;

import com.garrobex.inputmethod.core.CoreSession;
import com.garrobex.inputmethod.core.utils.BuildUtils;
import com.garrobex.inputmethod.core.utils.DeviceUtils;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.keyboard.R;

/**
 * This class represents the "Type by swiping" preferences screen.
 */
public final class GestureSettingsFragment extends SubScreenFragment {
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_screen_gesture);
        if (!BuildUtils.isJvm()) {
            CoreSession.init(getActivity().getApplicationContext());
        }
        if (LocaleUtils2.isCurrentChinese()) {
            showUnavailableDialog();

            final SwitchPreference swipeVkb = (SwitchPreference) findPreference("type_by_swiping_vkb");
            final SwitchPreference swipeCkb = (SwitchPreference) findPreference("type_by_swiping_ckb");
            if (swipeVkb != null) {
                swipeVkb.setEnabled(false);
            }
            if (swipeCkb != null) {
                swipeCkb.setEnabled(false);
            }
        }
        // True when either the hardware keyboard or the touch keypad is absent; both must be
        // present to keep the ckb swipe entries.
        boolean hideCkbSwipe = !KeyboardDetector.hasHardwareKeyboard() || !KeyboardDetector.hasTouchKeypad();

        if (hideCkbSwipe) {
            if (!KeyboardDetector.hasHardwareKeyboard()) {
                final PreferenceCategory vkbPrefHeading =
                        (PreferenceCategory) findPreference("swipe_type_heading_vkb");
                // Only reached without a hardware keyboard, where the vkb heading is cleared to an
                // empty title and the ckb section is removed just below.
                vkbPrefHeading.setTitle("");   // no title just the line
            }
            removePreference("swipe_type_heading_ckb");
            removePreference("type_by_swiping_ckb");
            removePreference("swipe_gesture_ckb");
        }
        setupSwipeSummaries();
    }

    /**
     * Only ever disables; a dependent switch under a checked master keeps whatever enabled state
     * the XML gave it. Does nothing when the master is null, as for removed ckb entries.
     */
    private void disableIfUnchecked(final SwitchPreference masterSwitch,
                                    final SwitchPreference dependentSwitch) {
        if (masterSwitch != null && !masterSwitch.isChecked()) {
            dependentSwitch.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.settings_screen_type_by_swiping);
    }

    /**
     * After this, every toggle of the master sets the dependent switch's enabled state to the
     * master's new checked value; the starting state comes from disableIfUnchecked.
     */
    private void linkEnabledState(final SwitchPreference masterSwitch,
                                  final SwitchPreference dependentSwitch) {
        if (masterSwitch != null) {
            masterSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference pref, final Object newValue) {
                    final Boolean isEnabled = (Boolean) newValue;
                    dependentSwitch.setEnabled(isEnabled);
                    // Returning true lets the master switch store the new value.
                    return true;
                }
            });
        }
    }

    private void setupSwipeSummaries() {
        final SwitchPreference vkbSwipeSwitch = (SwitchPreference) findPreference("type_by_swiping_vkb");
        final SwitchPreference ckbSwipeSwitch = (SwitchPreference) findPreference("type_by_swiping_ckb");
        final SwitchPreference vkbSwipeGesture = (SwitchPreference) findPreference("swipe_gesture_vkb");
        final SwitchPreference ckbSwipeGesture = (SwitchPreference) findPreference("swipe_gesture_ckb");

        // The ckb gesture entry gets an alternate summary string only on devices
        // DeviceUtils.isBbb100Device reports, and only if the entry was not removed.
        if (DeviceUtils.isBbb100Device() && (ckbSwipeGesture != null)) {
            ckbSwipeGesture.setSummary(getResources().getString(R.string.swipe_gesture_summary_ckb_mercury));
        }
        // Starting states are set before the listeners are installed, since the listeners only
        // react to changes made after this point.
        disableIfUnchecked(vkbSwipeSwitch, vkbSwipeGesture);
        disableIfUnchecked(ckbSwipeSwitch, ckbSwipeGesture);
        linkEnabledState(vkbSwipeSwitch, vkbSwipeGesture);
        linkEnabledState(ckbSwipeSwitch, ckbSwipeGesture);
    }

    private void showUnavailableDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog cannot be cancelled by back or an outside touch, so the single confirm
            // button is the only way to close it.
            builder.setCancelable(false);
            builder.setMessage(R.string.settings_screen_type_by_swiping_unavailable);
            builder.setPositiveButton(R.string.user_dict_settings_add_dialog_confirm ,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}

/*
 * Builds the correction settings screen from a preference resource and keeps its switches in step
 * with runtime permissions and stored preferences. onCreate loads the screen, points the
 * dictionary entries at the right editor fragment, and syncs the two permission-backed switches.
 * onSharedPreferenceChanged then reacts to each change: it recomputes whether next-word prediction
 * is enabled, and when the personalized or contacts dictionary switch is turned on it asks for the
 * matching permission through permissionRequester. The outcome comes back in onPermissionResult,
 * which may show a blocked-permission dialog and then re-syncs the switches, so a switch shows
 * checked only while its permission is granted and its stored value is true.
 */
package com.garrobex.inputmethod.core.settings;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Button;

import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.inputmethod.core.permissions.PermissionRequester;
import com.garrobex.inputmethod.core.permissions.PermissionUtils;
import com.garrobex.inputmethod.core.userdictionary.CurrentInputLocales;
import com.garrobex.inputmethod.core.userdictionary.UserDictionaryList;
import com.garrobex.inputmethod.core.userdictionary.WordListFragment;
import com.garrobex.inputmethod.core.utils.KeyboardDetector;
import com.garrobex.keyboard.R;
import com.garrobex.nuanceshim.NuanceSDK;

import java.util.TreeSet;

/**
 * Correction settings screen of software keyboard settings
 * This fragment gets preference from R.xml.prefs_screen_correction.
 *
 */
public final class CorrectionSettingsFragment extends SubScreenFragment
        implements PermissionRequester.PermissionCallback {
    /**
     * Shared SDK instance fetched in onCreate; onSharedPreferenceChanged pushes the contacts
     * category and emoji prediction choices to it.
     */
    private NuanceSDK nuanceSdk;

    /**
     * Built with this fragment as the callback, so every request made through it reports back in
     * onPermissionResult.
     */
    private PermissionRequester permissionRequester;
    /**
     * Both switches are looked up in onCreate before the first refreshPermissionToggles call,
     * which uses them without a null check.
     */
    private SwitchPreference readMessagesPref;
    private SwitchPreference contactsDictPref;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_screen_correction);

        // Used only to test whether any activity can handle the personal dictionary entry's
        // intent.
        final PackageManager pm = getActivity().getPackageManager();

        // Fetched once here; the change handler below uses it for the contacts and emoji keys.
        nuanceSdk = NuanceSdkHolder.getSdk();
        // Sets the initial enabled state of next-word prediction from the stored correction modes;
        // onSharedPreferenceChanged repeats this on every later change.
        updateNextWordPrediction();
        final Preference personalDictionaryPref = findPreference("edit_personal_dictionary");
        // Make sure we have something we can launch for personal dictionary, otherwise default
        // to ourselves.
        if (pm.resolveActivity(personalDictionaryPref.getIntent(),
                PackageManager.MATCH_DEFAULT_ONLY) == null) {
            // When no activity resolves the intent, the entry opens this app's own word list or
            // dictionary list fragment instead.
            setDictionaryFragment(personalDictionaryPref);
        }

        final Preference wordSubstitutionPref = findPreference("edit_word_substitutions");
        // Word substitutions always open the in-app fragment, whatever activities the system can
        // resolve.
        setDictionaryFragment(wordSubstitutionPref);
        // The isWordSubstitution flag is set on a new intent and also added to the preference's
        // extras, which setDictionaryFragment may already have filled with a locale.
        Intent wordSubstitutionIntent = new Intent();
        wordSubstitutionIntent.putExtra("isWordSubstitution", true);
        wordSubstitutionPref.setIntent(wordSubstitutionIntent);
        wordSubstitutionPref.getExtras().putBoolean("isWordSubstitution", true);

        // The requester needs the hosting activity to ask for permissions and this fragment to
        // deliver the result.
        permissionRequester = new PermissionRequester(getActivity(), this);
        readMessagesPref = (SwitchPreference) findPreference("pref_key_use_personalized_dicts");
        contactsDictPref = (SwitchPreference) findPreference("pref_key_use_contacts_dict");
        // Runs after both switches are found; each switch ends up checked only when its permission
        // is granted and its stored value is true.
        refreshPermissionToggles();

        // Disable the 'Key predictions' preference if the settings require it.
        final boolean showingStringsAboveKeysDisallowed = SettingsManager
                .shouldDisableKeyPredictions(getSharedPreferences(), getResources());
        // Null-checked so a screen resource without this entry still loads.
        final SwitchPreference keyPredsPref = (SwitchPreference) findPreference("on_key_predictions");
        if (keyPredsPref != null) {
            keyPredsPref.setEnabled(!showingStringsAboveKeysDisallowed);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Runs for every key, not just the correction ones, so the prediction entry always
        // reflects the current modes.
        updateNextWordPrediction();
        if (TextUtils.equals(key, "pref_key_use_personalized_dicts")) {
            boolean newValue = sharedPreferences.getBoolean(key, false);
            // Turning the switch off needs no further action; only turning it on asks for the
            // permission.
            if (newValue == false) {
                // 'Use personalized dictionary' is being turned off
                return;
            }
            // 'Use personalized dictionaries' is being turned on
            final String r = getString(R.string.OOBL_read_messages_permission_rationale);
            // No switch state changes here; the result arrives later in onPermissionResult, which
            // refreshes the toggles.
            permissionRequester.requestPermission("com.garrobex.pim.permission.READ_MESSAGES", r);
        } else if (TextUtils.equals(key, "pref_key_use_contacts_dict")) {
            boolean newValue = sharedPreferences.getBoolean(key, false);
            if (newValue == false) {
                // 'Use contacts dictionary' is being turned off
                nuanceSdk.setContactsCategoryState(false);
                return;
            }
            // 'Use contacts dictionary' is being turned on
            nuanceSdk.setContactsCategoryState(true);

            // Request Contacts permission
            final String r = getString(R.string.contact_permission_rationale);
            // The contacts category was enabled in the SDK before this request, so it is already
            // on while the permission outcome is still pending.
            permissionRequester.requestPermission(Manifest.permission.READ_CONTACTS, r);
        } else if (TextUtils.equals(key, "emoji_predictions")) {
            boolean newValue = sharedPreferences.getBoolean(key, false);
            // Emoji prediction needs no permission, so the stored value goes straight to the SDK
            // in both directions.
            nuanceSdk.setEmojiPredictionEnabled(newValue);
        }
    }

    @Override
    public void onPermissionResult(final String permission,
            final PermissionRequester.PermissionState permissionState) {
        // Only a blocked state shows a dialog; other states fall through to the refresh below.
        if (permissionState == PermissionRequester.PermissionState.PERMISSION_BLOCKED) {
            // Tell the user that the user should manually change the permission settings
            if (TextUtils.equals(permission, "com.garrobex.pim.permission.READ_MESSAGES")) {
                // Each permission points the user to its own settings path string.
                showPermissionBlockedDialog(permission, getResources().getString(R.string.additional_permission_setting_path));
            } else if (TextUtils.equals(permission, Manifest.permission.READ_CONTACTS))
                showPermissionBlockedDialog(permission, getResources().getString(R.string.permission_setting_path));
        }

        // Toggle switches depending on the current permission state and shared preference setting.
        refreshPermissionToggles();
    }

    /**
     * Show a permission blocked dialog
     *
     * @param permission permission name
     * @param path       settings path
     */
    private void showPermissionBlockedDialog(final String permission, final String path) {
        // The format string takes the permission name then the settings path; Html.fromHtml lets
        // the resource text carry markup.
        final Spanned message = Html.fromHtml(String.format(getResources().getString(R.string.permission_blocked_message),
                permission, path));
        // Neither the back key nor an outside touch closes it, so the user has to pick one of the
        // two buttons.
        final AlertDialog permissionBlockedDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rationale_dialog_header)
                .setMessage(message)
                .setPositiveButton(R.string.go_to_app_detail_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Sends the user to this app's settings page, where a blocked permission
                        // can be granted by hand.
                        PermissionUtils.openAppSettings(getActivity());
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    // The negative button only closes the dialog; the switches were already
                    // refreshed after the result.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setIcon(R.mipmap.ic_launcher_round)
                .setCancelable(false)
                .create();
        permissionBlockedDialog.setCanceledOnTouchOutside(false);
        // The buttons exist only once the dialog is shown, so focus is set in this listener: the
        // negative button loses focus and the positive one is made focusable in touch mode and
        // takes it.
        permissionBlockedDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                permissionBlockedDialog.getButton(permissionBlockedDialog.BUTTON_NEGATIVE).clearFocus();
                Button positivieButton = permissionBlockedDialog.getButton(permissionBlockedDialog.BUTTON_POSITIVE);
                positivieButton.setFocusable(true);
                positivieButton.setFocusableInTouchMode(true);
                positivieButton.requestFocus();
            }
        });
        permissionBlockedDialog.show();
    }

    /**
     * Refresh toggle switches related to permissions.
     */
    private void refreshPermissionToggles() {
        final boolean readMsgPermGranted
                = PermissionUtils.hasPermission(getActivity(), "com.garrobex.pim.permission.READ_MESSAGES");
        // A missing stored value counts as on, so with the permission granted and nothing stored
        // the switch shows checked.
        final boolean readMsgPrefSetting = getSharedPreferences()
                .getBoolean("pref_key_use_personalized_dicts", true);
        // Example: permission denied with a stored value of true gives false, so the switch is
        // unchecked.
        final boolean usePersonalizedDict = readMsgPermGranted && readMsgPrefSetting;
        readMessagesPref.setChecked(usePersonalizedDict);

        final boolean readContactsPermGranted
                = PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        final boolean contactsDictPrefSetting = getSharedPreferences()
                .getBoolean("pref_key_use_contacts_dict", true);
        final boolean useContactsDict = readContactsPermGranted && contactsDictPrefSetting;
        contactsDictPref.setChecked(useContactsDict);
    }

    /**
     * Updates the Next Word Prediction setting
     * Next word prediction is disabled when auto correction is off for the on-screen keyboard
     * and, if there is one, for the physical keyboard.
     */
    private void updateNextWordPrediction() {
        // Both auto-correction modes live in one composite preference and are read by key; a mode
        // value of 0 counts as off.
        final CorrectionPreference autoCorrectionPref = (CorrectionPreference) findPreference("auto_correction");
        // Retrieving on-screen auto-correction value
        final int onscreenCorrectionMode = autoCorrectionPref
                .getValue("auto_correction_mode_VKB");
        boolean disableNextWordPrediction = false;
        // Both modes matter only when a hardware keyboard is present.
        if (KeyboardDetector.hasHardwareKeyboard()) {
            // Retrieving physical auto-correction value
            final int physicalCorrectionMode = autoCorrectionPref
                    .getValue("auto_correction_mode_PKB");
            // Prediction is disabled only when both modes are 0; for example, on-screen 0 and
            // physical 2 keeps it enabled.
            if (onscreenCorrectionMode == 0 && physicalCorrectionMode == 0) {
                disableNextWordPrediction = true;
            }
        } else {
            // Without a hardware keyboard, the physical-keyboard entry is greyed out and its mode
            // is ignored.
            autoCorrectionPref.setEntryEnabled("auto_correction_mode_PKB", false);
            if (onscreenCorrectionMode == 0) {
                disableNextWordPrediction = true;
            }
        }
        // Enabled is the inverse of the flag; with no hardware keyboard and an on-screen mode of
        // 1, prediction stays enabled.
        setPreferenceEnabled("next_word_prediction", !disableNextWordPrediction);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set activity title
        final Activity activity = getActivity();
        final ActionBar actionBar = activity.getActionBar();
        // Set on each resume, so the title is back in place whenever this screen returns to the
        // front.
        actionBar.setTitle(R.string.settings_screen_correction);
    }

    /***
     * Points the preference at the word list fragment, or at the user dictionary list
     * when there are several input locales.
     *
     * @param userDictPref
     *            preference to set the fragment on
     **/
    private void setDictionaryFragment(final Preference userDictPref) {
        // Get the set of current input locales
        final TreeSet<String> locales = CurrentInputLocales.getInputLocaleSet(getActivity());

        // An empty locale set also takes the word list path, just without a locale extra.
        if (locales.size() <= 1) {
            // At most one locale, start the WordListFragment
            userDictPref.setFragment(WordListFragment.class.getName());
            if (locales.size() == 1) {
                // The TreeSet holds exactly one element here, so index 0 is that single locale.
                String locale = (String) locales.toArray()[0];
                userDictPref.getExtras().putString("locale", locale);
            }
        } else {
            // There are more locales, start UserDictionaryList
            userDictPref.setFragment(UserDictionaryList.class.getName());
        }
    }
}

/*
 * Hosts the keyboard settings fragments in a PreferenceActivity that never shows a header list.
 * getIntent always adds the no-headers flag and falls back to SettingsFragment when no fragment
 * was named; an extra "fragment" entry, if FragmentWhitelist allows it, is opened on top with its
 * own title. initFragmentState then records which fragment was requested, so the up button and
 * back key can hand control to SubtypeWizard by local broadcast instead of closing the activity.
 */
package com.garrobex.inputmethod.core.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.garrobex.inputmethod.core.multilanguageinput.SubtypeWizard;
import com.garrobex.inputmethod.core.userdictionary.AddWordFragment;
import com.garrobex.inputmethod.core.utils.FragmentWhitelist;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;
import com.garrobex.util.DiagnosticLog;

import java.util.List;

public final class SettingsActivity extends PreferenceActivity {
    private static final String settingsFragmentClass = SettingsFragment.class.getName();

    /**
     * Taken from the "show_home_as_up" extra, default true; stays false when there is no action
     * bar, so up is then never handled here.
     */
    private boolean homeAsUpEnabled;

    private ComponentName subtypeWizardComponent;

    private String requestedFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            homeAsUpEnabled = getIntent().getBooleanExtra("show_home_as_up", true);
            actionBar.setDisplayHomeAsUpEnabled(homeAsUpEnabled);
            actionBar.setHomeButtonEnabled(homeAsUpEnabled);
        }
        final String fragmentName = getIntent().getStringExtra("fragment");
        // Title for the extra panel; falls back to the main settings title when the extra is
        // absent.
        final int titleResId = getIntent().getIntExtra("titleResId", R.string.english_ime_settings);

        KeyboardTelemetry.getInstance(getApplicationContext());

        if (fragmentName != null && isValidFragment(fragmentName)) {
            startPreferencePanel(fragmentName, null, titleResId, null, null, 0);
        }
        // Must run before any menu or back handling, since both read subtypeWizardComponent and
        // requestedFragment.
        initFragmentState();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (homeAsUpEnabled && item.getItemId() == android.R.id.home) {
            // For SubtypeWizard the up press goes to the superclass; every other screen treats up
            // as back, so AddWordFragment still gets its save.
            if (requestedFragment != null && requestedFragment.equals(subtypeWizardComponent.getClassName().toString())) {
                return super.onOptionsItemSelected(item);
            } else {
                onBackPressed();
                return true;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Intent getIntent() {
        final Intent intent = super.getIntent();
        // Overriding getIntent means every reader here, including initFragmentState, sees the
        // defaulted fragment name and the no-headers flag.
        if (intent.getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
            intent.putExtra(EXTRA_SHOW_FRAGMENT, settingsFragmentClass);
        }
        intent.putExtra(EXTRA_NO_HEADERS, true);
        return intent;
    }

    @Override
    public boolean isValidFragment(final String fragmentName) {
        return FragmentWhitelist.isAllowedFragment(fragmentName);
    }

    @Override
    public void onBackPressed() {
        // While SubtypeWizard is shown, back sends a "BACK_PRESSED" local broadcast and does not
        // call super, so the activity stays open unless a receiver acts.
        if (requestedFragment != null && requestedFragment.equals(subtypeWizardComponent.getClassName().toString())) {
            DiagnosticLog.debug("Subtype", " LocalBroadcastManager sendBroadcast in OnBackpressed");
            final Intent subtypeWizard = new Intent();
            subtypeWizard.setAction("BACK_PRESSED");
            final LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(this);
            lbManager.sendBroadcast(subtypeWizard);
        } else {
            // The visible-fragment lookup relies on FragmentManager.getFragments, which exists
            // from Android O, so older releases go straight to the default back handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Fragment fragment = getVisibleFragment();
                if (fragment != null && fragment instanceof AddWordFragment) {
                    ((AddWordFragment) fragment).saveIfNotDeleted();
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * Returns the first non-null visible fragment in the manager's order, or null when there is
     * none.
     */
    private Fragment getVisibleFragment(){
        final List<Fragment> fragments = getFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    public void initFragmentState() {
        subtypeWizardComponent = new ComponentName(getPackageName(), SubtypeWizard.class.getName());
        requestedFragment = getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT);
    }
}

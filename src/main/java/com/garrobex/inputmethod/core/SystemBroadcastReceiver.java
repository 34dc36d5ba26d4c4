/*
 * Handles system broadcasts. When the package is replaced, it resets the stored settings version
 * to 0, reloads and reapplies the input method helper's state if a helper already exists, and
 * notifies the language pack manager. Boot completion goes to the language pack manager, and a
 * locale change goes to the keyboard builder host. After any action, even an unrecognised one, it
 * ends its own process unless this input method is enabled.
 */
package com.garrobex.inputmethod.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.InputMethodUtils2;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.languagepack.LanguagePackManager;

/**
 * This receiver handles system broadcast events
 */
public final class SystemBroadcastReceiver extends BroadcastReceiver {
    private final static String logTag = SystemBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // New package version has been installed
            Log.i(logTag, "Package has been replaced: " + context.getPackageName());

            // Reset the stored settings version
            SettingsManager.writeVersion(
                PreferenceManager.getDefaultSharedPreferences(context), 0);

            // Refresh the input method state if the helper exists
            if (InputMethodHelper.hasInstance()) {
                final InputMethodHelper helper = InputMethodHelper.getInstance();
                // The state is reloaded from the context and applied at once; the hasInstance
                // check keeps this broadcast from creating a helper.
                helper.applyState(helper.loadState(context));
            }

            LanguagePackManager.getInstance(context).onPackageReplaced();

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.i(logTag, "Boot has been completed");
            LanguagePackManager.getInstance(context).onBootCompleted(context);

        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            Log.i(logTag, "System locale changed");
            KeyboardBuilderHost.onLocaleChanged();
        }

        final InputMethodManager imManager = (InputMethodManager)context.getSystemService(
            Context.INPUT_METHOD_SERVICE);

        // Kill our process unless this input method is listed and enabled
        boolean isCurrentListed = !imManager.getInputMethodList().isEmpty();
        if (isCurrentListed) {
            isCurrentListed = InputMethodUtils2.isThisImeEnabled(context, imManager);
        }

        if (!isCurrentListed) {
            final int pid = Process.myPid();
            Log.i(logTag, "Killing my process: pid=" + pid);
            // The action handling above has already run by this point, so those updates happen
            // before the process ends.
            Process.killProcess(pid);
        }
    }
}

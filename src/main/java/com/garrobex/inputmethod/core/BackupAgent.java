/*
 * Registers one SharedPreferencesBackupHelper with Android backup. It covers two preference files:
 * one named shared_pref and the package's default preferences file, which is the package name plus
 * _preferences.
 */
package com.garrobex.inputmethod.core;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public final class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // Add helper for the shared preferences key.
        String shared_prefs_name = getPackageName() + "_preferences";
        BackupHelper shared_prefs = new SharedPreferencesBackupHelper(
                this,
                "shared_pref",
                shared_prefs_name);
        // Restore routes data by this helper key, so renaming it strands earlier backups.
        addHelper("blackberry_keyboard_shared_prefs", shared_prefs);
    }
}

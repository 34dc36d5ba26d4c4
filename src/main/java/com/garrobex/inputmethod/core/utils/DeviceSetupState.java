package com.garrobex.inputmethod.core.utils;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Utility class to determine whether the device is ready with communicating
 * with user.
 *
 */
public final class DeviceSetupState {

    /**
     * Determines whether the device is ready to interact with the user or if the user is still
     * provisioning the device for use
     *
     * @return - true if the device is setup and ready to interact with the user
     *         - false if the user is still doing their first time setup on the device
     */
    public static boolean isDeviceReady(ContentResolver contentResolver) {
        // Both settings must be exactly 1. A missing value or any other value counts as not ready.
        return (isDeviceProvisioned(contentResolver) && isUserSetupComplete(contentResolver));
    }

    static boolean isDeviceProvisioned(ContentResolver contentResolver) {
        // -1 stays in place when the setting is absent, so the result is false.
        int deviceProvisioned = -1;
        try {
            deviceProvisioned = Settings.Global.getInt(contentResolver, Settings.Global.DEVICE_PROVISIONED);
        } catch (Settings.SettingNotFoundException e) {
            // Assume it was not set, so the device is not provisioned
        }
        return (deviceProvisioned == 1);
    }

    public static boolean isUserSetupComplete(ContentResolver contentResolver) {
        int userSetupComplete = -1;
        try {
            // This value is read from the Secure table by its literal name, while provisioning is
            // read from the Global table.
            userSetupComplete = Settings.Secure.getInt(contentResolver, "user_setup_complete");
        } catch (Settings.SettingNotFoundException e) {
            // Assume it was not set, so the user setup is not complete.
        }
        return (userSetupComplete == 1);
    }
}

/*
 * Reports whether any active device admin is a profile owner: it asks DevicePolicyManager for the
 * active admins and checks each admin's package with isProfileOwnerApp.
 */
package com.garrobex.ddt.uapi.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public final class AfwHelper {

	private AfwHelper() {
	}

	/**
	 * Hacky way to check if this process is the managed profile.
	 */
	public static boolean isManagedProfile(final Context context) {

		final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);

		final List<ComponentName> activeAdmins = devicePolicyManager
				.getActiveAdmins();

		// getActiveAdmins can return null when no admin is active, and that case gives false, the
		// same as an empty list.
		if (activeAdmins != null) {
			for (ComponentName admin : activeAdmins) {
				String adminPackage = admin.getPackageName();
				if (devicePolicyManager.isProfileOwnerApp(adminPackage)) {
					return true;
				}
			}

		}

		return false;
	}
}

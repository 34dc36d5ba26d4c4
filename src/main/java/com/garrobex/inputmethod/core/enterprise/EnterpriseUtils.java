/*
 * Compares the user profile of the bound editor's uid with the keyboard's own profile; any
 * difference counts as an enterprise binding.
 */
package com.garrobex.inputmethod.core.enterprise;

import android.os.Process;
import android.os.UserHandle;
import android.view.inputmethod.InputBinding;

/**
 * Work-profile checks of the editor the keyboard is bound to.
 */
public final class EnterpriseUtils {

    private EnterpriseUtils() {
    }

    /** The bound editor runs in another profile (the work profile) than the keyboard. */
    public static boolean isEnterpriseBinding(final InputBinding binding) {
        // binding must not be null.
        return !UserHandle.getUserHandleForUid(binding.getUid()).equals(Process.myUserHandle());
    }
}

/*
 * Exposes the administrator's app restrictions as yes/no policy checks. The instance is a process
 * singleton tied to the application context. The restriction bundle is fetched from UserManager on
 * every check, so a policy change takes effect at the next query. Each check is true only when its
 * key is present and set to true.
 */
package com.garrobex.inputmethod.core.settings2;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

import com.garrobex.inputmethod.core.ImeApplication;

/**
 * The keyboard's enterprise policy, read from the application restrictions that a device or
 * profile administrator sets for this app. Without restrictions everything is allowed.
 */
public final class EnterpriseState {
    /**
     * Guarded by the class lock through the synchronized getInstance.
     */
    private static EnterpriseState instance;

    private final Context context;
    /** Set while a long press of 0 opens the input menu under an enforced policy. */
    public boolean active;

    private EnterpriseState(final Context context) {
        this.context = context;
    }

    /** @return the state of the running application, or null before it has started. */
    public static synchronized EnterpriseState getInstance() {
        final Context app = ImeApplication.getInstance();
        if (app == null) {
            return null;
        }
        // A new instance is made when none exists or when the application context has changed, so
        // a stale context is never kept.
        if (instance == null || instance.context != app) {
            instance = new EnterpriseState(app);
        }
        return instance;
    }

    private Bundle restrictions() {
        final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Looked up by this app's package name, so only restrictions aimed at this package count.
        return um.getApplicationRestrictions(context.getPackageName());
    }

    private static boolean restricted(final String key) {
        final EnterpriseState state = getInstance();
        // A missing key counts as not restricted, so an empty bundle allows everything, and so
        // does an application that has not started yet.
        return state != null && state.restrictions().getBoolean(key, false);
    }

    /** An administrator has set any policy for the keyboard. */
    public static boolean isEnterpriseMode() {
        final EnterpriseState state = getInstance();
        // Any key at all counts as enterprise mode, even one set to false.
        return state != null && !state.restrictions().isEmpty();
    }

    public static boolean isEnforced() {
        return restricted("enforce_policy");
    }

    public static boolean isInputBoardDisabled() {
        return restricted("disable_input_board");
    }

    public static boolean isVoiceAllowed() {
        return !restricted("disable_voice");
    }

    public boolean isEmojiDisabled() {
        return restricted("disable_emoji");
    }

    public boolean isEmojiAllowed() {
        return !isEmojiDisabled();
    }

    public boolean isPasteAllowed() {
        return !restricted("disable_paste");
    }

    public boolean isSettingsAllowed() {
        return !restricted("disable_settings");
    }

    /** Whether the input board's panels may be used. */
    public boolean isEnabled() {
        return !isInputBoardDisabled();
    }
}

/*
 * Decides whether this package's input method is among the user's enabled input methods by
 * scanning the InputMethodManager's list.
 */
package com.garrobex.inputmethod.core.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * Whether the user has enabled this keyboard.
 */
public final class InputMethodUtils2 {

    private InputMethodUtils2() {
    }

    public static boolean isThisImeEnabled(final Context context, final InputMethodManager imm) {
        for (final InputMethodInfo info : imm.getEnabledInputMethodList()) {
            // Matches on package name alone, so any enabled input method from this package counts.
            if (info.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}

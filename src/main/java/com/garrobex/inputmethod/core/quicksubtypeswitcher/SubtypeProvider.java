/*
 * Finds this package's entry among the installed input methods and returns a mutable copy of the
 * subtypes enabled for it. When the package is not listed as an input method, it returns an empty
 * list.
 */
package com.garrobex.inputmethod.core.quicksubtypeswitcher;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.core.ImeApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The subtypes (input languages) that the user enabled for this keyboard.
 */
public final class SubtypeProvider {
    private SubtypeProvider() {
    }

    public static List<InputMethodSubtype> getSubtypes() {
        final Context context = ImeApplication.getInstance();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imm.getInputMethodList()) {
            if (info.getPackageName().equals(context.getPackageName())) {
                // The true argument lets implicitly enabled subtypes count as well. The copy lets
                // callers change the list they get back without touching the one the system
                // returned.
                return new ArrayList<>(imm.getEnabledInputMethodSubtypeList(info, true));
            }
        }
        return new ArrayList<>();
    }
}

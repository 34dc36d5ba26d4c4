package com.garrobex.inputmethod.core.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.garrobex.keyboard.R;

/**
 *
 * A utility class for creating themed dialogs.
 *
 *
 * @hide
 */
public final class DialogThemeUtils {

    /**
     * Modify the supplied activity context (host of the dialogs) to provide the correct theme
     * @param contextForDialog The input context
     * @return the wrapped context
     */
    public static Context wrapWithDialogTheme(Context contextForDialog) {
        // A new wrapper is returned on every call. The passed context keeps its own theme.
        return new ContextThemeWrapper(contextForDialog, R.style.platformDialogTheme);
    }

}

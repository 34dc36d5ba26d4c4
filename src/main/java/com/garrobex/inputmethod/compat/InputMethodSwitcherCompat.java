package com.garrobex.inputmethod.compat;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.garrobex.inputmethod.core.utils.BuildUtils;

import java.lang.reflect.Method;

/**
 * Provides APIs to switch between Input Methods in a backward compatible way, using
 * reflection on the switchToNextInputMethod/shouldOfferSwitchingToNextInputMethod APIs.
 */
public final class InputMethodSwitcherCompat {

    // Cached reflection.
    private static Method switchInputMethodMethod = null;
    private static Method shouldOfferSwitchMethod = null;

    static {
        // Both methods are looked up only on Dalvik; elsewhere they stay null.
        if (BuildUtils.isDalvik()) {
            // switchToNextInputMethod takes the window token and whether to cycle only within the
            // current IME's subtypes.
            switchInputMethodMethod = ReflectionUtils.getMethod(InputMethodManager.class, "switchToNextInputMethod", IBinder.class, boolean.class);
            shouldOfferSwitchMethod = ReflectionUtils.getMethod(InputMethodManager.class, "shouldOfferSwitchingToNextInputMethod", IBinder.class);
        }
    }

    // Reference to the current InputMethodManager that we wrap.
    public InputMethodManager inputMethodManager;

    // The initial InputMethodManager when this object is created.
    public final InputMethodManager initialInputMethodManager;

    // Default constructor.
    public InputMethodSwitcherCompat(Context context) {
        // Both fields start as the same system manager. inputMethodManager is public and non-final
        // so it can be replaced, while initialInputMethodManager keeps the one obtained here.
        inputMethodManager = ((InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE));
        initialInputMethodManager = inputMethodManager;
    }

    // Switches the input method to the next in rotation.
    public boolean switchToNextInputMethod(IBinder token, boolean onlyCurrentIme) {
        // The reflective result is cast to Boolean and unboxed to the primitive return type.
        return (Boolean) ReflectionUtils.invoke(
                inputMethodManager,
                false,
                switchInputMethodMethod,
                token,
                onlyCurrentIme);
    }

    // Returns a boolean value indicating if we should propose switching input methods.
    public boolean shouldOfferSwitchingToNextInputMethod(IBinder token) {
        return (Boolean) ReflectionUtils.invoke(inputMethodManager, false, shouldOfferSwitchMethod,
                                           token);
    }
}

/*
 * Holds one process-wide helper that caches this package's entry from the system input method list
 * and answers whether a language switch key has somewhere to go. init builds it once from the
 * application context. The constructor reads the entry with loadState and stores it with
 * applyState, and callers can refresh the cache later by calling the same pair. getInstance
 * returns null until init has run, so hasInstance lets callers check first.
 */
package com.garrobex.inputmethod.core;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * This keyboard's entry in the system's input method list and its enabled subtypes, read
 * through the {@link InputMethodManager}.
 */
public final class InputMethodHelper {

    /**
     * Set only by init, under the class lock, and read through getInstance.
     */
    private static InputMethodHelper instance;

    private final InputMethodManager imm;
    /**
     * Null when the system lists no input method from this package; isLanguageSwitchKeyEnabled
     * then can only answer true through other keyboards.
     */
    private InputMethodInfo inputMethodInfo;

    private InputMethodHelper(final Context context) {
        this.imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        applyState(loadState(context));
    }

    /** Creates the helper once; later calls keep the first one. */
    public static synchronized void init(final Context context) {
        if (instance == null) {
            instance = new InputMethodHelper(context.getApplicationContext());
        }
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    public static synchronized InputMethodHelper getInstance() {
        return instance;
    }

    /** Reads this package's input method entry as the system lists it now (null if absent). */
    public InputMethodInfo loadState(final Context context) {
        final InputMethodManager manager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            return null;
        }
        for (final InputMethodInfo info : manager.getInputMethodList()) {
            if (info.getPackageName().equals(context.getPackageName())) {
                return info;
            }
        }
        return null;
    }

    public void applyState(final InputMethodInfo info) {
        inputMethodInfo = info;
    }

    public InputMethodInfo getInputMethodInfo() {
        return inputMethodInfo;
    }

    /**
     * The language switch key is offered when it has somewhere to go: more than one enabled
     * subtype of this keyboard, or, when other keyboards count, more than one enabled keyboard.
     */
    public boolean isLanguageSwitchKeyEnabled(final boolean includeOtherImes) {
        if (imm == null) {
            return false;
        }
        // Example: with two keyboards enabled and includeOtherImes true, the key is offered even
        // when this keyboard has a single subtype.
        if (includeOtherImes && imm.getEnabledInputMethodList().size() > 1) {
            return true;
        }
        if (inputMethodInfo == null) {
            return false;
        }
        // The true argument lets implicitly selected subtypes count, so a keyboard with one
        // explicit subtype and one implicit subtype still gets the key.
        final List<?> subtypes = imm.getEnabledInputMethodSubtypeList(inputMethodInfo, true);
        return subtypes != null && subtypes.size() > 1;
    }
}

/*
 * Builds input method subtypes through the platform builder and keeps only those in keyboard mode.
 */
package com.garrobex.inputmethod.compat;

import android.view.inputmethod.InputMethodSubtype;

/**
 * Builds and checks input method subtypes.
 */
public final class SubtypeCompat {

    /** The only subtype mode this keyboard serves. */
    public static final String MODE_KEYBOARD = "keyboard";

    private SubtypeCompat() {
    }

    public static InputMethodSubtype createSubtype(final int nameId, final int iconId, final String locale,
            final String mode, final String extraValue, final boolean isAuxiliary,
            final boolean overridesImplicitlyEnabledSubtype, final int id) {
        // Every argument is passed through to the builder unchanged. Nothing is checked here, so a
        // null locale or mode reaches the platform as it is.
        return new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeNameResId(nameId)
                .setSubtypeIconResId(iconId)
                .setSubtypeLocale(locale)
                .setSubtypeMode(mode)
                .setSubtypeExtraValue(extraValue)
                .setIsAuxiliary(isAuxiliary)
                .setOverridesImplicitlyEnabledSubtype(overridesImplicitlyEnabledSubtype)
                .setSubtypeId(id)
                .build();
    }

    /** Whether the keyboard can type with the subtype: keyboard subtypes only. */
    public static boolean isSupported(final InputMethodSubtype subtype) {
        // A null subtype gives false. The mode must match exactly, case included, so "Keyboard" or
        // a voice mode is rejected.
        return subtype != null && MODE_KEYBOARD.equals(subtype.getMode());
    }
}

/*
 * Builds and describes subtypes from a locale string and a layout set name. Layout names are
 * resolved to resource ids by reflecting on the generated R$xml class: a per-language variant is
 * used when a field of that name exists, and the plain layout otherwise. getLayoutId goes through
 * getKeyboardLayout, and both rely on getXmlId.
 */
package com.garrobex.inputmethod.core.utils;

import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.compat.ReflectionUtils;
import com.garrobex.inputmethod.compat.SubtypeCompat;

/**
 * The subtype half of the locale helpers (see {@link LocaleUtils2} for locales): subtypes built
 * for the keyboard's own bars, their layouts, and their names in telemetry.
 */
public final class LocaleUtils {

    /** Subtype extra value key marking a subtype the user added. */
    public static final String IS_ADDITIONAL_SUBTYPE = "isAdditionalSubtype";

    /**
     * Name of the generated class whose static int fields are the layout resource ids, looked up
     * by field name.
     */
    private static final String LAYOUT_CLASS = "com.garrobex.keyboard.R$xml";

    private LocaleUtils() {
    }

    /** An auxiliary keyboard subtype with the given locale and layout set. */
    public static InputMethodSubtype createSubtype(final String locale, final String layout) {
        return SubtypeCompat.createSubtype(0, 0, locale, SubtypeCompat.MODE_KEYBOARD,
                InputMethodUtils.KEYBOARD_LAYOUT_SET + "=" + layout, true, false, 0);
    }

    /** The layout's name for the locale: "layout_language" where one exists, else "layout". */
    public static String getKeyboardLayout(final String locale, final String layout) {
        // For example, layout "qwerty" and locale "de_DE" give "qwerty_de". That name is used if
        // R$xml has such a field, and "qwerty" otherwise.
        final String localized = layout + "_" + LocaleUtils2.parseLocale(locale).getLanguage();
        return getXmlId(localized) != 0 ? localized : layout;
    }

    /** The resource id of the layout for the locale, 0 when there is none. */
    public static int getLayoutId(final String locale, final String layout) {
        return getXmlId(getKeyboardLayout(locale, layout));
    }

    private static int getXmlId(final String name) {
        try {
            return (Integer) ReflectionUtils.getFieldValue(null, 0,
                    ReflectionUtils.getField(Class.forName(LAYOUT_CLASS), name));
        } catch (ClassNotFoundException e) {
            return 0;
        }
    }

    /** The subtype's locale, "" for none. */
    public static String getLocaleString(final InputMethodSubtype subtype) {
        return subtype == null ? "" : subtype.getLocale();
    }

    /** The subtype's locale and layout set, "en_US/qwerty". */
    public static String subtypeToString(final InputMethodSubtype subtype) {
        if (subtype == null) {
            return "";
        }
        final String layout = subtype.getExtraValueOf(InputMethodUtils.KEYBOARD_LAYOUT_SET);
        // Gives "en_US/qwerty", or just "en_US" when the subtype has no layout extra.
        return subtype.getLocale() + (layout == null ? "" : "/" + layout);
    }

    public static boolean isAdditionalSubtype(final InputMethodSubtype subtype) {
        // Only the key's presence matters, not its value.
        return subtype.containsExtraValueKey(IS_ADDITIONAL_SUBTYPE);
    }
}

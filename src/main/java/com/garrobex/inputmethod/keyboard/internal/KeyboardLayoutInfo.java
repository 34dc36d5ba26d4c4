/*
 * Maps icon names used in layouts to drawable ids through a static table filled once at class
 * load, and carries a layout set name and a layout id as immutable fields.
 */
package com.garrobex.inputmethod.keyboard.internal;

import com.garrobex.keyboard.R;

import java.util.HashMap;

/**
 * The icons a layout names ({@code !icon/delete_key}) and the drawables that show them, plus the
 * name of the layout set a keyboard was built from and the id of its layout.
 */
public class KeyboardLayoutInfo {

    /**
     * Filled in the static block and only read afterwards, by getIconId.
     */
    private static final HashMap<String, Integer> ICONS = new HashMap<>();

    static {
        ICONS.put("shift_key", R.drawable.sym_keyboard_shift);
        ICONS.put("delete_key", R.drawable.sym_keyboard_delete);
        ICONS.put("delete_rtl_key", R.drawable.sym_keyboard_delete_rtl);
        ICONS.put("enter_key", R.drawable.sym_keyboard_enter);
        ICONS.put("language_switch_key", R.drawable.sym_keyboard_language_switch);
        ICONS.put("show_input_menu_key", R.drawable.sym_keyboard_input_menu);
        ICONS.put("input_settings_key", R.drawable.sym_keyboard_settings);
    }

    public final String layoutSetName;
    /** The layout's resource id; each page of the custom symbols, which share one resource, adds its number. */
    public final int layoutId;

    public KeyboardLayoutInfo(String layoutSetName, int layoutId) {
        this.layoutSetName = layoutSetName;
        this.layoutId = layoutId;
    }

    /** The drawable of the icon of that name, or 0 for an unknown name. */
    public static int getIconId(String name) {
        Integer id = ICONS.get(name);
        // Unboxes only after the null check, so unknown names, including null, give 0 instead of
        // an exception.
        return id != null ? id : 0;
    }
}

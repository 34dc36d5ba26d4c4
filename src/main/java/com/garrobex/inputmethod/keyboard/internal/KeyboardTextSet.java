/*
 * Builds a Resources object for the given locale from a copy of the current configuration, and
 * looks up string resources by name, caching each answer, including misses, in a map.
 */
package com.garrobex.inputmethod.keyboard.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;

/**
 * The texts that keyboard layouts name instead of writing them ({@code !text/keylabel_to_symbol}),
 * in one locale. They are the app's string resources of that name, read in the locale's
 * configuration, so a translation in values-xx wins over the default.
 */
public class KeyboardTextSet {

    private final Resources resources;
    private final String packageName;
    private final HashMap<String, String> texts = new HashMap<>();

    public KeyboardTextSet(Context context, Locale locale) {
        // The configuration is copied so that the context's own locale is left unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        resources = context.createConfigurationContext(config).getResources();
        packageName = context.getPackageName();
    }

    /** The text of that name, or null when no string of that name exists. */
    public String getText(String name) {
        // Uses containsKey rather than a null check, so a cached miss (null) is not looked up
        // again.
        if (texts.containsKey(name)) {
            return texts.get(name);
        }
        // getIdentifier returns 0 when no string of that name exists in this package.
        int id = resources.getIdentifier(name, "string", packageName);
        String text = id != 0 ? resources.getString(id) : null;
        texts.put(name, text);
        return text;
    }
}

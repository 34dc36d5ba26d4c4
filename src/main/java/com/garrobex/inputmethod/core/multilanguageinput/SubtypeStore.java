/*
 * Holds the locales this input method declares as subtypes, with their display names, and the
 * user's selected entries, in one process-wide instance that getInstance creates lazily and reset
 * drops. The locale map is filled once at construction from InputMethodInfo, skipping unsupported
 * subtypes, locale "zz" and additional subtypes. Selected entries live in a TreeSet, so they are
 * sorted by SubtypeEntry's natural order and contain no duplicates. addEntry and removeEntry write
 * the whole set to default shared preferences, whereas setEntries only replaces the in-memory
 * contents.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.compat.SubtypeCompat;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils;
import com.garrobex.inputmethod.core.InputMethodHelper;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stores supported and selected subtypes
 */
public class SubtypeStore
{
    /**
     * Shared by the settings list, the wizard and its controller;
     * MultiLanguageInputSettings.onDestroy clears it.
     */
    private static SubtypeStore instance;

    private final Context context;

    /**
     * Supported subtypes (locales)
     */
    private final TreeMap<LocaleItem, String> localeNames = new TreeMap<>(LocaleItem.COMPARATOR);

    /**
     * Selected entries, kept sorted
     */
    private final TreeSet<SubtypeEntry> selectedEntries = new TreeSet<>();

    SubtypeStore(Context context, InputMethodInfo inputMethodInfo)
    {
        this.context = context;
        loadSubtypes(inputMethodInfo);
    }

    public static SubtypeStore getInstance(Context context)
    {
        // Built only on the first call; later calls ignore the context argument and return the
        // existing store.
        if (instance == null) {
            // The helper is initialised with the context before its InputMethodInfo is read.
            InputMethodHelper.init(context);
            InputMethodInfo inputMethodInfo = InputMethodHelper.getInstance().getInputMethodInfo();

            instance = new SubtypeStore(context, inputMethodInfo);
        }

        return instance;
    }

    public static void reset()
    {
        instance = null;
    }

    /**
     * initialize the locales from the InputMethod
     */
    private void loadSubtypes(InputMethodInfo inputMethodInfo)
    {
        int count = inputMethodInfo.getSubtypeCount();

        for (int i = 0; i < count; i++) {
            InputMethodSubtype subtype = inputMethodInfo.getSubtypeAt(i);

            if (!SubtypeCompat.isSupported(subtype)) {
                continue;
            }

            String locale = subtype.getLocale();

            // Locale "zz" and additional subtypes are left out of the list offered in the
            // spinners.
            if (locale.equals("zz") || LocaleUtils.isAdditionalSubtype(subtype)) {
                continue;
            }

            LocaleItem item = new LocaleItem(locale);
            // Keys are compared with LocaleItem.COMPARATOR; when two subtypes yield equal items,
            // the later display name replaces the earlier one.
            localeNames.put(item, InputMethodUtils.getDisplayName(subtype));
        }
    }

    public String getLocaleName(LocaleItem locale)
    {
        // TreeMap.get returns null for a locale not loaded from the input method.
        return localeNames.get(locale);
    }

    public ArrayList<LocaleItem> getLocales()
    {
        // A new list in comparator order, so callers such as the spinner controller can change it
        // without touching the map.
        return new ArrayList<>(localeNames.keySet());
    }

    public ArrayList<SubtypeEntry> getSelectedEntries()
    {
        // A sorted snapshot copy; later adds and removes do not change lists already returned.
        return new ArrayList<>(selectedEntries);
    }

    public boolean addEntry(SubtypeEntry entry)
    {
        if (entry == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // False when an equal entry is already present by compareTo; the set is saved either way.
        boolean result = selectedEntries.add(entry);
        SubtypePreferences.saveSubtypes(prefs, selectedEntries);
        return result;
    }

    public boolean setEntries(ArrayList<SubtypeEntry> entries) {
        // A null or empty list leaves the previous contents in place and returns false.
        if (entries == null || entries.isEmpty()) {
            return false;
        }

        selectedEntries.clear();
        // Not written back to preferences; the caller passes entries it has just read from them.
        return selectedEntries.addAll(entries);
    }

    public boolean removeEntry(SubtypeEntry entry)
    {
        if (entry == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // False when no equal entry was present; the set is saved either way.
        boolean result = selectedEntries.remove(entry);
        SubtypePreferences.saveSubtypes(prefs, selectedEntries);
        return result;
    }


}

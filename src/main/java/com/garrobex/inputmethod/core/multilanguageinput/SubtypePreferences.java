/*
 * Stores the language entries as one preference string, with entries split by newline and fields
 * by tab, and turns the same entries into additional subtypes registered with the
 * InputMethodManager. readSubtypes and saveSubtypes round-trip through parseEntry and
 * serializeEntry. updateEntries is separate and must get the full list every time, since each call
 * replaces all earlier additional subtypes. isUsingSystemLanguage asks the system whether any
 * subtype was enabled explicitly.
 */
package com.garrobex.inputmethod.core.multilanguageinput;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garrobex.inputmethod.core.ImeApplication;
import com.garrobex.inputmethod.core.InputMethodHelper;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.core.utils.LocaleUtils;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the user's language entries in the preferences and registers them with the system as
 * additional subtypes of this input method.
 */
public final class SubtypePreferences {
    static final String PREF_SUBTYPES = "multi_language_subtypes";
    /**
     * Fields must not contain a tab or a newline, since neither separator is escaped when written.
     */
    private static final String FIELD_SEPARATOR = "\t";
    private static final String ENTRY_SEPARATOR = "\n";

    private SubtypePreferences() {
    }

    public static ArrayList<SubtypeEntry> readSubtypes(SharedPreferences prefs) {
        final ArrayList<SubtypeEntry> entries = new ArrayList<>();
        final String stored = prefs.getString(PREF_SUBTYPES, "");
        // An empty stored value splits into one empty string, which parseEntry rejects, so a
        // missing preference reads as an empty list.
        for (String text : stored.split(ENTRY_SEPARATOR)) {
            final SubtypeEntry entry = parseEntry(text);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    public static void saveSubtypes(SharedPreferences prefs, Collection<SubtypeEntry> entries) {
        final ArrayList<String> texts = new ArrayList<>();
        for (SubtypeEntry entry : entries) {
            texts.add(serializeEntry(entry));
        }
        // An empty collection stores "", which reads back as no entries. apply updates the
        // in-memory preferences at once and writes them to disk in the background.
        prefs.edit().putString(PREF_SUBTYPES, TextUtils.join(ENTRY_SEPARATOR, texts)).apply();
    }

    /** "display name", tab, primary locale, then a tab before each supporting locale. */
    public static String serializeEntry(SubtypeEntry entry) {
        if (entry == null) {
            return null;
        }
        // For name "English + French", primary en_US and supporting fr, the text is "English +
        // French", tab, "en_US", tab, "fr".
        final StringBuilder text = new StringBuilder(entry.getDisplayName())
                .append(FIELD_SEPARATOR).append(entry.getPrimaryLocale().getLocaleString());
        for (LocaleItem supporting : entry.getSupportingLocales()) {
            text.append(FIELD_SEPARATOR).append(supporting.getLocaleString());
        }
        return text.toString();
    }

    public static SubtypeEntry parseEntry(String text) {
        if (text == null) {
            return null;
        }
        final String[] fields = text.split(FIELD_SEPARATOR);
        // A line needs at least a name and a primary locale; String.split drops trailing empty
        // strings, so "name" followed by a tab gives one field and is rejected.
        if (fields.length < 2) {
            return null;
        }
        final ArrayList<LocaleItem> supporting = new ArrayList<>();
        for (int i = 2; i < fields.length; i++) {
            supporting.add(new LocaleItem(fields[i]));
        }
        // The stored name is passed as it is, so the display name survives a save and a read
        // unchanged.
        return new SubtypeEntry(new LocaleItem(fields[1]), supporting, fields[0]);
    }

    /**
     * True while no subtype of this input method is enabled by hand, so the system enables the
     * ones of its own language.
     */
    public static boolean isUsingSystemLanguage(Context context) {
        // Must run before getInstance below, which supplies this input method's info.
        InputMethodHelper.init(context);
        final InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // false leaves out subtypes that the system enables implicitly, so only subtypes the user
        // chose count; none, or a null list, means the system-language default is in use.
        final List<InputMethodSubtype> enabled = imm.getEnabledInputMethodSubtypeList(
                InputMethodHelper.getInstance().getInputMethodInfo(), false);
        return enabled == null || enabled.isEmpty();
    }

    /**
     * Registers one additional subtype per entry, replacing those registered before. Each takes
     * the layout set of the declared subtype of its primary locale.
     */
    public static void updateEntries(InputMethodHelper helper, Resources res,
            List<SubtypeEntry> entries) {
        final InputMethodInfo info = helper.getInputMethodInfo();
        final InputMethodSubtype[] subtypes = new InputMethodSubtype[entries.size()];
        for (int i = 0; i < subtypes.length; i++) {
            final SubtypeEntry entry = entries.get(i);
            final String locale = entry.getPrimaryLocale().getLocaleString();
            final ArrayList<String> extras = new ArrayList<>();
            extras.add(LocaleUtils.IS_ADDITIONAL_SUBTYPE);
            // Copies the layout set of the first declared subtype whose locale matches exactly and
            // that has one; with no match, the new subtype gets no layout set extra.
            for (int j = 0; j < info.getSubtypeCount(); j++) {
                final InputMethodSubtype declared = info.getSubtypeAt(j);
                final String layout = declared.getExtraValueOf(InputMethodUtils.KEYBOARD_LAYOUT_SET);
                if (locale.equals(declared.getLocale()) && layout != null) {
                    extras.add(InputMethodUtils.KEYBOARD_LAYOUT_SET + "=" + layout);
                    break;
                }
            }
            final ArrayList<String> supporting = new ArrayList<>();
            for (LocaleItem item : entry.getSupportingLocales()) {
                supporting.add(item.getLocaleString());
            }
            // Supporting fr and de give the EXTRA_LOCALES key with "=fr|de"; an entry without
            // supporting locales gives the key followed by "=" and nothing. All extras are then
            // joined with commas.
            extras.add(InputMethodUtils.EXTRA_LOCALES + "=" + TextUtils.join("|", supporting));
            // The id is the hash of the serialized entry, so the same entry keeps its id across
            // calls, while a change to its name or its locales gives a new id.
            subtypes[i] = new InputMethodSubtype.InputMethodSubtypeBuilder()
                    .setSubtypeNameResId(R.string.multi_language_subtype_name)
                    .setSubtypeLocale(locale)
                    .setSubtypeMode("keyboard")
                    .setSubtypeExtraValue(TextUtils.join(",", extras))
                    .setSubtypeId(serializeEntry(entry).hashCode())
                    .build();
        }
        final InputMethodManager imm = (InputMethodManager) ImeApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // An empty list passes an empty array, which leaves no additional subtypes.
        imm.setAdditionalInputMethodSubtypes(info.getId(), subtypes);
    }

    public static Intent getLocaleSettingsIntent() {
        return new Intent(Settings.ACTION_LOCALE_SETTINGS);
    }
}

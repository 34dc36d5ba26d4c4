/*
 * A personal word with a shortcut, stored as the parent's JSON plus a "shortcut" field and read
 * back the same way.
 */
package com.garrobex.basl;

import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shortcut that is replaced by its word (a phrase, which may hold macro tags) as it is typed.
 */
public class WordSubstitution extends PersonalWord {

    protected static final long serialVersionUID = 1L;

    private final String mShortcut;

    public WordSubstitution(String word, String shortcut, String locale, boolean enableAllCaps) {
        super(word, locale, enableAllCaps);
        mShortcut = shortcut;
    }

    public String getShortcut() {
        return mShortcut;
    }

    @Override
    String toJson() throws JSONException {
        // Reparses the parent's JSON text and adds the field, so the parent's keys and the
        // shortcut end up in one object.
        JSONObject json = new JSONObject(super.toJson());
        json.put("shortcut", mShortcut);
        return json.toString();
    }

    static WordSubstitution fromJson(String json) throws JSONException {
        // A null line fails here with a NullPointerException.
        Preconditions.checkNotNull(json);
        // The text is parsed twice: once by PersonalWord for the word, locale and caps, then here
        // for the shortcut. getString throws JSONException when "shortcut" is missing, so a
        // personal-word line cannot load as a substitution.
        DictionaryWord word = PersonalWord.fromJson(json);
        return new WordSubstitution(word.getWord(), new JSONObject(json).getString("shortcut"),
                word.getLocale(), word.isAutoCapsEnabled());
    }

    @Override
    public String toString() {
        return "WordSubstitution{" +
                "mShortcut='" + mShortcut + '\'' +
                ", mWord='" + mWord + '\'' +
                ", mLocale='" + mLocale + '\'' +
                ", mAutoCapsEnabled=" + mAutoCapsEnabled +
                '}';
    }
}

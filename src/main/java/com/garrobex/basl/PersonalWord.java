/*
 * A dictionary word with its locale and auto-caps flag, stored as a versioned JSON object. toJson
 * writes the word, locale, auto-caps flag and version 1. fromJson reads the same keys back into a
 * new PersonalWord and throws JSONException for any other version.
 */
package com.garrobex.basl;

import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing personalized words that should be persisted.
 */
public class PersonalWord extends DictionaryWord {

    protected static final long serialVersionUID = 1L;

    public PersonalWord(String word, String locale, boolean enableAllCaps) {
        super(word, locale, enableAllCaps);
    }

    @Override
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("word", mWord);
        json.put("locale", mLocale);
        json.put("autoCapsEnabled", mAutoCapsEnabled);
        // fromJson accepts only this version, so changing the stored fields needs a new version
        // number and a matching branch there.
        json.put("version", 1L);
        return json.toString();
    }

    static DictionaryWord fromJson(String json) throws JSONException {
        DictionaryWord result;
        Preconditions.checkNotNull(json);
        Preconditions.checkNotNull(!json.isEmpty(), "json must not be empty");
        JSONObject jsonObject = new JSONObject(json);

        // Parse json. Check for expected version, and fail if not.
        int version = jsonObject.getInt("version");
        // The int from getInt is widened to long for this comparison; a stored 1 matches and a
        // stored 2 throws below.
        if (version == 1L) {
            String locale = jsonObject.getString("locale");
            String word = jsonObject.getString("word");
            boolean autoCapsEnabled = jsonObject.getBoolean("autoCapsEnabled");
            result = new PersonalWord(word, locale, autoCapsEnabled);
        } else {
            throw new JSONException("Unexpected version: " + version + ", json: " + json);
        }

        return result;
    }

    @Override
    public String toString() {
        return "PersonalWord{" +
                "mWord='" + mWord + '\'' +
                ", mLocale='" + mLocale + '\'' +
                ", mAutoCapsEnabled=" + mAutoCapsEnabled +
                '}';
    }
}

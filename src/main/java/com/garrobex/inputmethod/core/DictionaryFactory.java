package com.garrobex.inputmethod.core;

import android.content.Context;
import android.util.Log;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A factory for dictionaries.
 */
public final class DictionaryFactory {
    private static final String TAG = "h";

    private DictionaryFactory() {
        // Intentional empty constructor for utility class.
    }

    /**
     * Create the most appropriate main dictionary available locally.
     *
     * @param context The application context.
     * @param mLocale The locale. If this is null, an empty dictionary is returned.
     * @param isSpell true to create the dictionary for spell checking.
     * @return The main dictionary (never null).
     */


    public static Dictionary createDictionary(Context context,
                                              Locale mLocale,
                                              boolean isSpell) {
        NuanceDictionary mdict = null;

        // A null locale skips construction and yields the empty fallback.
        if (mLocale != null) {
            try {
                if (!isSpell) {
                    mdict = new NuanceDictionary(NuanceSdkHolder.getSdk(), context, mLocale);
                } else {
                    mdict = new NuanceDictionary(NuanceSdkHolder.getSecondarySdk(), context, mLocale);
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from construction is not propagated; it is logged and
                // also leads to the empty fallback.
                Log.e(TAG, "Swiftkey license expired.");
            }
        } else {
            Log.e(TAG, "No locale defined for dictionary");
        }

        if (mdict == null) {
            // The fallback contains no word and always suggests an empty list, so callers never
            // receive null.
            return new Dictionary("main") {

                @Override
                public boolean containsWord(String word) {
                    return false;
                }

                @Override
                public ArrayList<Candidates.SuggestionEntry> getSuggestions(ComposingText composingText, PrevWordsInfo prevWordsInfo, KeyboardSettings mparam, int max) {
                    return new ArrayList<Candidates.SuggestionEntry>();
                }
            };
        }

        return mdict;
    }
    /**
     * Uses the non-spellcheck SDK.
     */
    public static Dictionary createDictionary(Context context, Locale locale) {
        return createDictionary(context, locale, false);
    }
}

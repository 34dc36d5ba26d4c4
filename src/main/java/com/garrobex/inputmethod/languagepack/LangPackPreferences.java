/*
 * Supplies the one private SharedPreferences file that holds the language pack download settings
 * and denial count.
 */
package com.garrobex.inputmethod.languagepack;

import android.content.Context;
import android.content.SharedPreferences;

public final class LangPackPreferences {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BlackBerryLatinImeLangPackPrefs", Context.MODE_PRIVATE);
    }
}

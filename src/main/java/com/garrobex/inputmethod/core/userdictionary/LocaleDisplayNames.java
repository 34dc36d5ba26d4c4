package com.garrobex.inputmethod.core.userdictionary;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.keyboard.R;

import java.util.Locale;

/**
 * Utility class to help convert locale strings into the display representation
 * of them. Which change based on the phone's locale. {@link Locale#getDisplayName()}
 */
public final class LocaleDisplayNames {

    /**
     * A null or empty locale string means all languages and shows that label. Otherwise the parsed
     * locale is named in the UI language.
     */
    public static String getLocaleDisplayName(Context context, final String localeStr) {
        if (TextUtils.isEmpty(localeStr)) {
            return context.getResources().getString(R.string.user_dict_settings_all_languages);
        }

        final Locale locale = LocaleUtils2.parseLocale(localeStr);
        return locale.getDisplayName(context.getResources().getConfiguration().locale);
    }
}

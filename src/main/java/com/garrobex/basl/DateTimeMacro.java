package com.garrobex.basl;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles the retrieval of the dynamic elements for either the time or date and composes them in a
 * sensible order taking into account the current locale.
 */
abstract class DateTimeMacro implements DynamicMacro {

    /**
     * Used to retrieve the pattern that will be used to generate the dynamic text.
     * @param context
     *  Used when interacting with resources to retrieve the needed pattern
     * @return The pattern used when returning dynamic Strings
     */
    abstract String getSkeleton(Context context);

    /**
     * @return True if {@link #getSkeleton(Context)} returns a pattern that is used as is, false if
     * it returns a skeleton which needs to be converted to a pattern specific to the locale.
     */
    abstract boolean isISO();

    @Override
    public String getDynamicText(Context context, Locale locale) {
        String format;
        // ISO patterns skip locale conversion, so their field order stays the same in every
        // locale.
        if (isISO()) {
            format = getSkeleton(context);
        } else {
            // For an English US locale, "EEEEddMMMMyyyy" becomes roughly "EEEE, MMMM dd, yyyy".
            format = DateFormat.getBestDateTimePattern(locale,
                    getSkeleton(context));
        }

        // Formats the current date time with the chosen pattern for the given locale.
        SimpleDateFormat sdf = (SimpleDateFormat) java.text.DateFormat.getDateInstance(
                java.text.DateFormat.LONG,
                locale);
        // The chosen pattern replaces the LONG one, while the locale still supplies month and day
        // names.
        sdf.applyPattern(format);
        // The current time is read on each call, so repeated calls can return different text.
        return sdf.format(new Date());
    }
}

package com.garrobex.inputmethod.compat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.SuggestionSpan;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.SuggestionSpanPickedNotificationReceiver;
import com.garrobex.inputmethod.core.settings.checks.SettingsChecker;

import java.lang.reflect.Field;
import java.util.ArrayList;

public final class SuggestionSpanCompat {

    // Cached reflection.
    private static final Field autoCorrectionFlagField =
            ReflectionUtils.getField(SuggestionSpan.class, "FLAG_AUTO_CORRECTION");

    /**
     * This is null when the field cannot be found; createAutoCorrectionSpan then returns the text
     * unchanged.
     */
    private static final Integer autoCorrectionFlag =
            (Integer) ReflectionUtils.getFieldValue(null, null, autoCorrectionFlagField);

    /**
     * Creates a CharSequence that flags text that have an automatic correction selected.
     *
     * @param context the application context used to build the SuggestionSpan.
     * @param text    the auto-corrected text.
     * @return an auto-correction spannable CharSequence.
     */
    public static CharSequence createAutoCorrectionSpan(Context context, String text) {
        // Empty text has no range to span, so it is returned as is.
        if (TextUtils.isEmpty(text) || (autoCorrectionFlag == null)) {
            return text;
        }
        Spannable spannable = new SpannableString(text);
        // The span covers the whole text. SPAN_COMPOSING marks it as part of the composing region.
        spannable.setSpan(
                new SuggestionSpan(
                        context,
                        null, /* null object becomes empty string, which is expected */
                        new String[]{},
                        autoCorrectionFlag,
                        SuggestionSpanPickedNotificationReceiver.class),
                0,
                text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_COMPOSING);
        return spannable;
    }

    /**
     * Creates a CharSequence that flags suggestion spans.
     *
     * @param context                       the application context used to build the SuggestionSpan.
     * @param text                          the text from which the SuggestionSpan is built.
     * @param candidates                    the candidates offered as suggestions for the text.
     * @param isApplicableForAutoCorrection whether entries carrying flag 8 may be included.
     *
     * @return a suggestion span for the specified text.
     */
    public static CharSequence createSuggestionSpan(
            Context context,
            String text,
            Candidates candidates,
            boolean isApplicableForAutoCorrection) {
        // Candidates must be non-null. Predictions, punctuation and empty lists yield the plain
        // text with no span.
        if (TextUtils.isEmpty(text) ||
                (candidates.isEmpty()) ||
                (candidates.isPrediction()) ||
                (candidates.isPunctuation())) {
            return text;
        }
        ArrayList<String> suggestions = new ArrayList<>();
        // This collects at most 5 suggestions, in candidate order. For example, with candidates
        // [text, a, b, c, d, e, f], the first is skipped as equal to the text and a to e are kept.
        for (int i = 0;
                i < candidates.size() && suggestions.size() < 5;
                ++i) {
            // Entries with flag 8 are only added when allowed by the caller.
            Candidates.SuggestionEntry entry = candidates.getEntry(i);
            // The checks run in order: flag 8, then suppressed, then restricted, then equal to the
            // text. Any one of them drops the entry.
            if (entry.hasFlag(8) && !isApplicableForAutoCorrection) {
                continue;
            }
            if (entry.isSuppressed()) {
                continue;
            }
            // Restricted entries are only added when the setting allows it.
            if (entry.isRestricted() && !SettingsChecker.isEnabled(context)) {
                continue;
            }
            String candidate = candidates.getWord(i);
            // Only add suggestions that are different from the text string.
            if (TextUtils.equals(text, candidate)) {
                continue;
            }
            suggestions.add(candidate.toString());
        }
        // A span is still attached when every candidate was filtered out; its suggestion array is
        // then empty.
        SuggestionSpan suggestionSpan = new SuggestionSpan(
                context,
                null, /* null object becomes empty string, which is expected */
                suggestions.toArray(new String[suggestions.size()]),
                0, /* flags - nothing additional needs to be set here */
                SuggestionSpanPickedNotificationReceiver.class);
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(
                suggestionSpan,
                0,
                text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}

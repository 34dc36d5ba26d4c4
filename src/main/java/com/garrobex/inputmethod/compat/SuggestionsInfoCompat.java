/*
 * Resolves SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS by reflection once, when the
 * class loads, and exposes it as a plain int, using 0 when the lookup yields null.
 */
package com.garrobex.inputmethod.compat;

import android.view.textservice.SuggestionsInfo;

import java.lang.reflect.Field;

public final class SuggestionsInfoCompat {

    // Cached reflection.
    private static final Field recommendedSuggestionsFlagField =
            ReflectionUtils.getField(SuggestionsInfo.class, "RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS");
    private static final Integer recommendedSuggestionsFlag =
            (Integer) ReflectionUtils.getFieldValue(null, null, recommendedSuggestionsFlagField);
    /**
     * Unboxing happens here, once. A value of 0 sets no bits, so OR-ing it into result attributes
     * changes nothing.
     */
    private static final int recommendedSuggestionsFlagValue =
            (recommendedSuggestionsFlag != null) ? recommendedSuggestionsFlag : 0;

    // Returns 0 if not available.
    public static int getRecommendedSuggestionsFlag() {
        // Return the initialized cached value.
        return recommendedSuggestionsFlagValue;
    }
}

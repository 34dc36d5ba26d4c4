/*
 * Checks that constants read by reflection match the platform's own values, and that reflective
 * calls which fail return the default the caller passes in.
 */
package com.garrobex.inputmethod.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;
import android.view.textservice.SuggestionsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionCompatTest {

    @Test
    @SuppressWarnings("deprecation")
    public void readsPlatformConstantsThroughReflection() {
        // The flag read by reflection must equal the constant compiled from the platform class.
        assertEquals(SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS,
                SuggestionsInfoCompat.getRecommendedSuggestionsFlag());
        assertEquals(Settings.Secure.ACCESSIBILITY_SPEAK_PASSWORD, AccessibilityCompat.speakPasswordKey);
    }

    @Test
    public void failedCallsGiveTheDefault() {
        // No service to call on: the call fails and the caller's default comes back.
        assertFalse(HardwareAccelerationCompat.isHardwareAccelerationEnabled(null));
        // getMethod looks up a method that String lacks; invoke then returns the given default
        // "none".
        assertEquals("none", ReflectionUtils.invoke(null, "none", ReflectionUtils.getMethod(String.class, "nope")));
        // A null object makes the field read fail, so the default 7 comes back.
        assertEquals(7, ReflectionUtils.getFieldValue(null, 7, ReflectionUtils.getField(String.class, "value")));
    }
}

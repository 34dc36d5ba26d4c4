/*
 * Checks that a suggestion picked in an editor, announced by the platform's suggestion-picked
 * broadcast with the word before and after, is added to what the language engine knows. The test
 * asks the engine whether a made-up word is spelled correctly, sends the broadcast, lets the main
 * looper deliver it, and asks again.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.style.SuggestionSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionSpanPickedNotificationReceiverTest {
    @After
    public void disposeEngine() {
        // Disposing the engine after each test keeps a word learned here from reaching the next
        // test.
        NuanceSdkHolder.disposeSdk();
    }

    @Test
    public void aSuggestionPickedInTheEditorIsLearned() {
        assertFalse(NuanceSdkHolder.getSdk().isSpellingCorrect("zorblax"));

        Intent picked = new Intent(SuggestionSpan.ACTION_SUGGESTION_PICKED)
                .putExtra(SuggestionSpan.SUGGESTION_SPAN_PICKED_BEFORE, "zorblx")
                .putExtra(SuggestionSpan.SUGGESTION_SPAN_PICKED_AFTER, "zorblax");
        RuntimeEnvironment.getApplication().sendBroadcast(picked);
        // The broadcast reaches its receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NuanceSdkHolder.getSdk().isSpellingCorrect("zorblax"));
    }
}

/*
 * Reacts to the system broadcast sent when a suggestion attached to committed text is picked, and
 * adds the picked word to the engine's dictionary through NuanceSdkHolder.
 */
package com.garrobex.inputmethod.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.style.SuggestionSpan;

/**
 * Hears when the user picks, in the editor, one of the suggestions that the keyboard attached to
 * a committed word (SuggestionSpanCompat names this class as the span's notification target), and
 * teaches the engine the picked word. Editors stop sending this from API 29 on.
 */
public final class SuggestionSpanPickedNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only the suggestion-picked action is handled; any other action returns without touching
        // the engine.
        if (!SuggestionSpan.ACTION_SUGGESTION_PICKED.equals(intent.getAction())) {
            return;
        }
        final String before = intent.getStringExtra(SuggestionSpan.SUGGESTION_SPAN_PICKED_BEFORE);
        final String after = intent.getStringExtra(SuggestionSpan.SUGGESTION_SPAN_PICKED_AFTER);
        // A missing or empty replacement, or a pick that leaves the word unchanged, teaches the
        // engine nothing.
        if (!TextUtils.isEmpty(after) && !after.equals(before)) {
            NuanceSdkHolder.getSdk().addWord(after);
        }
    }
}

/*
 * Shows one word in a non-focusable, non-touchable popup just above an anchor view, and dismisses
 * it 600 ms after the latest show. Every show reuses the same popup and text view, so a new word
 * replaces the one on screen and restarts the timer.
 */
package com.garrobex.inputmethod.core.suggestions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Briefly shows a flicked candidate above the cell it was picked from.
 */
public class FlickSuggestionPopup {

    /**
     * Time in milliseconds from the latest show to dismissal.
     */
    private static final long SHOW_MILLIS = 600;

    private final PopupWindow popup;
    private final TextView textView;

    public FlickSuggestionPopup(Context context, AttributeSet attrs) {
        textView = new TextView(context, attrs);
        textView.setGravity(Gravity.CENTER);
        // Not focusable and, in the next step, not touchable, so touches pass through the popup to
        // the strip beneath it.
        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setTouchable(false);
    }

    /**
     * Shows the word in the given colour over the anchor; nothing is shown without an anchor in a
     * window.
     */
    public void show(String word, int color, View anchor, ViewParent parent) {
        // A popup cannot be attached without the anchor's window token, so a view that is detached
        // or not yet attached is skipped.
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        textView.setText(word);
        textView.setTextColor(color);
        // The view is measured without constraints so the offsets below can use its natural size.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centres the popup horizontally over the anchor: a 200 px wide anchor and 80 px of text
        // give an x of 60.
        int x = (anchor.getWidth() - textView.getMeasuredWidth()) / 2;
        // showAsDropDown places the popup below the anchor, so y moves it up by the anchor's
        // height plus its own height. A 100 px anchor and 40 px of text give -140, which puts the
        // popup's bottom at the anchor's top.
        int y = -(anchor.getHeight() + textView.getMeasuredHeight());
        if (popup.isShowing()) {
            // A popup already on screen is moved in place; -1 keeps its current width and height.
            popup.update(anchor, x, y, -1, -1);
        } else {
            popup.showAsDropDown(anchor, x, y);
        }
        // The earlier dismissal is removed and a new one is posted, so rapid flicks keep the popup
        // up until 600 ms after the last one.
        textView.removeCallbacks(dismissRunnable);
        textView.postDelayed(dismissRunnable, SHOW_MILLIS);
    }

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            popup.dismiss();
        }
    };
}

/*
 * Inflates the quick-phrases layout and supplies two phrases. A listener records each phrase it
 * receives. The view is attached, measured and laid out at 540 by 600 so the RecyclerView inside
 * it creates its item views. The test then taps the second item and expects exactly that phrase's
 * text, trailing space included.
 */
package com.garrobex.inputmethod.keyboard.slideboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.garrobex.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickPhrasesViewTest {

    @Test
    public void tappingAPhraseHandsItsTextToTheListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        QuickPhrasesView view = (QuickPhrasesView) LayoutInflater.from(activity).inflate(R.layout.slideboard_quickphrases, null);
        final List<CharSequence> picked = new ArrayList<>();
        view.setQuickPhrasesListener(new QuickPhrasesView.QuickPhrasesListener() {
            @Override
            public void onPhraseSelected(CharSequence phrase, Context context) {
                picked.add(phrase);
            }
        });
        view.setQuickPhrases(Arrays.asList(new PhraseAdapter.Phrase("On my way! "), new PhraseAdapter.Phrase("Thanks! ")));
        // A RecyclerView has no item children until a layout pass. The view is therefore attached,
        // measured with EXACTLY specs and laid out before its children are counted.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 540, 600);

        // The list is expected to be the view's first child, with one child view for each phrase.
        RecyclerView list = (RecyclerView) view.getChildAt(0);
        assertEquals(2, list.getChildCount());
        // Child 1 is the second phrase supplied, so only "Thanks! " reaches the listener.
        list.getChildAt(1).performClick();
        assertEquals("[Thanks! ]", picked.toString());
    }
}

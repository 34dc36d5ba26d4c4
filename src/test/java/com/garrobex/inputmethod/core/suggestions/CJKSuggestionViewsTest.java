/*
 * Checks the two CJK candidate views. CJKSuggestionStripView lists candidates in a RecyclerView
 * and reports picks, its more button and its back button to two listeners. CJKSuggestionGridView
 * lays candidates out in a GridLayoutManager whose span per cell grows with word length, and hides
 * itself once a cell is picked. Each view is put in a plain Activity and measured and laid out by
 * hand, so its RecyclerView creates child views before the test reads them. Events are recorded as
 * strings in heard, which checks both which callbacks fire and in what order.
 */
package com.garrobex.inputmethod.core.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.keyboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CJKSuggestionViewsTest {

    private Activity activity;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Builds Candidates in the given order. The second argument goes 100, 99, 98 and so on, and
     * the fifth is the word's index; the other fields are left zero, null or false.
     */
    private static Candidates candidates(String... words) {
        ArrayList<Candidates.SuggestionEntry> entries = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            entries.add(new Candidates.SuggestionEntry(words[i], 100 - i, 0, null, i, 0, null));
        }
        return new Candidates(entries, null, false, false, false, 0);
    }

    /**
     * Measures with EXACTLY specs and lays out at the origin; without this layout pass the
     * RecyclerView would have no children to count or click.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void stripShowsCandidatesAndPassesOnPicksAndButtons() {
        CJKSuggestionStripView strip = new CJKSuggestionStripView(activity, null);
        strip.setListeners(new CJKSuggestionStripView.StripActionListener() {
            @Override
            public void onSuggestionPicked(Candidates.SuggestionEntry entry) {
                heard.add("picked " + entry.word);
            }

            @Override
            public void onMoreClicked() {
                heard.add("more");
            }
        }, new CJKSuggestionStripView.StripListener() {
            @Override
            public void onCjkStripHidden() {
                heard.add("hide");
            }

            @Override
            public void onAnimationStarted() {
            }

            @Override
            public void onAnimationEnded() {
            }
        });
        activity.setContentView(strip);
        strip.setSuggestions(candidates("你好", "你", "好"));
        layOut(strip, 1000, 100);

        RecyclerView list = (RecyclerView) strip.findViewById(R.id.rvCJkStrip);
        assertEquals(3, list.getChildCount());
        // Child 1 is the second candidate, so the recorded pick is 你.
        list.getChildAt(1).performClick();
        // performMoreClick must report the click as handled, and the more button is then expected
        // to be rotated 180 degrees. The back button's click is expected to reach the listener as
        // hide.
        assertTrue(strip.performMoreClick());
        assertEquals(180f, strip.findViewById(R.id.cjk_suggestions_button).getRotation(), 0f);
        strip.findViewById(R.id.cjk_suggestions_back_button).performClick();
        assertEquals("[picked 你, more, hide]", heard.toString());
    }

    @Test
    public void gridSpansLongCandidatesOverMoreColumnsAndHidesOnPick() {
        CJKSuggestionGridView grid = new CJKSuggestionGridView(activity, null);
        grid.setListener(new CJKSuggestionGridView.GridSuggestionListener() {
            @Override
            public void onSuggestionPicked(Candidates.SuggestionEntry entry) {
                heard.add("picked " + entry.word);
            }
        });
        activity.setContentView(grid);
        grid.setSuggestions(candidates("a", "abcde", "abcdefghi", "abcdefghijklm"));
        grid.setShown(true);
        layOut(grid, 1000, 400);

        RecyclerView cells = (RecyclerView) grid.findViewById(R.id.rvCJKGrid);
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) cells.getLayoutManager()).getSpanSizeLookup();
        // Spans grow with length: words of 1, 5, 9 and 13 characters take 1, 2, 3 and 4 columns,
        // one more column for every four more characters in these cases.
        assertEquals(1, spans.getSpanSize(0));
        assertEquals(2, spans.getSpanSize(1));
        assertEquals(3, spans.getSpanSize(2));
        assertEquals(4, spans.getSpanSize(3));

        // One click must both report abcde and hide the grid, which isViewVisible then shows as
        // false.
        cells.getChildAt(1).performClick();
        assertEquals("[picked abcde]", heard.toString());
        assertFalse(grid.isViewVisible());
    }
}

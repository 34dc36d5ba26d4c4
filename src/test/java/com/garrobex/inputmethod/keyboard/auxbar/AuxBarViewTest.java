/*
 * Exercises AuxBarView's paging of candidate lists and of keyboards loaded from XML while it is
 * the content of a real activity. showItems returns the first candidate and splits long lists into
 * pages closed by a page key; hoverNext moves a highlight, returns its text and turns the page on
 * reaching that key; switchToNextKeyboard wraps from the last page to the first. reset hides the
 * bar and clears what hoverNext can return.
 */
package com.garrobex.inputmethod.keyboard.auxbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.inputmethodservice.Keyboard;

import com.garrobex.keyboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuxBarViewTest {

    private AuxBarView bar;

    @Before
    public void setUp() {
        // The bar is attached as an activity's content view, so it is inside a window.
        Activity activity = Robolectric.setupActivity(Activity.class);
        bar = new AuxBarView(activity, null);
        activity.setContentView(bar);
    }

    /**
     * Makes "w0" to "w(count-1)", so each candidate's text gives its index.
     */
    private static List<CharSequence> words(int count) {
        List<CharSequence> words = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            words.add("w" + i);
        }
        return words;
    }

    @Test
    public void accentsShowOnPagesAndTheHighlightWalksThroughThem() {
        assertFalse(bar.isBarShowing());
        // Eleven candidates take two pages: six items and the page key, then five items and the page key.
        assertEquals("w0", bar.showItems(words(11)));
        assertTrue(bar.isBarShowing());
        // Seven keys on the first page: six candidates plus the page key.
        assertEquals(7, bar.getKeyboard().getKeys().size());
        // The first page's content description includes w5, its last candidate.
        assertTrue(bar.getContentDescription().toString().contains("w5"));

        // Five hovers walk the highlight from w0 through w5.
        for (int i = 1; i <= 5; i++) {
            assertEquals("w" + i, bar.hoverNext(true));
        }
        // Hovering onto the page key turns to the next page.
        assertEquals("w6", bar.hoverNext(true));
        // The second page holds the five remaining candidates plus the page key.
        assertEquals(6, bar.getKeyboard().getKeys().size());
        assertEquals("w6", bar.getHoveredText());
        // The last page wraps round to the first.
        assertEquals("w0", bar.switchToNextKeyboard());

        bar.reset();
        assertFalse(bar.isBarShowing());
        // After reset there is nothing to hover, so the result is null.
        assertNull(bar.hoverNext(true));
    }

    @Test
    public void tenCandidatesFitOnOnePageWithoutPageKey() {
        bar.showItems(words(10));
        // Ten keys and no page key: ten candidates fit on one page.
        assertEquals(10, bar.getKeyboard().getKeys().size());
        // With a single page, switching to the next keyboard wraps to the same page's first
        // candidate.
        assertEquals("w0", bar.switchToNextKeyboard());
    }

    @Test
    public void diacriticsKeyboardOffersEachMark() {
        // Loads the keyboard from its XML resource instead of from a candidate list.
        bar.showKeyboards(new int[]{R.xml.diacritics_arabic});
        List<Keyboard.Key> keys = bar.getKeyboard().getKeys();
        assertEquals(8, keys.size());
        assertEquals("\u064E", keys.get(0).text.toString());
        // The first hover from a fresh keyboard returns the first key's text.
        assertEquals("\u064E", bar.hoverNext(true));
    }
}

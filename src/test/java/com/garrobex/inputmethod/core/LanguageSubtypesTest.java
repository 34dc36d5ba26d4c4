/*
 * Runs the keyboard through ImeHost in Korean, pinyin Chinese, Japanese and Arabic, choosing each
 * subtype by its locale string and tapping its keys. The CJK tests read and click cells of the
 * strip's and grid's lists by view id, the Arabic test touches a key of the diacritics bar, and
 * each checks the text that reached the field.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.inputmethod.keyboard.auxbar.AuxBarView;
import com.garrobex.keyboard.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The languages the code handles apart, each chosen as the system does, then typed on its keys. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSubtypesTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own service and field, destroyed
     * by stop.
     */
    private ImeHost host = new ImeHost();

    @After
    public void stop() {
        host.close();
    }

    /** The words a list of candidate cells (the CJK strip's or grid's) shows. */
    private static List<String> words(final View view, final int listId) {
        // Every child of the list is read as a TextView, in the list's order.
        final ViewGroup list = (ViewGroup) view.findViewById(listId);
        final List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            words.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return words;
    }

    private void pick(final View view, final int listId, final String word) {
        final ViewGroup list = (ViewGroup) view.findViewById(listId);
        // idle runs the click's work, so the commit is in the field before the next read.
        list.getChildAt(words(view, listId).indexOf(word)).performClick();
        host.idle();
    }

    @Test
    public void koreanJamoComposeSyllablesInTheField() {
        host.selectSubtype("ko_KR");
        // Each jamo key is tapped once; the six jamo end up as two syllables in the field.
        host.tapKeys("ㅎㅏㄴㄱㅡㄹ");
        assertEquals("한글", host.text());
    }

    @Test
    public void pinyinShowsCharactersInTheCjkStripAndMoreShowsThemInTheGridWhereAPickCommits() {
        host.selectSubtype("zh_CN_pinyin");
        host.tapKeys("hao");
        final View strip = host.ime.getCjkSuggestionStripView();
        assertTrue(strip.isShown());
        assertTrue(words(strip, R.id.rvCJkStrip).contains("好"));

        // idle lets the grid show before isShown is checked.
        host.ime.getCjkSuggestionStripView().performMoreClick();
        host.idle();
        final View grid = host.ime.getCjkSuggestionGridView();
        assertTrue(grid.isShown());
        pick(grid, R.id.rvCJKGrid, "好");
        assertEquals("好", host.text());

        // The strip's first cell is the pinyin as typed.
        host.tapKeys("ma");
        assertEquals("ma", words(strip, R.id.rvCJkStrip).get(0));
        // The strip view fetched before the grid pick now holds the new cells; picking the raw
        // pinyin commits it as is after the earlier pick.
        pick(strip, R.id.rvCJkStrip, "ma");
        assertEquals("好ma", host.text());
    }

    @Test
    public void japaneseRomajiShowsItsKanaInTheCjkStripAndAPickCommitsThem() {
        host.selectSubtype("ja_JP");
        host.tapKeys("nihon");
        final View strip = host.ime.getCjkSuggestionStripView();
        // The strip lists a katakana form as well, but the hiragana cell is the one picked;
        // startsWith only checks that the field begins with it.
        assertTrue(words(strip, R.id.rvCJkStrip).contains("ニホン"));
        pick(strip, R.id.rvCJkStrip, "にほん");
        assertTrue(host.text(), host.text().startsWith("にほん"));
    }

    @Test
    public void arabicDiacriticsKeyOpensTheBarAndAPickedMarkIsTyped() {
        host.selectSubtype("ar");
        host.tapKeys("ب");
        // True only if the Arabic keyboard shows a key with code -16, and tapping that key must
        // open the bar.
        assertTrue(host.tapIfShown(-16));
        final AuxBarView bar = (AuxBarView) host.keyboardView().getRootView().findViewById(R.id.diacritics_bar_view);
        assertTrue(bar.isBarShowing());
        // The bar holds a platform Keyboard, whose keys expose x, y, width and height as fields;
        // its first key is touched at its centre on the bar view, not on the main keyboard view.
        final Keyboard.Key fatha = bar.getKeyboard().getKeys().get(0);
        host.touchAt(bar, fatha.x + fatha.width / 2f, fatha.y + fatha.height / 2f, 0);
        // The mark U+064E follows ب in the field, and the bar closes after one pick.
        assertEquals("ب\u064E", host.text());
        assertFalse(bar.isBarShowing());
    }
}

/*
 * Inflates the numeric subpanel layout, gives it seven symbols and a listener that records each
 * key's text, and checks the layout and the clicks. Keys fill rows of five, so seven symbols give
 * two rows. Clicking a key passes that key's own symbol to the listener.
 */
package com.garrobex.inputmethod.keyboard.slideboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garrobex.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumericSubpanelKeyboardViewTest {

    @Test
    public void keysStandFiveToARowAndTypeTheirText() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        NumericSubpanelKeyboardView board = (NumericSubpanelKeyboardView) LayoutInflater.from(activity)
                .inflate(R.layout.slideboard_numeric_subpanel, null);
        final List<String> typed = new ArrayList<>();
        board.setKeyListener(new NumericSubpanelKeyboardView.KeyListener() {
            @Override
            public void onKeyText(String text) {
                typed.add(text);
            }
        });
        board.setSymbols(Arrays.asList("7", "8", "9", "+", "-", "4", "5"));

        // Row 0 holds 7, 8, 9, + and -, and row 1 holds the two symbols left over, 4 and 5.
        assertEquals(2, board.getChildCount());
        ViewGroup second = (ViewGroup) board.getChildAt(1);
        assertEquals(2, second.getChildCount());
        // Child 1 of the second row is "5", and child 3 of the first row is "+", so the two clicks
        // record [5, +] in that order.
        second.getChildAt(1).performClick();
        ((ViewGroup) board.getChildAt(0)).getChildAt(3).performClick();
        assertEquals("[5, +]", typed.toString());
    }
}

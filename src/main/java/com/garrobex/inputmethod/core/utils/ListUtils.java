/*
 * Collects the string form of each checked row of a ListView from its checked-position map.
 */
package com.garrobex.inputmethod.core.utils;

import android.util.SparseBooleanArray;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads selections of list views.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /** The words of the checked rows, in list order. */
    public static List<String> getCheckedWords(final ListView listView) {
        final ArrayList<String> words = new ArrayList<>();
        final SparseBooleanArray checked = listView.getCheckedItemPositions();
        // A null map, as when the list has no choice mode, gives an empty list.
        for (int i = 0; checked != null && i < checked.size(); i++) {
            // The map also keeps unchecked positions with a false value, so the value must be
            // tested. Keys are ascending, which gives list order.
            if (checked.valueAt(i)) {
                // String.valueOf turns a null item into "null".
                words.add(String.valueOf(listView.getItemAtPosition(checked.keyAt(i))));
            }
        }
        return words;
    }
}

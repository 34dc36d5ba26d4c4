package com.garrobex.inputmethod.core.utils;

import java.util.ArrayList;

/**
 * Helpers for building array lists.
 * @hide
 */
public final class ArrayListUtils {

    /**
     * Returns a array list that contains a subset of an array.
     * @param original the original array.
     * @param start the first element to copy, inclusive.
     * @param end the last element to copy, exclusive.
     */
    public static <E> ArrayList<E> copyRangeToList(E[] original, int start, int end) {
        if (original == null) {
            throw new NullPointerException();
        }
        // start == end is allowed and yields an empty list. Elements are added by reference, not
        // cloned.
        if (start < 0 || start > end || end > original.length) {
            throw new IllegalArgumentException();
        }
        // The capacity is the exact count, so the list never regrows while filling.
        ArrayList<E> arrayList = new ArrayList<>(end - start);
        for (int i = start; i < end;i++) {
            arrayList.add(original[i]);
        }
        return arrayList;
    }

}

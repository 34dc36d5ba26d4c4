/*
 * Packs integer pairs into plain int arrays. A single pair is a two-element array, and an array of
 * n pairs is a flat array of 2n ints in which pair i sits at indices 2i and 2i+1. None of the
 * methods check bounds or null; Java's own array checks throw instead.
 */
package com.garrobex.inputmethod.core.utils;

/**
 * Utility functions for an array that represents integer pairs as consecutive integer elements.
 * @hide
 */
public final class IntPairUtils {

    public static int[] newIntPair() {
        return new int[2];
    }

    public static int getFirst(final int[] intPair) {
        return intPair[0];
    }

    public static int getSecond(final int[] intPair) {
        return intPair[1];
    }

    public static void setPair(final int[] intPair, final int first, final int second) {
        intPair[0] = first;
        intPair[1] = second;
    }

    public static void copyPair(final int[] destination, final int[] source) {
        destination[0] = source[0];
        destination[1] = source[1];
    }

    public static int[] newIntPairArray(final int size) {
        return new int[size * 2];
    }

    /**
     * Example: size 3 with first 7 and second 9 gives [7, 9, 7, 9, 7, 9].
     */
    public static int[] newIntPairArrayFilled(final int size, final int first, final int second) {
        final int[] intPairArray = new int[size * 2];
        for (int i = 0; i < size; i++) {
            setPairAt(intPairArray, i, first, second);
        }
        return intPairArray;
    }

    /**
     * Index counts pairs, not ints, so index 2 reads element 4.
     */
    public static int getFirstAt(final int[] intPairArray, final int index) {
        return intPairArray[index * 2 + 0];
    }

    public static int getSecondAt(final int[] intPairArray, final int index) {
        return intPairArray[index * 2 + 1];
    }

    public static void setPairAt(final int[] intPairArray, final int index, final int first,
            final int second) {
        intPairArray[index * 2 + 0] = first;
        intPairArray[index * 2 + 1] = second;
    }
}

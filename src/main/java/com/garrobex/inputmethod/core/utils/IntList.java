package com.garrobex.inputmethod.core.utils;

import java.util.Arrays;

/**
 * A simple resizable list of integers.
 *
 */
public final class IntList {
    /** The content itself. */
    private int[] data;
    /** The number of valid data this object holds. */
    private int size;

    public IntList(int initialLength) {
        reallocate(initialLength);
    }

    /**
     * Gets the i-th data of this list.
     *
     * @param i the index of the element to get.
     * @return the element data.
     */
    public int get(int i) {
        // Only the upper bound is checked here. A negative index fails on the array access
        // instead.
        if (i < size) {
            return data[i];
        }
        throw new ArrayIndexOutOfBoundsException("length=" + size + "; index=" + i);
    }

    /**
     * Set the i-th data of this list or adds the data if it overflows.
     *
     * @param i the index.
     * @param c the value.
     */
    public void set(int i, int c) {
        if (i < size) {
            data[i] = c;
        } else {
            // Writing at or past the end moves size to i first, so the list grows to i + 1. Any
            // slots between keep whatever the buffer already held.
            size = i;
            add(c);
        }
    }

    /**
     * Add an data and grow the buffer if necessary.
     *
     * @param c the data.
     */
    public void add(int c) {
        final int newSize = size + 1;
        ensureCapacity(newSize);
        data[size] = c;
        size = newSize;
    }

    /**
     * Compute the grow.
     *
     * @param neededSize the required minimum capacity.
     * @return the new size, or 0 if the capacity is enough for neededSize.
     */
    private int computeGrownCapacity(int neededSize) {
        int csz = data.length;
        if (csz < neededSize) {
            // Capacity at least doubles. For example, capacity 4 with 5 needed gives 8, and
            // capacity 4 with 10 needed gives 10. An empty buffer grows straight to the needed
            // size.
            int dbl = csz * 2;
            if (neededSize > dbl) return neededSize;
            return dbl;
        }
        return 0;
    }

    /**
     * Ensures that the capacity is at least neededCapacity, by enlarging if necessary.
     *
     * @param neededCapacity the required minimum reserved capacity.
     */
    private void ensureCapacity(int neededCapacity) {
        int growCapacity = computeGrownCapacity(neededCapacity);
        if (growCapacity > 0) {
            data = Arrays.copyOf(data, growCapacity);
        }
    }

    /**
     * @return the number of data. Note: not the number of data this objects is able to hold.
     */
    public int size() {
        return size;
    }

    /**
     * Growing exposes buffer slots that were never written. Shrinking keeps the buffer.
     */
    public void setSize(int newSize) {
        ensureCapacity(newSize);
        size = newSize;
    }

    /**
     * Fully reallocates a buffer. Useful when you know what the capacity will be in advance.
     *
     * @param newCapacity the new capacity
     */
    public void reallocate(int newCapacity) {
        data = new int[newCapacity];
        size = 0;
    }

    /**
     * @return the backing array. Do not modify the data.
     */
    public int[] getData() {
        return data;
    }

    /**
     * Makes this list share the content of another list.
     *
     * @param list the IntList to share the content of.
     */
    public void setContentsFrom(IntList list) {
        // The backing array is shared, not copied, so writes through either list show in both
        // until one of them regrows.
        data = list.data;
        size = list.size;
    }

    /**
     * Copies the content of the actual data of another list into this one.
     */
    public void copyFrom(IntList list) {
        // The existing buffer is reused when it is large enough. Otherwise a fresh array of the
        // grown size is allocated.
        final int cap = computeGrownCapacity(list.size);
        if (cap > 0) {
            data = new int[cap];
        }
        System.arraycopy(list.data, 0, data, 0, list.size);
        size = list.size;
    }

    /**
     * Appends a range of data from another list.
     */
    public void appendRange(IntList list, int fromIndex, int len) {
        if (len == 0) {
            return;
        }
        final int newSize = size + len;
        ensureCapacity(newSize);
        // The range is read from the other list's backing array and is bounded by its capacity,
        // not its size.
        System.arraycopy(list.data, fromIndex, data, size, len);
        size = newSize;
    }

    /**
     * Drop the first n data.
     */
    public void dropFirst(int n) {
        // n must be between 0 and size. Otherwise arraycopy receives a negative length.
        System.arraycopy(data, n, data, 0, size - n);
        size -= n;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i != 0) builder.append(",");
            builder.append(data[i]);
        }
        return "[" + builder + "]";
    }
}

/*
 * Stores touch input events as six parallel int lists (code point, x, y, pointer id, time and an
 * intentional value), where index i across all six lists describes one event. Every method that
 * changes the data applies the same operation to all six lists in turn, which keeps them the same
 * length; getSize reads only x and depends on that. reset returns each list to the capacity given
 * at construction, while slice builds a separate set from the leading events.
 */
package com.garrobex.inputmethod.core;

import com.garrobex.inputmethod.annotations.UsedForTesting;
import com.garrobex.inputmethod.core.utils.IntList;

/**
 * Class to store the input data coming in from input device
 */
public final class PointerSet {
    private static final String TAG = "m";

    /**
     * Kept so that reset can reallocate every list back to the construction size.
     */
    private final int capacity;

    private final IntList x;
    private final IntList y;
    private final IntList id;
    private final IntList time;
    private final IntList codePoints;
    private final IntList intentionals;

    public PointerSet(final int allocSize) {
        capacity = allocSize;
        codePoints = new IntList(allocSize);
        x = new IntList(allocSize);
        y = new IntList(allocSize);
        id = new IntList(allocSize);
        time = new IntList(allocSize);
        intentionals = new IntList(allocSize);
    }

    /**
     * Writes all six fields of the event at index together, so the lists stay paired entry by
     * entry.
     */
    public void setPointer(final int index, final int codePoint, final int xValue, final int yValue, final int idValue, final int timeValue, final int intentionalValue) {
        codePoints.set(index, codePoint);
        x.set(index, xValue);
        y.set(index, yValue);
        id.set(index, idValue);
        time.set(index, timeValue);
        intentionals.set(index, intentionalValue);
    }

    /**
     * Appends one event to the end of each list, so the size grows by one.
     */
    @UsedForTesting
    void addPointer(final int codePoint, final int xValue, final int yValue, final int idValue, final int timeValue, final int intentionalValue) {
        codePoints.add(codePoint);
        x.add(xValue);
        y.add(yValue);
        id.add(idValue);
        time.add(timeValue);
        intentionals.add(intentionalValue);
    }

    /**
     * Takes the other set's contents list by list through IntList.setContentsFrom, pairing each
     * field with the same field of the source.
     */
    public void setContentsFrom(final PointerSet pointerSet) {
        codePoints.setContentsFrom(pointerSet.codePoints);
        x.setContentsFrom(pointerSet.x);
        y.setContentsFrom(pointerSet.y);
        id.setContentsFrom(pointerSet.id);
        time.setContentsFrom(pointerSet.time);
        intentionals.setContentsFrom(pointerSet.intentionals);
    }

    public void copyFrom(final PointerSet pointerSet) {
        codePoints.copyFrom(pointerSet.codePoints);
        x.copyFrom(pointerSet.x);
        y.copyFrom(pointerSet.y);
        id.copyFrom(pointerSet.id);
        time.copyFrom(pointerSet.time);
        intentionals.copyFrom(pointerSet.intentionals);
    }

    /**
     * Sets new size after cutting any events starting from newSize
     */
    public void setSize(int newSize) {
        // Negative sizes clamp to 0, so setSize(-3) leaves all six lists empty. The argument is an
        // event count, and the same count is applied to every list.
        newSize = newSize <= 0 ? 0 : newSize;
        codePoints.setSize(newSize);
        this.x.setSize(newSize);
        this.y.setSize(newSize);
        id.setSize(newSize);
        time.setSize(newSize);
        this.intentionals.setSize(newSize);
    }

    /**
     * The source lists come in the order time, codePoints, x, y, id, intentionals, which differs
     * from the field order, so callers must match it. With startIndex 2 and length 3, source
     * entries 2, 3 and 4 are appended to each list; a length of 0 returns before any list is
     * touched.
     */
    public void appendRange(final IntList time, final IntList codePoints, final IntList x, final IntList y, final IntList id, final IntList intentionals, final int startIndex, final int length) {
        if (length == 0) {
            return;
        }

        this.codePoints.appendRange(codePoints, startIndex, length);
        this.x.appendRange(x, startIndex, length);
        this.y.appendRange(y, startIndex, length);
        this.id.appendRange(id, startIndex, length);
        this.time.appendRange(time, startIndex, length);
        this.intentionals.appendRange(intentionals, startIndex, length);
    }

    public void dropFirst(final int count) {
        // The same count is dropped from every list, keeping the lists aligned.
        codePoints.dropFirst(count);
        x.dropFirst(count);
        y.dropFirst(count);
        id.dropFirst(count);
        time.dropFirst(count);
        intentionals.dropFirst(count);
    }

    /**
     * The new set always starts with an allocation of 48, whatever this set's capacity, and
     * receives this set's first newSize events. For example, slice(5) on a 10-event set yields its
     * first 5 events, and slice(0) yields an empty set.
     */
    public PointerSet slice(final int newSize) {
        final PointerSet newPointerSet = new PointerSet(48);
        newPointerSet.appendRange(time, codePoints, x, y, id, intentionals, 0, newSize);
        return newPointerSet;
    }

    public void reset() {
        final int size = capacity;
        codePoints.reallocate(size);
        x.reallocate(size);
        y.reallocate(size);
        id.reallocate(size);
        time.reallocate(size);
        intentionals.reallocate(size);
    }

    /**
     * Reads only x, which is valid because every change is applied to all six lists alike.
     */
    public int getSize() {
        return x.size();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("size=");
        builder.append(getSize());
        builder.append(" id=");
        builder.append(id);
        builder.append(" time=");
        builder.append(time);
        builder.append(" code points=");
        builder.append(codePoints);
        builder.append(" x=");
        builder.append(x);
        builder.append(" y=");
        builder.append(y);
        builder.append(" intentionals=");
        builder.append(intentionals);

        return builder.toString();
    }

    /**
     * Hands out the array from IntList.getData rather than building a new one.
     */
    public int[] getX() {
        return x.getData();
    }

    public int[] getY() {
        return y.getData();
    }

    public int[] getIntentionals() {
        return intentionals.getData();
    }
}

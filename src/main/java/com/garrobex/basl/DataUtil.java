package com.garrobex.basl;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

/**
 * Used to extract some of the utility functions.
 */
final class DataUtil {

    /**
     * Cannot be instantiated.
     */
    private DataUtil() {}

    /**
     * Move the specified object to the front of the list.
     * @param object
     *  Object to move
     * @param list
     *  List in which to move object
     */
    static <T> void moveObjectToFrontOfList(T object, List<T> list) {
        Preconditions.checkNotNull(object);
        Preconditions.checkNotNull(list);

        final int selectedElementIndex = list.indexOf(object);
        // An object that is not in the list leaves the list unchanged.
        if (selectedElementIndex != -1) {
            // The removed element is reinserted at index 0, and the others keep their order; with
            // duplicates only the first match moves.
            list.add(0, list.remove(selectedElementIndex));
        }
    }

    /**
     * Checks that the collection contains at least one element and that none of the elements are
     * null.  Throws immediately if any of the values are invalid.
     * @param collection
     *  A collection
     */
    static <T> void checkCollectionNotEmptyOrNull(Collection<T> collection) {
        Preconditions.checkNotNull(collection);
        Preconditions.checkArgument(collection.size() > 0);
        int i = 0;
        for (T element : collection) {
            // The index counts in iteration order, so for unordered collections it reflects that
            // order only.
            Preconditions.checkNotNull(element, "Index " + i + " in collection is null");
            i++;
        }
    }
}

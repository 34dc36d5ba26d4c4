/*
 * Checks how Key decides whether a touch is on it, including the gap between keys and the distance
 * to its edge. It also checks that KeyGrid lists the keys near a point from a key list it caches
 * until invalidated. Keys are built by the key helper in a 50-pixel grid of 40x50 keys.
 */
package com.garrobex.inputmethod.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.inputmethod.keyboard.internal.KeyLabelCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KeyGridTest {

    /** A 40x50 key whose rectangle starts at (left, top), with gaps of 10. */
    private static Key key(char c, int left, int top) {
        return new Key(new KeyLabelCode(String.valueOf(c), 0, c, null), KeyLabelCode.empty(),
                CornerHintStyle.HIDDEN, null, 0, 1, 40, 50, left + 10, top + 10, 10, 10, null,
                null, null, 0, 0, 0);
    }

    @Test
    public void touchesInTheGapGoToTheNearerKeyAndTheGridListsNeighbours() {
        Key q = key('q', 0, 0);
        Key w = key('w', 50, 0);
        Key a = key('a', 0, 60);
        // Half the gap between q and w belongs to each: q ends at 39, w starts at 50.
        assertTrue(q.isOnKey(44, 10));
        assertFalse(w.isOnKey(44, 10));
        assertTrue(w.isOnKey(45, 10));
        // A point inside the key is at distance 0.
        assertEquals(0, q.squaredDistanceToEdge(20, 20));
        // q spans x 0 to 39 and y 0 to 49, so (44, 53) is 5 right and 4 below: 25 + 16.
        assertEquals(25 + 16, q.squaredDistanceToEdge(44, 53));

        List<Key> keys = new ArrayList<>(Arrays.asList(q, w, a));
        KeyGrid grid = new KeyGrid("en", 30, 30, 90, 110, 10, 10, keys, 0);
        // A point near the top-left corner finds q alone, and one in the gap finds both q and w.
        assertEquals(Arrays.asList(q), grid.getNearbyKeys(5, 5));
        assertEquals(Arrays.asList(q, w), grid.getNearbyKeys(40, 10));
        // Off-grid points clamp to the edge cells.
        assertEquals(Arrays.asList(a), grid.getNearbyKeys(-20, 500));

        // The grid reads the key list again only once invalidated.
        Key e = key('e', 50, 60);
        keys.add(e);
        // e is in the list, but the grid still uses its cached copy until invalidate.
        assertEquals(Arrays.asList(a), grid.getNearbyKeys(40, 100));
        grid.invalidate();
        assertEquals(Arrays.asList(a, e), grid.getNearbyKeys(40, 100));
    }
}

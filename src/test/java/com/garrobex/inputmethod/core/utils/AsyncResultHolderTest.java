/*
 * Checks that AsyncResultHolder hands get the first value set, ignores later ones, and falls back
 * to the default once the timeout passes.
 */
package com.garrobex.inputmethod.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AsyncResultHolderTest {

    @Test
    public void waitsForTheFirstResultOrGivesTheDefault() throws Exception {
        final AsyncResultHolder<String> holder = new AsyncResultHolder<>();
        final Thread worker = new Thread(() -> {
            holder.set("first");
            holder.set("second");
        });
        worker.start();
        assertEquals("first", holder.get("none", 5000L));
        worker.join();

        // Nothing is ever set here, so get returns the default after 20 ms.
        assertEquals("none", new AsyncResultHolder<String>().get("none", 20L));
    }
}

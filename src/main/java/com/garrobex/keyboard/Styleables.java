/*
 * Holds the styleable array that a stats list entry reads, referring to the generated R array
 * whose attribute order its indexes follow.
 */
package com.garrobex.keyboard;

/**
 * Styleable arrays read by custom views, under the names their readers use.
 */
public final class Styleables {
    private Styleables() {
    }

    public static final class Attrs {
        private Attrs() {
        }

        /** 0 count, 1 icon, 2 title. */
        public static final int[] StatsListEntry = R.styleable.StatsListEntry;
    }
}

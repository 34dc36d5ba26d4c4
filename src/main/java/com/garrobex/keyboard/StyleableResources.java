/*
 * Holds the styleable array that a radio-group preference reads, as a reference to the generated R
 * array, so the indexes noted below must match the attribute order declared for it.
 */
package com.garrobex.keyboard;

/**
 * Styleable arrays read by custom preferences, under the names their readers use.
 */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class Attributes {
        private Attributes() {
        }

        /** 0 values1, 1 default1, 2 key1, 3 title1, then 4..7 the same for entry 2. */
        public static final int[] CustomRadioGroupPreference = R.styleable.CustomRadioGroupPreference;
    }
}

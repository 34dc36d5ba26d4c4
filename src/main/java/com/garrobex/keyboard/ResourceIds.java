/*
 * Gives the keyboard views their generated styleable arrays through one holder; each field refers
 * to the R array itself, so the indexes the views read are R's own.
 */
package com.garrobex.keyboard;

/**
 * Attribute lists that the keyboard views read by index. They are the generated styleables, whose
 * order follows res/values/attrs.xml.
 */
public final class ResourceIds {

    public static final class Styleable {
        public static final int[] KeyboardView = R.styleable.KeyboardView;
        public static final int[] EmojiPalettesView = R.styleable.EmojiPalettesView;

        private Styleable() {
        }
    }

    private ResourceIds() {
    }
}

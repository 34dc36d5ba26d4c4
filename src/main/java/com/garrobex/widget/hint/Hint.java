/*
 * Holds an immutable anchor view and text for a hint, plus a listener that is attached after
 * building.
 */
package com.garrobex.widget.hint;

import android.view.View;

/**
 * A short message pointing at a view, shown by a {@link HintView}.
 */
public class Hint {

    private final View anchor;
    private final String text;
    /**
     * Not set by the builder; HintView calls it on dismiss only if it has been set by then.
     */
    private HintListener listener;

    private Hint(Builder builder) {
        anchor = builder.anchor;
        text = builder.text;
    }

    public View getAnchor() {
        return anchor;
    }

    public String getText() {
        return text;
    }

    public HintListener getListener() {
        return listener;
    }

    public void setListener(HintListener listener) {
        this.listener = listener;
    }

    public static class Builder {
        private final View anchor;
        private String text;

        /**
         * The anchor is fixed at construction; the text stays null unless setText is called.
         */
        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Hint build() {
            return new Hint(this);
        }
    }
}

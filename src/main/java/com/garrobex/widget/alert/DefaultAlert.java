/*
 * Holds an immutable alert that its nested builder assembles step by step.
 */
package com.garrobex.widget.alert;

/**
 * A plain alert, made with {@link AlertBuilder}.
 */
public class DefaultAlert implements Alert {

    private final AlertAppearance appearance;
    private final int textResId;
    private final long timeout;
    private final GlobalAlertListener listener;

    /**
     * Copies the builder's fields, so later changes to the builder do not affect an alert already
     * built.
     */
    private DefaultAlert(AlertBuilder builder) {
        appearance = builder.appearance;
        textResId = builder.textResId;
        timeout = builder.timeout;
        listener = builder.listener;
    }

    @Override
    public AlertAppearance getAppearance() {
        return appearance;
    }

    @Override
    public int getTextResId() {
        return textResId;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public GlobalAlertListener getListener() {
        return listener;
    }

    public static class AlertBuilder {
        /**
         * Coach mark by default; the text id, the timeout (0, meaning no expiry) and the listener
         * (null) keep their zero values unless set.
         */
        private AlertAppearance appearance = AlertAppearance.COACH_MARK;
        private int textResId;
        private long timeout;
        private GlobalAlertListener listener;

        public AlertBuilder setAppearance(AlertAppearance appearance) {
            this.appearance = appearance;
            return this;
        }

        public AlertBuilder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Takes a string resource id, not the text itself; AlertView resolves the id when it shows
         * the alert.
         */
        public AlertBuilder setText(int textResId) {
            this.textResId = textResId;
            return this;
        }

        public AlertBuilder setListener(GlobalAlertListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call returns a new alert from the current settings, so one builder can produce
         * several variants.
         */
        public Alert build() {
            return new DefaultAlert(this);
        }
    }
}

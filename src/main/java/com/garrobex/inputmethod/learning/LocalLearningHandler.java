package com.garrobex.inputmethod.learning;

import android.content.Context;

// Learning handler working with the local model files.
public class LocalLearningHandler extends LearningHandler {
    protected static final String logTag = "d";

    /**
     * Uses the base behaviour unchanged; it learns only while DynamicLearningManager marks it
     * active.
     */
    public LocalLearningHandler(Context context) {
        super(context);
    }
}

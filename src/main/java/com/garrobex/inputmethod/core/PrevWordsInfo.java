/*
 * Carries the words before the composed one, nearest first, together with the text they came from,
 * as one value handed to the dictionaries.
 */
package com.garrobex.inputmethod.core;

import com.garrobex.nuanceshim.WordInfo;

/**
 * The words before the one being composed, nearest first, and the text they were taken from.
 */
public class PrevWordsInfo {
    public final WordInfo[] wordInfos;
    private final String contextText;

    public PrevWordsInfo(String contextText, WordInfo... wordInfos) {
        this.contextText = contextText;
        // The varargs array is stored as passed, so a caller that passes its own array shares it
        // with this object.
        this.wordInfos = wordInfos;
    }

    public String getContextText() {
        return contextText;
    }
}

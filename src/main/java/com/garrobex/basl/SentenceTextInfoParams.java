/*
 * Pairs an original TextInfo with its word items and records the item count.
 */
package com.garrobex.basl;

import android.view.textservice.TextInfo;

import java.util.ArrayList;

public class SentenceTextInfoParams {
    public final TextInfo mOriginalTextInfo;
    public final ArrayList<SentenceWordItem> mItems;
    public final int mSize;

    public SentenceTextInfoParams(TextInfo originalTextInfo, ArrayList<SentenceWordItem> items) {
        mOriginalTextInfo = originalTextInfo;
        mItems = items;
        // The size is captured once here, so later changes to the list are not reflected.
        mSize = items.size();
    }
}

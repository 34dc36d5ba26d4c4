/*
 * collectChildViews moves the children of a ViewGroup into the views list, and the Adapter methods
 * then serve that list by position. Since observers are ignored, a holder of the adapter is not
 * told about views added later and must read the list again itself.
 */
package com.garrobex.inputmethod.core.common;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.ArrayList;

/**
 * Serves a fixed list of views. getView returns the stored view and ignores the recycled one, and
 * observers are never kept, so later changes are not announced.
 */
public class ViewPagesAdapter implements Adapter {
    /**
     * Package-visible and mutable; the position in every Adapter method indexes this list, so a
     * position out of range throws from ArrayList.get.
     */
    ArrayList<View> views = new ArrayList<View>();

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object getItem(int i) {
        return views.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0 and hasStableIds is false, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return views.get(i);
    }

    @Override
    public int getItemViewType(int i) {
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Reports one view type per view, and at least one even when the list is empty.
        return Math.max(1, views.size());
    }

    @Override
    public boolean isEmpty() {
        return views.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    /**
     * Remove all child views from the given ViewGroup and add them to
     * this list adapter.
     *
     * @param observedView The ViewGroup to collect from.
     */
    public void collectChildViews(ViewGroup observedView) {
        if (observedView != null) {
            // Always takes index 0, since removing a child shifts the rest down. This keeps the
            // children's order. A null group is ignored.
            while (observedView.getChildCount() > 0) {
                View child = observedView.getChildAt(0);
                observedView.removeView(child);
                // Appended after any views collected before, so calling this on two groups
                // concatenates their children.
                views.add(child);
            }
        }
    }

}

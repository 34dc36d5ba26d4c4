/*
 * Builds one centered, single-line TextView cell per candidate for a RecyclerView strip or grid.
 * The item count comes straight from the Candidates held here, so the adapter always mirrors
 * whatever list was last passed to the constructor or setCandidates. Binding text to a cell and
 * reporting picks are left to subclasses, which read the listener stored here through
 * getViewListener. Callers swap lists with setCandidates and must then notify the adapter
 * themselves before the view redraws.
 */
package com.garrobex.inputmethod.core.suggestions;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.inputmethod.core.Candidates;

/**
 * Holds the candidates of a CJK strip or grid, one text cell each; subclasses bind the cells.
 */
public abstract class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionViewHolder> {

    /** Told of the candidate the user picked. */
    public interface SuggestionViewListener {
        void onSuggestionPicked(Candidates.SuggestionEntry entry);
    }

    /** One candidate cell. */
    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        SuggestionViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    /**
     * Never null-checked: getItemCount calls size() on it directly, so it must be set before the
     * RecyclerView asks for the count.
     */
    private Candidates candidates;
    private SuggestionViewListener viewListener;

    protected SuggestionsAdapter(Candidates candidates) {
        this.candidates = candidates;
    }

    public void setViewListener(SuggestionViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public SuggestionViewListener getViewListener() {
        return viewListener;
    }

    /**
     * Only replaces the reference; the RecyclerView shows the new list only after a notify call on
     * this adapter.
     */
    public void setCandidates(Candidates candidates) {
        this.candidates = candidates;
    }

    public Candidates getCandidates() {
        return candidates;
    }

    /**
     * The number of grid columns the candidate at this position takes; one unless a subclass says
     * otherwise.
     */
    public int getSpanSize(int position) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return candidates.size();
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        // Converts 8 dp to pixels and truncates; for example, density 2.0 gives 16 px and density
        // 1.5 gives 12 px.
        int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, 0, padding, 0);
        // The width wraps the text and the height fills the parent, so each cell grows with its
        // candidate and spans the strip's height.
        textView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new SuggestionViewHolder(textView);
    }
}

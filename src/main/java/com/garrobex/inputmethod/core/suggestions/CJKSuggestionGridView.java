/*
 * Shows CJK suggestion candidates in a five-column scrolling grid that is hidden until shown and
 * measured to a stored height. The constructor inflates the layout and wires a grid adapter whose
 * span sizes come from each word's length. It also adds vertical spacing between rows and starts
 * the view hidden. Callers push candidates with setSuggestions and get picks through the
 * GridSuggestionListener given to setListener. Tapping a cell forwards its entry and then hides
 * the grid. onMeasure forces the height kept by setVisibleHeight, which never goes below the
 * resource minimum.
 */
package com.garrobex.inputmethod.core.suggestions;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.core.utils.TextMeasureUtils;
import com.garrobex.keyboard.R;

import java.util.Locale;

/**
 * View that manages the grid view of CJK Suggestions
 */

public final class CJKSuggestionGridView extends RelativeLayout implements
        SuggestionsAdapter.SuggestionViewListener {

    /**
     * Read once from resources; it is the lower bound that setVisibleHeight applies to
     * visibleHeight.
     */
    private final int minHeight;
    private GridSuggestionListener listener;
    private RecyclerView recyclerView;
    /**
     * The height onMeasure imposes; it starts at minHeight until a caller asks for more.
     */
    private int visibleHeight;

    public CJKSuggestionGridView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.suggestionStripViewStyle);
    }

    public CJKSuggestionGridView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getDimension returns a float, so the cast drops any fractional pixel.
        minHeight = (int) getResources().getDimension(R.dimen.config_cjk_suggestions_grid_min_height);
        visibleHeight = minHeight;

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cjk_suggestions_grid, this);

        recyclerView = (RecyclerView) findViewById(R.id.rvCJKGrid);
        // Starting with the empty candidate set means the adapter exists before the first
        // setSuggestions, which casts it back from the RecyclerView.
        final GridSuggestionAdapter adapter = new GridSuggestionAdapter(Candidates.EMPTY);
        adapter.setViewListener(this);

        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.config_cjk_grid_vertical_margin);
        recyclerView.addItemDecoration(new GridSpacingDecoration(dimensionPixelSize));
        recyclerView.setAdapter(adapter);
        // Five columns; getSpanSize returns at most 4, so any single word fits in one row.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 5);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return adapter.getSpanSize(i);
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // The grid stays hidden until a caller calls setShown(true).
        setShown(false);
    }

    /**
     * Allows showing/hiding the View
     */
    public void setShown(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden grid takes no layout space.
        setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isViewVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Sets the suggestions to display for selection
     *
     * @param candidates the candidates to display
     */
    public void setSuggestions(Candidates candidates) {

        GridSuggestionAdapter adapter = (GridSuggestionAdapter) recyclerView.getAdapter();
        adapter.setCandidates(candidates);
        // Every cell is rebound for the new set, and the list is scrolled back so the first
        // candidates are in view.
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);

    }

    /**
     * Sets the listeners for the events of user interaction with the views in this stripe
     *
     * @param listener the listener to attach to this View
     */

    public void setListener(GridSuggestionListener listener) {
        this.listener = listener;
    }

    public interface GridSuggestionListener {
        /**
         * Notifies the system that the user has picked a particular suggestion
         *
         * @param entry the entry the user picks
         */
        void onSuggestionPicked(Candidates.SuggestionEntry entry);

    }

    @Override
    public void onSuggestionPicked(final Candidates.SuggestionEntry entry) {
        // setListener must have been called before a pick arrives here.
        listener.onSuggestionPicked(entry);
    }

    /**
     * Sets the height of the view when made visible
     *
     * @param height the requested height; never less than the minimum height
     */

    public void setVisibleHeight(int height) {
        // For example, with a minimum of 200 px a request of 150 stores 200 and a request of 300
        // stores 300.
        this.visibleHeight = Math.max(height, minHeight);

    }

    /**
     * Returns the visible height of the view
     *
     * @return the visible height
     */
    public int getViewHeight() {
        // Reports the RecyclerView's laid-out height rather than visibleHeight, and 0 while the
        // view is hidden.
        return recyclerView != null && isViewVisible() ? recyclerView.getHeight() : 0;
    }

    private class GridSuggestionAdapter extends SuggestionsAdapter {

        /**
         * Size taken from the first bound cell's paint, restored on every bind because a recycled
         * cell may still carry a shrunken size from a long word.
         */
        private float defaultTextSize;

        GridSuggestionAdapter(Candidates candidates) {
            super(candidates);
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            final Candidates candidates = getCandidates();
            final TextView textView = holder.textView;
            final View view = holder.itemView;

            // If in Japanese Locale, we want to use the default Japanese font
            if (LocaleUtils2.isCurrentJapanese()) {
                textView.setTextLocale(Locale.JAPANESE);
            }

            // The position stored in the tag lets the click handler look up the matching entry.
            textView.setTag(Integer.valueOf(position));

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Object tag = v.getTag();
                    // Uses the candidate set captured when the cell was bound, indexed by the
                    // tagged position.
                    listener.onSuggestionPicked(candidates.getEntry((Integer) tag));
                    // The grid closes itself once a suggestion is chosen.
                    setShown(false);
                }
            });

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            view.setLayoutParams(layoutParams);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(getResources().getColor(
                    R.color.suggested_word_color_lxx_dark));
            // With no candidates the word is null, and the cell's text is set to null.
            String word = (candidates == null || candidates.isEmpty() ? null : candidates.getWord(position));
            if (defaultTextSize == 0) {
                defaultTextSize = textView.getPaint().getTextSize();
            }
            textView.getPaint().setTextSize(defaultTextSize);

            // Words longer than 18 characters are scaled by min(1, 0.9 × grid width / text width).
            // For example, a width of 1000 and a text width of 1500 give 0.6, so size 40 becomes
            // 24. A text width of 800 gives 1.125, which is capped at 1.
            if (word != null && word.length() > 18) {
                Paint paint = textView.getPaint();
                float max = Math.min(1.0F, (float) recyclerView.getWidth() * 0.9F / TextMeasureUtils.getTextWidth(word, paint));
                paint.setTextSize(paint.getTextSize() * max);
            }

            textView.setText(word);
            textView.setContentDescription(word);

        }

        @Override
        public int getSpanSize(int position) {
            Candidates candidates = getCandidates();
            if (!candidates.isEmpty()) {
                final String word = candidates.getWord(position);
                int textEstimate;
                if (LocaleUtils2.isCurrentJapanese()) {
                    textEstimate = 3;
                } else {
                    textEstimate = 4;
                }

                int suggestionLength = word.length();

                if (suggestionLength <= textEstimate) {
                    return 1;

                } else if (suggestionLength <= textEstimate * 2) {
                    return 2;

                } else if (suggestionLength <= textEstimate * 3) {
                    return 3;

                } else {
                    return 4;
                }

            }

            return 1;
        }
    }
    /*
     * SpacingDecoration
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Only top and bottom get the spacing, so two adjacent rows end up twice the spacing
            // apart, and left and right offsets stay zero.
            outRect.top = outRect.bottom = spacing;
        }

    }

    /**
     * Scale the View on Measure
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is set first so it can be turned into EXACTLY specs for
        // super.onMeasure. The parent's height constraint is replaced by visibleHeight, and
        // children are laid out inside that box.
        setMeasuredDimension(widthMeasureSpec, visibleHeight);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

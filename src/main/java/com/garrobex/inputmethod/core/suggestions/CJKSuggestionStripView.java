package com.garrobex.inputmethod.core.suggestions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.LocaleUtils2;
import com.garrobex.inputmethod.core.utils.TextFormatter;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * View that manages the suggestion view in this keyboard
 */

public final class CJKSuggestionStripView extends RelativeLayout implements
        SuggestionsAdapter.SuggestionViewListener {

    private RecyclerView recyclerView;
    private ImageButton backButton;
    private ImageButton moreButton;

    private StripActionListener listener;
    private StripListener stripListener;

    private FlickSuggestionPopup flickView;

    public CJKSuggestionStripView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.suggestionStripViewStyle);
        // flickView is created only in this two-argument constructor.
        flickView = new FlickSuggestionPopup(context, attrs);
    }

    public CJKSuggestionStripView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cjk_suggestions_strip, this);

        recyclerView = (RecyclerView) findViewById(R.id.rvCJkStrip);
        final StripSuggestionAdapter adapter = new StripSuggestionAdapter(Candidates.EMPTY);
        adapter.setViewListener(this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                layoutManager.getOrientation());

        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(),
                R.drawable.suggestions_strip_divider_holo);

        itemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(itemDecoration);

        backButton = (ImageButton) findViewById(R.id.cjk_suggestions_back_button);
        backButton.setClickable(true);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stripListener.onCjkStripHidden();

            }
        });

        backButton.setContentDescription(getResources().getString(R.string.spoken_description_password_keeper_uim_hide));

        moreButton = (ImageButton) findViewById(R.id.cjk_suggestions_button);

        moreButton.setClickable(true);

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotate the more button when tapped
                moreButton.setRotation(moreButton.getRotation() + 180.0f);
                listener.onMoreClicked();
            }
        });

        moreButton.setContentDescription(getResources().getString(R.string.cjk_show_more_suggestions));

    }

    public int getViewHeight() {
        return recyclerView != null && isViewVisible() ? recyclerView.getHeight() : 0;
    }

    public void clearSuggestions() {
        StripSuggestionAdapter adapter = (StripSuggestionAdapter) recyclerView.getAdapter();
        adapter.setCandidates(Candidates.EMPTY);
        adapter.notifyDataSetChanged();
    }

    public void animateIn(boolean visible, float xInitialTranslationValue, int duration) {
        setShown(visible);
        setAlpha(0.0f);
        // The strip starts fully transparent and shifted left by the given amount. It slides right
        // by that same amount to rest at 0; for example, 200 starts at -200 and ends at 0.
        setTranslationX(-xInitialTranslationValue);
        setTranslationY(0.0f);

        animate().translationXBy(xInitialTranslationValue)
                .setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        stripListener.onAnimationStarted();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        stripListener.onAnimationEnded();
                    }
                });

    }

    /** Stops a running slide-in and leaves the strip at rest. */
    public void stopAnimation() {
        animate().cancel();
        setTranslationX(0.0f);
        setAlpha(1.0f);
    }

    /**
     * Allows showing/hiding the View
     */
    public void setShown(boolean visible) {
        // The back button is refreshed on every call, even when visibility does not change, so it
        // follows the current setting.
        updateBackButton();
        final int oldVisibility = getVisibility();
        final int newVisibility = visible ? VISIBLE : GONE;
        // setVisibility is only called when the visibility actually changes.
        if (newVisibility != oldVisibility) {
            setVisibility(newVisibility);
        }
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

        StripSuggestionAdapter adapter = (StripSuggestionAdapter) recyclerView.getAdapter();
        adapter.setCandidates(candidates);
        adapter.notifyDataSetChanged();
        // Scroll back to the first suggestion so a new set always starts at the left.
        recyclerView.scrollToPosition(0);

    }

    /**
     * Sets the listeners for the events of user interaction with the views in this stripe
     *
     * @param listener      the listener to attach to this View
     * @param stripListener the listener for the back button and the animation events
     */

    public void setListeners(StripActionListener listener, StripListener stripListener) {
        this.listener = listener;
        this.stripListener = stripListener;
    }

    public interface StripActionListener {
        /**
         * Called when the user picks a suggestion
         *
         * @param entry the entry the user picks
         */
        void onSuggestionPicked(Candidates.SuggestionEntry entry);

        /**
         * Called when the More button is clicked.
         */
        void onMoreClicked();

    }

    public interface StripListener {
        /**
         * Called when the back button is clicked.
         */
        void onCjkStripHidden();

        /**
         * Called when the strip animation starts
         */
        void onAnimationStarted();

        /**
         * Called when the strip animation ends
         */
        void onAnimationEnded();
    }

    /**
     * Implements the listener to alert the system that this suggestion has been picked
     */

    @Override
    public void onSuggestionPicked(final Candidates.SuggestionEntry entry) {
        listener.onSuggestionPicked(entry);
    }

    /**
     * Rotates the moreButton to its original position (0 degrees)
     */

    public void resetMoreButton() {
        if (moreButton != null) {
            moreButton.setRotation(0.0f);
        }
    }

    /**
     * Shows the back/hide button only when the corresponding setting is enabled
     */
    private void updateBackButton() {
        boolean customUseCJKSuggestions = SettingsManager.getInstance()
                .getSettings().showSuggestionsStrip;

        final int backButtonVisibility = customUseCJKSuggestions ? VISIBLE : GONE;
        backButton.setVisibility(backButtonVisibility);
    }

    /**
     * Handles a flick at the given coordinates by picking the suggestion under it and showing it
     *
     * @param x origin coordinate
     * @param y origin coordinate
     * @return true if a suggestion was picked
     */
    public boolean handleFlick(float x, float y) {
        int flickColor;
        Resources resources = getContext().getResources();

        // The returned index is an adapter position (child index plus first visible position), or
        // -1.
        int index = findTouchedIndex(x, y);
        if (index < 0)
            return false;

        StripSuggestionAdapter adapter = (StripSuggestionAdapter) recyclerView.getAdapter();
        // The index can point past the current candidates, so it is checked before the entry is
        // read.
        if (index < adapter.getCandidates().size()) {

            final Candidates.SuggestionEntry suggestionEntry = adapter.getCandidates().getEntry(index);
            String suggestionWord = adapter.getCandidates().getWord(index);
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            int firstVisibleViewHolder = linearLayoutManager.findFirstVisibleItemPosition();

            // Simulate the Action of a Suggestion Selection
            listener.onSuggestionPicked(suggestionEntry);

            flickColor = resources.getColor(R.color.flick_suggestion_prediction_color);

            // Subtracting the first visible position turns the adapter position back into a child
            // index for getChildAt.
            flickView.show(suggestionWord, flickColor, recyclerView.getChildAt(index - firstVisibleViewHolder), getParent());

            return true;
        }
        return false;
    }

    /**
     * Calculates the index of the suggestion that correspond to the passed coordinates
     * I.e. the index of the suggestion that was flicked by the user
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @return value >= 0 if the x,y coordinate is matching a suggestion, -1 otherwise
     */
    private int findTouchedIndex(float x, float y) {
        // These three lists run in parallel with the RecyclerView's children: index i in each
        // refers to child i.
        ArrayList<Integer> visibleSuggestionsCenterX = new ArrayList<>();
        ArrayList<Integer> visibleSuggestionsW = new ArrayList<>();
        ArrayList<Integer> visibleSuggestionsRight = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleViewHolder = linearLayoutManager.findFirstVisibleItemPosition();

        // Get Suggestion locations from the RecyclerView (visibility info not contained on RecyclerView.Adapter))
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            final View child = recyclerView.getChildAt(i);
            Rect globalVisibleRect = new Rect();
            child.getGlobalVisibleRect(globalVisibleRect);
            visibleSuggestionsCenterX.add((int) globalVisibleRect.exactCenterX());
            visibleSuggestionsW.add(child.getWidth());
            visibleSuggestionsRight.add(globalVisibleRect.right);
        }

        // With no laid-out children there is nothing to match.
        if (visibleSuggestionsCenterX.size() == 0) {
            return -1;
        }

        // Special Case 1 - We flicked before the first suggestion
        if (x < visibleSuggestionsCenterX.get(0))
            return firstVisibleViewHolder;

        // Check the last suggestion - Verify if we overlap with more button - if so, verify overlap
        int lastSuggestionIndex = recyclerView.getChildCount() - 1;
        int moreButtonLeft = moreButton.getLeft();
        int overlapPercentage;
        // Walk back from the rightmost child to the last one usable next to the more button. A
        // child counts if its right edge is left of the button, or if twice the gap from its
        // center to the button's left edge, divided by its width, exceeds 0.6. For example, width
        // 100, center 80 and button left 120 give 80/100 = 0.8, so the child is kept. If no child
        // qualifies, the last child is used.
        for (int i = lastSuggestionIndex; i >= 0; --i) {
            // We found at least one full suggestion right_edge located before the more_button
            float itemWidth = linearLayoutManager.getDecoratedMeasuredWidth(recyclerView.getChildAt(i));
            overlapPercentage = 2 * (moreButtonLeft - visibleSuggestionsCenterX.get(i));
            // From the Horizontal Center, if the more button to the right centered is overlapping with more than 40% check previous suggestion
            if (visibleSuggestionsRight.get(i) < moreButtonLeft ||
                    (float) overlapPercentage / itemWidth > 0.6) {
                lastSuggestionIndex = i;
                break;
            }
        }

        // Special Case 2 - We flicked after the last suggestion
        if (x >= moreButtonLeft) {
            // Any flick at or beyond the more button picks the last usable suggestion.
            return lastSuggestionIndex + firstVisibleViewHolder;
        }

        // Find the closest suggestion width wise when user tap a suggestion
        for (int i = 0; i <= lastSuggestionIndex; ++i) {
            // Returns the first child whose horizontal span, center plus or minus half its width,
            // contains x. Children right of lastSuggestionIndex are never matched.
            if (Math.abs(x - visibleSuggestionsCenterX.get(i)) <= visibleSuggestionsW.get(i) / 2) {
                return i + firstVisibleViewHolder;
            }
        }

        return -1;
    }

    /***
     * Performs click action by calling {@link View#callOnClick()} on the More button
     * @return true if this View's callback was invoked
     */
    public boolean performMoreClick() {
        return moreButton.callOnClick();
    }
    private class StripSuggestionAdapter extends SuggestionsAdapter {
        StripSuggestionAdapter(Candidates candidates) {
            super(candidates);
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            final Candidates candidates = getCandidates();
            final TextView textView = holder.textView;

            // If in Japanese Locale, we want to use the default Japanese font
            if (LocaleUtils2.isCurrentJapanese()) {
                textView.setTextLocale(Locale.JAPANESE);
            }

            // The position is stored on the view so the click handler can look up the entry it was
            // bound to.
            textView.setTag(Integer.valueOf(position));

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Object tag = v.getTag();
                    listener.onSuggestionPicked(candidates.getEntry((Integer) tag));
                }
            });

            // When an autocorrection is present, the first suggestion uses the autocorrection
            // color.
            if (candidates.autoCorrection != null && position == 0) {
                textView.setTextColor(getResources().getColor(
                        R.color.autocorrection_on_spacebar_text_color));

            } else {
                textView.setTextColor(getResources().getColor(
                        R.color.suggested_word_color_lxx_dark));
            }

            String word = TextFormatter.format(candidates.getWord(position));
            textView.setText(word);
            textView.setContentDescription(word);

        }

    }

}

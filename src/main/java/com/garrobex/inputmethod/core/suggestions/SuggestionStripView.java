package com.garrobex.inputmethod.core.suggestions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.provider.UserDictionary;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.core.Candidates;
import com.garrobex.keyboard.R;

import java.util.Locale;

/**
 * The suggestion strip above the keyboard: the first suggestions in a row, the rest behind a
 * "more" button, and after a reverted correction the offer to save the typed word to the personal
 * dictionary. Picks go to the {@link CJKSuggestionStripView.StripActionListener}; the hide button
 * and the slide-in go to the {@link Listener}.
 */
public final class SuggestionStripView extends LinearLayout {
    /**
     * Up to this many candidates fill the main row in equal widths; any beyond it go to the
     * scrolling "more" row.
     */
    private static final int VISIBLE_SUGGESTIONS = 3;
    /**
     * Starting offset of the slide-in, in dp, below the strip's resting place.
     */
    private static final int SLIDE_DISTANCE_DP = 48;

    /** Hears when the strip is hidden by the user or has slid in. */
    public interface Listener {
        void onSuggestionsHidden();

        void onSuggestionStripShown();
    }

    /**
     * The top row holds, in order, the hide button, either wordsRow or hintView (they share the
     * weighted space and only one is visible), and the more button.
     */
    private final LinearLayout wordsRow;
    private final TextView moreButton;
    private final LinearLayout moreRow;
    private final HorizontalScrollView moreScroller;
    private final TextView hintView;
    private CJKSuggestionStripView.StripActionListener actionListener;
    private Listener listener;
    private GestureDetector gestureDetector;
    /**
     * Never null: setSuggestions replaces null with the empty candidates.
     */
    private Candidates suggestions = Candidates.EMPTY;
    /**
     * Set by updateVisibility and read by showAddToDictionaryHint.
     */
    private boolean incognito;

    /**
     * The whole view tree is built in code. A top horizontal row sits above a scroller, and the
     * scroller stays hidden until the more button opens it.
     */
    public SuggestionStripView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        final LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        final TextView hideButton = newCell(context, "\u00d7");
        hideButton.setContentDescription(context.getString(R.string.suggestions_hide));
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Palettes are closed before the listener hears of the hide, so the strip does not
                // keep an open more row or dictionary offer.
                closePalettes();
                if (listener != null) {
                    listener.onSuggestionsHidden();
                }
            }
        });
        top.addView(hideButton);
        wordsRow = new LinearLayout(context);
        top.addView(wordsRow, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        hintView = newCell(context, "");
        hintView.setVisibility(GONE);
        top.addView(hintView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        moreButton = newCell(context, context.getString(R.string.suggestions_more));
        moreButton.setVisibility(GONE);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button toggles the second row: a tap while it shows closes it, otherwise it
                // opens.
                if (isShowingMoreSuggestions()) {
                    dismissMoreSuggestions();
                } else {
                    moreScroller.setVisibility(VISIBLE);
                }
            }
        });
        top.addView(moreButton);
        addView(top);
        moreScroller = new HorizontalScrollView(context);
        moreRow = new LinearLayout(context);
        moreScroller.addView(moreRow);
        moreScroller.setVisibility(GONE);
        addView(moreScroller);
    }

    private static TextView newCell(final Context context, final CharSequence text) {
        final TextView cell = new TextView(context);
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setSingleLine();
        // Padding of 12 dp converted to pixels; at density 2.0 that is 24 px on every side.
        final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(padding, padding, padding, padding);
        return cell;
    }

    public void setListeners(final CJKSuggestionStripView.StripActionListener actionListener,
            final Listener listener) {
        this.actionListener = actionListener;
        this.listener = listener;
    }

    public void setGestureDetector(final GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // A fling on the strip is taken from the words under it.
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    /** Shows the suggestions: the first ones in the row, the others behind "more". */
    public void setSuggestions(final Candidates candidates) {
        // Every call rebuilds both rows from scratch and removes any dictionary offer.
        suggestions = candidates == null ? Candidates.EMPTY : candidates;
        hintView.setVisibility(GONE);
        wordsRow.setVisibility(VISIBLE);
        wordsRow.removeAllViews();
        moreRow.removeAllViews();
        for (int i = 0; i < suggestions.size(); i++) {
            // Each cell captures its own entry, so a tap reports the candidate at that position as
            // it was when the strip was built.
            final Candidates.SuggestionEntry entry = suggestions.getEntry(i);
            final TextView cell = newCell(getContext(), suggestions.getWord(i));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismissMoreSuggestions();
                    if (actionListener != null) {
                        actionListener.onSuggestionPicked(entry);
                    }
                }
            });
            // With five candidates, indexes 0 to 2 go to the main row and 3 and 4 to the more row.
            if (i < VISIBLE_SUGGESTIONS) {
                wordsRow.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            } else {
                moreRow.addView(cell);
            }
        }
        // With three or fewer candidates the more button hides and an open more row closes, so the
        // row is never left open when it is empty.
        moreButton.setVisibility(suggestions.size() > VISIBLE_SUGGESTIONS ? VISIBLE : GONE);
        if (suggestions.size() <= VISIBLE_SUGGESTIONS) {
            dismissMoreSuggestions();
        }
    }

    public void clear() {
        setSuggestions(Candidates.EMPTY);
    }

    /**
     * Offers to save the word to the personal dictionary; a tap on the offer saves it. Nothing is
     * offered in incognito fields.
     */
    public void showAddToDictionaryHint(final String word) {
        // An incognito field, or a null or empty word, leaves the strip as it is.
        if (incognito || word == null || word.isEmpty()) {
            return;
        }
        // clear rebuilds the strip empty and shows the words row, so the row is hidden again after
        // it for the offer to take its place.
        clear();
        wordsRow.setVisibility(GONE);
        hintView.setText(getContext().getString(R.string.suggestions_add_to_dictionary, word));
        hintView.setVisibility(VISIBLE);
        hintView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The word goes into the system user dictionary with frequency 250, no shortcut
                // and the default locale. The strip is then cleared.
                UserDictionary.Words.addWord(getContext(), word, 250, null, Locale.getDefault());
                clear();
            }
        });
    }

    /**
     * The offer counts as showing exactly when its view is visible; setSuggestions hides it on
     * every call.
     */
    private boolean isShowingAddToDictionaryHint() {
        return hintView.getVisibility() == VISIBLE;
    }

    public boolean isShowingMoreSuggestions() {
        return moreScroller.getVisibility() == VISIBLE;
    }

    public void dismissMoreSuggestions() {
        moreScroller.setVisibility(GONE);
    }

    /** Closes the more-suggestions row and the dictionary offer. */
    public void closePalettes() {
        dismissMoreSuggestions();
        // The strip is cleared only when the offer is up, so ordinary suggestions survive a
        // palette close.
        if (isShowingAddToDictionaryHint()) {
            clear();
        }
    }

    /** The input bar was launched over the strip. */
    public void onInputBarLaunched() {
        closePalettes();
    }

    /**
     * @param shouldBeVisible whether suggestions are allowed now
     * @param isFullscreenMode a hidden strip keeps its room unless the IME is full screen
     * @param incognito whether the field is incognito (nothing is offered for saving)
     */
    public void updateVisibility(final boolean shouldBeVisible, final boolean isFullscreenMode,
            final boolean incognito) {
        this.incognito = incognito;
        // A hidden strip becomes INVISIBLE and keeps its height, so the keyboard below does not
        // jump. Only in full-screen mode is it removed from the layout with GONE.
        setVisibility(shouldBeVisible ? VISIBLE : isFullscreenMode ? GONE : INVISIBLE);
    }

    /** Slides the strip up into view and reports when it is shown. */
    public void slideIn(final boolean isFullscreenMode, final boolean incognito, final float density,
            final int animTimeMs) {
        // The strip is made visible first, so it can animate from fully transparent and pushed
        // down to its resting place.
        updateVisibility(true, isFullscreenMode, incognito);
        setAlpha(0f);
        // At density 3.0 the strip starts 144 px below its resting place.
        setTranslationY(SLIDE_DISTANCE_DP * density);
        animate().translationY(0f).alpha(1f).setDuration(animTimeMs).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // The listener is detached at the end because the view's animator is shared, so
                // later animations do not report the strip as shown again.
                animate().setListener(null);
                if (listener != null) {
                    listener.onSuggestionStripShown();
                }
            }
        });
    }

    public void stopAnimation() {
        // The listener is removed before cancelling, so a cut-short slide-in is not reported as
        // shown; the strip then snaps to its final position and opacity.
        animate().setListener(null);
        animate().cancel();
        setTranslationY(0f);
        setAlpha(1f);
    }
}

/*
 * Hosts a RecyclerView that fills the frame and is backed by one PhraseAdapter, created with an
 * empty list. setQuickPhrases swaps the adapter's phrases and rebinds the list. The adapter
 * reports taps to onPhraseClick, which hands the phrase text and this view's context to the
 * QuickPhrasesListener. The SlideBoard methods match the numeric board's: translation for sliding,
 * visibility for show and hide, and a fixed half-screen width.
 */
package com.garrobex.inputmethod.keyboard.slideboard;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick phrases slide board: a list of the user's phrases, each committed when tapped.
 */
public class QuickPhrasesView extends FrameLayout implements SlideBoard, PhraseAdapter.PhraseClickListener {

    /** Told of the phrase the user picked. */
    public interface QuickPhrasesListener {
        void onPhraseSelected(CharSequence phrase, Context context);
    }

    private final PhraseAdapter adapter = new PhraseAdapter(new ArrayList<PhraseAdapter.Phrase>());
    private QuickPhrasesListener quickPhrasesListener;
    private SlideBoardListener listener;

    public QuickPhrasesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // This view becomes the adapter's click listener once, for the adapter's whole lifetime,
        // since the adapter is final.
        adapter.setPhraseClickListener(this);
        list.setAdapter(adapter);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setQuickPhrasesListener(QuickPhrasesListener listener) {
        quickPhrasesListener = listener;
    }

    public void setQuickPhrases(List<PhraseAdapter.Phrase> phrases) {
        adapter.setPhrases(phrases);
        // The whole list is rebound after every change, because no finer change notice is sent.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPhraseClick(PhraseAdapter.Phrase phrase) {
        // A tap before a listener is set is dropped.
        if (quickPhrasesListener != null) {
            quickPhrasesListener.onPhraseSelected(phrase.text, getContext());
        }
    }

    @Override
    public String getSlideBoardType() {
        return "quickphrases";
    }

    @Override
    public int getSlideBoardWidth() {
        // Half the display width in pixels, the same width the numeric board takes.
        return getResources().getDisplayMetrics().widthPixels / 2;
    }

    /**
     * A board is as wide as the slide that reveals it: half the screen. It takes only an exact
     * height, the frame's that the keyboard sets, and never sets the frame's height itself.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-exact height becomes exactly 0, so the list never asks for a height that fits all
        // of its rows.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(getSlideBoardWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    public void setXTranslation(float translation) {
        setTranslationX(translation);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setListener(SlideBoardListener listener) {
        this.listener = listener;
    }
}

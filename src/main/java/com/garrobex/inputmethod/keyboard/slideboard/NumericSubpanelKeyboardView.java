/*
 * setSymbols rebuilds the board as rows of plain Buttons, and each of them has this view as its
 * click listener. onClick passes the clicked button's text to the KeyListener. Touches are offered
 * to the injected GestureDetector before the keys see them, and the board takes the gesture
 * whenever the detector consumes one. The SlideBoard methods let the slide manager move the board
 * by translation, show and hide it through visibility, and size it to half the screen width.
 */
package com.garrobex.inputmethod.keyboard.slideboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The numeric slide board: a keypad of the user's numbers and symbols, five to a row. A tapped
 * key's text goes to the key listener; touches also feed the IME's gesture detector, so that the
 * board can be slid back.
 */
public class NumericSubpanelKeyboardView extends LinearLayout implements SlideBoard, View.OnClickListener {

    private static final int COLUMNS = 5;

    /** Told of the text of each key pressed on the board. */
    public interface KeyListener {
        void onKeyText(String text);
    }

    private GestureDetector gestureDetector;
    private KeyListener keyListener;
    private SlideBoardListener listener;

    public NumericSubpanelKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /** Lays out one key per symbol, in rows of five. */
    public void setSymbols(List<String> symbols) {
        // Clears the previous keys, so a repeated call such as one after a settings change
        // replaces the keys rather than appending to them.
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < symbols.size(); i++) {
            // A new row starts at every fifth index: 12 symbols give rows of 5, 5 and 2. The two
            // keys of the last row each take half its width, because the weights are shared only
            // among a row's own keys.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                // Height 0 with weight 1 in a vertical layout makes all rows share the board's
                // height equally.
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            Button key = new Button(getContext());
            key.setText(symbols.get(i));
            key.setOnClickListener(this);
            // row is never null here, because index 0 always creates the first row. An empty list
            // adds no rows at all.
            row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    @Override
    public void onClick(View v) {
        if (keyListener != null) {
            // The cast holds because only the Buttons built in setSymbols have this view as their
            // click listener. A tap before a KeyListener is set is dropped.
            keyListener.onKeyText(((Button) v).getText().toString());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no detector set, the keys get every touch. Once the detector consumes an event, the
        // board takes the rest of that gesture from its keys.
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    @Override
    public String getSlideBoardType() {
        return "numeric";
    }

    @Override
    public int getSlideBoardWidth() {
        // Integer half of the current display width in pixels: a 1080 px display gives 540.
        return getResources().getDisplayMetrics().widthPixels / 2;
    }

    /**
     * A board is as wide as the slide that reveals it: half the screen. It takes only an exact
     * height, the frame's that the keyboard sets, and never sets the frame's height itself.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST or UNSPECIFIED height becomes exactly 0, so the board collapses rather than
        // sizing itself to fit its rows.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
        }
        // The parent's width spec is ignored entirely.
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
        // INVISIBLE also counts as not showing, although hide only ever sets GONE.
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setListener(SlideBoardListener listener) {
        this.listener = listener;
    }
}

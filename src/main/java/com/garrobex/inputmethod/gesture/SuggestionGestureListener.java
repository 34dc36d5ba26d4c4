/*
 * Opens the input bar when the user flings left across the suggestion strip. The constructor
 * builds a GestureDetector around this listener and hands it to the strip view, so the strip's
 * touch events come back here. onFling decides whether a fling counts as a mostly horizontal left
 * swipe, using the fling ratio from the settings given to setSettings, which must be called before
 * any fling arrives. onScroll claims nothing.
 */
package com.garrobex.inputmethod.gesture;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.suggestions.SuggestionStripView;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardController;

/**
 * Class which allows to listen for user gestures on suggestion strip.
 * Currently used to launch the input bar.
 */
public class SuggestionGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String logTag = SuggestionStripView.class.getSimpleName();
    private final GestureDetector detector;
    private InputBoardController inputBar;
    private KeyboardSettings settings;
    private SuggestionStripView stripView;

    public SuggestionGestureListener(Context context, SuggestionStripView stripView,
            InputBoardController inputBar) {
        this.stripView = stripView;
        this.inputBar = inputBar;
        detector = new GestureDetector(context, this);
        stripView.setGestureDetector(detector);
    }


    /**
     * Supplies the settings whose flingAngleRatio onFling reads on every fling.
     */
    public void setSettings(KeyboardSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling counts when the vertical speed is at most ratio times the horizontal speed, the
        // motion is leftward and the swipe setting is on. For example, with a ratio of 0.5,
        // velocityX -2000 and velocityY 800, 800 <= 1000 holds, so the bar opens.
        float absVelocityX = Math.abs(velocityX);
        // Negative X velocity is left swipe.
        if (Math.abs(velocityY) <= settings.flingAngleRatio * absVelocityX && velocityX < 0
                && SettingsManager.getInstance().getCurrent().swipeToInputBarEnabled) {
            // Left swipe detected, launching the input bar
            Log.d(logTag, "launching the input bar!");
            inputBar.animateBarIn(stripView, 0);
            stripView.onInputBarLaunched();
            // Returning true consumes the fling, so the detector does no further handling of it.
            return true;
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
}

/*
 * One object plays two roles. As the numeric board's KeyListener, it loads the board's symbols
 * from preferences, reloads them on a settings change and commits each tapped key's text through
 * the KeyboardListener. As a touch filter, onTouchEvent follows a two-finger gesture across
 * events, using the tracking and dragging flags and the midpoint and translation captured when the
 * second finger comes down. The sliding itself is done by the SlideBoardManager taken from
 * KeyboardController. Without a manager, every touch passes through to the keys.
 */
package com.garrobex.inputmethod.keyboard.slideboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.KeyboardListener;
import com.garrobex.keyboard.R;

import java.util.Arrays;
import java.util.List;

/**
 * Slides the keyboard sideways with a two-finger horizontal drag, snapping to the nearest board on
 * release, and types the keys of the numeric board through the keyboard listener. The service
 * makes it its main keyboard view's touch listener.
 */
public class TouchHandler implements NumericSubpanelKeyboardView.KeyListener {

    private final Context context;
    private final KeyboardListener keyListener;
    private final int touchSlop;
    private NumericSubpanelKeyboardView numericBoard;

    /**
     * Set from the second finger's down until an up or a cancel. While it is set, every event of
     * the gesture is consumed.
     */
    private boolean tracking;
    /**
     * Set once the midpoint has moved past the touch slop. Only then does the keyboard move and
     * snap.
     */
    private boolean dragging;
    private float downX;
    private float startTranslation;

    public TouchHandler(Context context, KeyboardListener keyListener) {
        this.context = context;
        this.keyListener = keyListener;
        // Distance in pixels, scaled for the display, that the fingers' midpoint must exceed
        // before a two-finger touch counts as a slide.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setNumericBoard(NumericSubpanelKeyboardView board) {
        numericBoard = board;
        board.setKeyListener(this);
        board.setSymbols(loadSymbols());
    }

    public void onSettingsChanged(KeyboardSettings settings) {
        if (numericBoard != null) {
            // A board not yet attached is skipped. setNumericBoard loads the current symbols
            // itself when the board arrives.
            numericBoard.setSymbols(loadSymbols());
        }
    }

    /** The symbols customised in settings, or the default keypad. */
    private List<String> loadSymbols() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> symbols = SettingsManager.loadList(prefs, "custom_slideboard_symbols");
        // An empty saved list falls back to the keypad from resources.
        if (symbols.isEmpty()) {
            symbols = Arrays.asList(context.getResources().getStringArray(R.array.slideboard_numpad_symbols));
        }
        return symbols;
    }

    @Override
    public void onKeyText(String text) {
        keyListener.onTextCommit(text, 0);
    }

    /**
     * Takes the keyboard view's touches first (as its touch listener). A second finger starts a
     * slide: the keys drop what the first finger pressed, and the fingers' horizontal travel moves
     * the keyboard and boards until they lift, when the slide snaps to the nearest board. Returns
     * true for the touches of a slide, so that the keys do not see them.
     */
    public boolean onTouchEvent(MotionEvent event) {
        KeyboardController controller = KeyboardController.getInstance();
        SlideBoardManager manager = controller.getSlideboardViewManager();
        if (manager == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third or later finger neither starts nor ends a slide. It is consumed only if
                // a slide is already being tracked.
                if (event.getPointerCount() != 2) {
                    return tracking;
                }
                tracking = true;
                // Midpoint of the two fingers: fingers at x=100 and x=300 give 200, the baseline
                // for dx.
                downX = (event.getX(0) + event.getX(1)) / 2;
                // Moves are applied relative to this translation, so a new slide continues from
                // wherever the keyboard already was.
                startTranslation = manager.getTranslation();
                controller.getMainKeyboardView().cancelAllOngoingEvents();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves before tracking starts, or after a finger lifts and leaves one pointer,
                // change nothing.
                if (!tracking || event.getPointerCount() < 2) {
                    return tracking;
                }
                float dx = (event.getX(0) + event.getX(1)) / 2 - downX;
                // With a slop of 24 px, a dx of 20 does nothing, while 30 starts the drag and
                // shows every board before the first move.
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    manager.showAll();
                }
                if (dragging) {
                    float half = DisplayUtils.getScreenWidth(context.getResources()) / 2f;
                    // Clamped to half the screen in either direction: on a 1080 px screen, a start
                    // of 0 and a dx of 700 gives 540.
                    manager.slideTo(Math.max(-half, Math.min(half, startTranslation + dx)), false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Read before the flags are reset, so the up that ends a slide is still consumed.
                boolean wasTracking = tracking;
                if (dragging) {
                    // A two-finger touch that never passed the slop snaps nothing, and the
                    // keyboard keeps its translation.
                    manager.snapToNearest();
                }
                tracking = false;
                dragging = false;
                return wasTracking;
            default:
                // ACTION_DOWN and ACTION_POINTER_UP land here. A single finger's touches return
                // false and go to the keys.
                return tracking;
        }
    }
}

package com.garrobex.inputmethod.keyboard.slideboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.KeyboardListener;
import com.garrobex.keyboard.R;

import java.util.Arrays;
import java.util.List;

/**
 * Slides the keyboard sideways with a two-finger horizontal drag, snapping to the nearest board on
 * release, and types the keys of the numeric board through the keyboard listener.
 */
public class TouchHandler implements NumericSubpanelKeyboardView.KeyListener {

    private final Context context;
    private final KeyboardListener keyListener;
    private final int touchSlop;
    private NumericSubpanelKeyboardView numericBoard;

    private boolean dragging;
    private float downX;
    private float startTranslation;

    public TouchHandler(Context context, KeyboardListener keyListener) {
        this.context = context;
        this.keyListener = keyListener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setNumericBoard(NumericSubpanelKeyboardView board) {
        numericBoard = board;
        board.setKeyListener(this);
        board.setSymbols(loadSymbols());
    }

    public void onSettingsChanged(KeyboardSettings settings) {
        if (numericBoard != null) {
            numericBoard.setSymbols(loadSymbols());
        }
    }

    /** The symbols customised in settings, or the default keypad. */
    private List<String> loadSymbols() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> symbols = SettingsManager.loadList(prefs, "custom_slideboard_symbols");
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
     * Takes the keyboard view's touches. Returns true while a two-finger drag slides the boards, so
     * that the keys do not see it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        SlideBoardManager manager = KeyboardController.getInstance().getSlideboardViewManager();
        if (manager == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    downX = (event.getX(0) + event.getX(1)) / 2;
                    startTranslation = manager.getTranslation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                float dx = (event.getX(0) + event.getX(1)) / 2 - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    manager.showAll();
                }
                if (dragging) {
                    manager.slideTo(startTranslation + dx, false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    manager.snapToNearest();
                    return true;
                }
                break;
        }
        return dragging;
    }
}

package com.garrobex.inputmethod.keyboard.auxbar;

import android.inputmethodservice.KeyboardView;
import android.util.Log;

import com.garrobex.inputmethod.core.BlackBerryIME;
import com.garrobex.inputmethod.core.settings2.InputLogic;
import com.garrobex.inputmethod.events.InputEvent2;
import com.garrobex.keyboard.R;

/**
 * Listener for the diacritics bar. It shows one keyboard of diacritics on the aux bar and inserts
 * the picked text.
 */
public class DiacriticsBarHandler implements KeyboardView.OnKeyboardActionListener {
    private final AuxBarView barView;
    private final BlackBerryIME ime;
    private final InputLogic editor;

    public DiacriticsBarHandler(
            BlackBerryIME ime,
            InputLogic editor,
            AuxBarView barView) {
        this.ime = ime;
        this.editor = editor;
        this.barView = barView;

        barView.setOnKeyboardActionListener(this);
    }

    public boolean isBarShowing() {
        return barView != null && barView.isBarShowing();
    }

    public int getBarHeight() {
        if (barView != null && barView.isBarShowing()) {
            return barView.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Logs and does nothing when there is no view.
     */
    public void toggle() {
        if (barView == null) {
            Log.e("DiacriticsBar", "Diacritics view is null");
            return;
        }

        if (barView.isBarShowing()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Does nothing when the bar is hidden. Otherwise the new visibility is recorded after the
     * reset.
     */
    public void hide() {
        if (isBarShowing()) {
            barView.reset();
            saveBarHeight();
        }
    }

    /**
     * Always reopens on the first keyboard.
     */
    public void show() {
        if (barView != null) {
            barView.showKeyboards(new int[]{R.xml.diacritics_arabic});
            saveBarHeight();
        } else {
            Log.e("DiacriticsBar", "Diacritics view is null");
        }
    }

    // Stores whether the bar is showing
    private void saveBarHeight() {
        // The strips make room for the bar, or take its place back.
        ime.refreshInputView();
    }

    /*
     * This is called when the user picks a diacritic character from the
     * barView.
     */
    @Override
    public void onText(CharSequence text) {
        // Inside a composing word, the text joins the word. Otherwise each char is sent through
        // the normal code input one at a time.
        editor.connection.beginBatchEdit();

        if (editor.composer.hasText()) {
            // Hard to believe that this will ever be anything other than just
            // a single character, but for generality...
            InputEvent2 textEvent = InputEvent2.newTextEvent(text, 0);
            editor.composer.processKey(textEvent);
            String composing = editor.composer.getText();
            editor.connection.setComposingText(composing, 1);
            ime.handler.postUpdate(1);
        } else {
            for (int i = 0; i < text.length(); i++) {
                ime.onCodeInput(text.charAt(i), -1, false);
            }
        }

        editor.connection.endBatchEdit();
        // The bar closes after every pick, so one opening inserts one diacritic.
        hide();
    }

    public void onActionCode(int actionCode) {
        if (actionCode == -16) {
            toggle();  // Our key, clicking/pressing toggles state.
        } else {
            hide(); // Default action, such as shift key press, hide the bar
        }
    }

    // Most of the stuff below is a stub
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Stub for KeyboardView.OnKeyboardActionListener interface
    }

    @Override
    public void onPress(int primaryCode)
    {
        // Stub for KeyboardView.OnKeyboardActionListener interface
    }

    @Override
    public void onRelease(int primaryCode)
    {
        // Stub for KeyboardView.OnKeyboardActionListener interface
    }

    @Override
    public void swipeLeft()
    {
        // Stub for KeyboardView.OnKeyboardActionListener interface
    }

    @Override
    public void swipeRight()
    {
        // Stub for KeyboardView.OnKeyboardActionListener interface
    }

    @Override
    public void swipeDown()
    {
        // Stub for KeyboardView.OnKeyboardActionListener interface
    }

    @Override
    public void swipeUp()
    {
        // Stub for KeyboardView.OnKeyboardActionListener interface
    }
}

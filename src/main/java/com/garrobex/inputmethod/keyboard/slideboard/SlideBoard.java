package com.garrobex.inputmethod.keyboard.slideboard;

/**
 * A panel that slides in beside the keyboard. The manager positions it with setXTranslation.
 */
public interface SlideBoard {
    String getSlideBoardType();

    int getSlideBoardWidth();

    void setXTranslation(float translation);

    void show();

    void hide();

    boolean isShowing();

    void setListener(SlideBoardListener listener);

    /**
     * The manager handles this by sliding back to centre.
     */
    interface SlideBoardListener {
        void onHidden();
    }

    /** Which side a slide board is open on, if any. */
    enum Side {
        CLOSED, OPEN_LEFT, OPEN_RIGHT
    }
}

/*
 * Tracks one key's press as an int state. onPress moves it from RELEASING to PRESSING, a press of
 * another key meanwhile moves it from PRESSING to CHORDING, and onRelease returns it to RELEASING
 * from any state. The query methods only read that state. toString joins the name with stateName
 * for logs, and subclasses extend stateName with their own values.
 */
package com.garrobex.inputmethod.keyboard.internal;

/**
 * Press tracker of a layout-switching key. While the key is held, another key press makes it
 * chording: the user types with the key held down, and its release switches back.
 */
public class SymbolKeyState {

    protected static final int RELEASING = 0;
    protected static final int PRESSING = 1;
    protected static final int CHORDING = 2;

    private final String name;
    protected int state = RELEASING;

    public SymbolKeyState(String name) {
        this.name = name;
    }

    public void onPress() {
        state = PRESSING;
    }

    public void onRelease() {
        state = RELEASING;
    }

    public void onOtherKeyPressed() {
        // Only a key that is still held goes chording. A released key stays RELEASING, and a
        // chording key stays chording.
        if (state == PRESSING) {
            state = CHORDING;
        }
    }

    public boolean isPressing() {
        return state == PRESSING;
    }

    public boolean isReleasing() {
        return state == RELEASING;
    }

    public boolean isChording() {
        return state == CHORDING;
    }

    protected String stateName() {
        switch (state) {
            case PRESSING:
                return "PRESSING";
            case CHORDING:
                return "CHORDING";
            // Any value not named here, including a subclass value its override does not handle,
            // reads as RELEASING.
            default:
                return "RELEASING";
        }
    }

    @Override
    public String toString() {
        return name + ":" + stateName();
    }
}

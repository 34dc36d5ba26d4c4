/*
 * Extends the base press tracker with two more values, 3 and 4, kept in the same protected state
 * field. onPressOnShifted moves the key into PRESSING_ON_SHIFTED. A press of another key then
 * turns that into IGNORING rather than CHORDING. The inherited onRelease returns either state to
 * RELEASING.
 */
package com.garrobex.inputmethod.keyboard.internal;

/**
 * Press tracker of the shift key. Besides the states of {@link SymbolKeyState}, shift can be
 * pressed on an already shifted keyboard (a second press releases the shift), and a press the
 * state machine chose to ignore is remembered so its release changes nothing.
 */
public final class ShiftKeyState extends SymbolKeyState {

    /**
     * Numbered after the base class's 0 to 2 so that the values never collide in the shared field.
     */
    private static final int PRESSING_ON_SHIFTED = 3;
    private static final int IGNORING = 4;

    public ShiftKeyState(String name) {
        super(name);
    }

    public void onPressOnShifted() {
        state = PRESSING_ON_SHIFTED;
    }

    @Override
    public void onOtherKeyPressed() {
        // Only the shifted press becomes IGNORING. A plain press still becomes CHORDING through
        // the base class, and IGNORING itself stays unchanged.
        if (state == PRESSING_ON_SHIFTED) {
            state = IGNORING;
        } else {
            super.onOtherKeyPressed();
        }
    }

    public boolean isPressingOnShifted() {
        return state == PRESSING_ON_SHIFTED;
    }

    public boolean isIgnoring() {
        return state == IGNORING;
    }

    @Override
    protected String stateName() {
        switch (state) {
            case PRESSING_ON_SHIFTED:
                return "PRESSING_ON_SHIFTED";
            case IGNORING:
                return "IGNORING";
            default:
                return super.stateName();
        }
    }
}

/*
 * Names the five places a corner hint can be shown, each with a text label that toString returns
 * and an int value; getValue and fromValue convert between a constant and its value.
 */
package com.garrobex.inputmethod.keyboard;

public enum CornerHintStyle {

    HIDDEN("hidden", 0),
    TOP_RIGHT_CORNER("topRightCorner", 1),
    TOP_LEFT_CORNER("topLeftCorner", 2),
    BOTTOM_RIGHT_CORNER("bottomRightCorner", 3),
    BOTTOM_LEFT_CORNER("bottomLeftCorner", 4),
    ;

    private final String label;
    private final int value;

    CornerHintStyle(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

    public static CornerHintStyle fromValue(int value) {
        switch (value) {
            case 0:
                return HIDDEN;
            case 1:
                return TOP_RIGHT_CORNER;
            case 2:
                return TOP_LEFT_CORNER;
            case 3:
                return BOTTOM_RIGHT_CORNER;
            case 4:
                return BOTTOM_LEFT_CORNER;
            default:
                // Only 0 to 4 have a constant, so fromValue(5) or fromValue(-1) throws here
                // instead of returning null.
                throw new IllegalArgumentException("Invalid display style value: " + value);
        }
    }
}

/*
 * Finds the key under a touch point on the keyboard given to setKeyboard. The point is shifted by
 * the stored integer offsets, and the nearby keys that contain it are compared by squared distance
 * to their edge. Until setKeyboard has been called, getKeyAt returns null.
 */
package com.garrobex.inputmethod.keyboard;

public class KeyDetector {

    private Keyboard2 keyboard;

    private final int squaredTouchSlop;
    private final int squaredProximitySlop;

    private int offsetX;
    private int offsetY;

    public KeyDetector() {
        this(0.0F, 0.0F);
    }

    public KeyDetector(float touchSlop, float proximitySlop) {
        // The slops are squared and then truncated, so a touch slop of 3.5 is stored as 12 (from
        // 12.25).
        squaredTouchSlop = (int) (touchSlop * touchSlop);
        squaredProximitySlop = (int) (proximitySlop * proximitySlop);
    }

    public void setKeyboard(Keyboard2 keyboard, float offsetX, float offsetY) {
        if (keyboard == null) {
            throw new NullPointerException();
        }
        // The offsets are truncated, so 12.7 becomes 12 and every touch point is shifted by 12.
        this.offsetX = (int) offsetX;
        this.offsetY = (int) offsetY;
        this.keyboard = keyboard;
    }

    /**
     * True picks the proximity slop and false the touch slop; the no-argument constructor makes
     * both 0.
     */
    public int getSquaredSlop(boolean largestSlop) {
        return largestSlop ? squaredProximitySlop : squaredTouchSlop;
    }

    public int getTouchX(int x) {
        return x + offsetX;
    }

    public int getTouchY(int y) {
        return y + offsetY;
    }

    public boolean isSlideEnabled() {
        return false;
    }

    public Keyboard2 getKeyboard() {
        return keyboard;
    }

    public Key getKeyAt(final int x, final int y) {
        if (keyboard == null) {
            return null;
        }

        final int touchX = getTouchX(x);
        final int touchY = getTouchY(y);

        Key bestKey = null;

        // No distance can exceed Integer.MAX_VALUE, so the first key that contains the point is
        // always taken.
        int minDistance = Integer.MAX_VALUE;

        for (Key key : keyboard.getNearbyKeys(touchX, touchY)) {
            if (key.isOnKey(touchX, touchY)) {
                final int distance = key.squaredDistanceToEdge(touchX, touchY);

                // On equal distance the key with the higher code wins.
                if (distance > minDistance ||
                        (bestKey != null && distance >= minDistance &&
                                key.getCode() <= bestKey.getCode())) {
                    continue;
                }

                // For key A (code 97, distance 4) and key B (code 98, distance 4), B replaces A,
                // and a later key at distance 9 is skipped. If no nearby key contains the point,
                // null is returned.
                bestKey = key;
                minDistance = distance;
            }
        }
        return bestKey;
    }
}

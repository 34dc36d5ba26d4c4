package com.garrobex.inputmethod.core.utils;

/**
 * Class containing useful geometric functions.
 * @hide
 */
public final class GeometryUtils {

    /**
     * Calculate the distance between two points.
     * @param x1 Destination point X coordinate (in pixels)
     * @param y1 Destination point Y coordinate (in pixels)
     * @param x2 Source point X coordinate (in pixels)
     * @param y2 Source point Y coordinate (in pixels)
     * @return The distance between the two points in Pixels
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        // Computed in double and narrowed to float.
        return (float)Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
    }

    /**
     * Calculate the minimum distance between a point and a rectangle.
     * @param x The point X coordinate (in pixels)
     * @param y The point Y coordinate (in pixels)
     * @param rectX Destination rectangle left coordinate (in pixels)
     * @param rectY Destination rectangle top coordinate (in pixels)
     * @param width Destination rectangle width (in pixels)
     * @param height Destination rectangle height (in pixels)
     * @return If the point is inside the rectangle returns 0, else return the minimum distance between
     * the point and the rectangle
     */
    public static float distanceToRect(float x, float y, float rectX, float rectY, float width, float height) {
        final float rectRight = rectX + width;
        final float rectBottom = rectY + height;

        // The plane splits into nine regions around the rectangle, with edges counting as inside.
        // Corner regions measure to the nearest corner, and side regions measure the straight gap.
        // For a 10 by 10 rectangle at 0,0, point (13, 14) is 5 from corner (10, 10).
        if (x < rectX) {

            if (y < rectY)
                return distance(x, y, rectX, rectY);
            else if (y >= rectY && y <= rectBottom)
                return (rectX - x);
            else
                return distance(x, y, rectX, (rectBottom));

        } else if (x >= rectX && x <= rectRight) {

            if (y < rectY)
                return (rectY - y);
            else if (y >= rectY && y <= rectBottom)
                return 0f;
            else
                return (y - rectBottom);

        } else {

            if (y < rectY)
                return distance(x, y, (rectRight), rectY);
            else if (y >= rectY && y <= rectBottom)
                return (x - (rectRight));
            else
                return distance(x, y, (rectRight), (rectBottom));

        }
    }
}

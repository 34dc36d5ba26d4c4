/*
 * Indexes keys by grid cell for fast proximity lookup: each cell holds every key whose reach
 * touches the cell, the reach being the key's rectangle plus half a gap plus the proximity
 * distance. The cell table is built lazily from the shared key list on the first query and dropped
 * by invalidate, so the next query sees replaced keys. Both methods are synchronized, so a rebuild
 * cannot race a lookup.
 */
package com.garrobex.inputmethod.keyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Proximity grid over a keyboard: the keyboard is cut into cells, and each cell lists the keys
 * that lie within the proximity distance of it. Hit testing and the prediction engine then look
 * only at the keys near a touch. The grid is built on first use from the live key list and
 * rebuilt after {@link #invalidate()}, so replaced keys are picked up.
 */
public class KeyGrid {

    private final String locale;
    private final int cellWidth;
    private final int cellHeight;
    private final int columns;
    private final int rows;
    private final int verticalGap;
    private final int horizontalGap;
    private final List<Key> keys;
    private final int proximity;

    private List<Key>[] cells;

    /**
     * @param width keyboard width in pixels
     * @param height keyboard height in pixels
     * @param keys the keyboard's key list, read again at each rebuild
     * @param proximity how far (pixels) outside a key's touch area a touch still counts as near it
     */
    public KeyGrid(String locale, int cellWidth, int cellHeight, int width, int height,
            int verticalGap, int horizontalGap, List<Key> keys, int proximity) {
        this.locale = locale;
        // Cell sizes below 1 are raised to 1, so the divisions below never divide by zero.
        this.cellWidth = Math.max(1, cellWidth);
        this.cellHeight = Math.max(1, cellHeight);
        // Ceiling division, so the last partial cell is covered. Example: width 1080 with cell
        // width 100 gives 11 columns.
        this.columns = Math.max(1, (width + this.cellWidth - 1) / this.cellWidth);
        this.rows = Math.max(1, (height + this.cellHeight - 1) / this.cellHeight);
        this.verticalGap = verticalGap;
        this.horizontalGap = horizontalGap;
        this.keys = keys;
        this.proximity = proximity;
    }

    /** Drop the grid; the next query rebuilds it from the key list. */
    public synchronized void invalidate() {
        cells = null;
    }

    /** The keys near the point, in key-list order; empty, never null. Points off the grid clamp. */
    public synchronized List<Key> getNearbyKeys(int x, int y) {
        if (cells == null) {
            build();
        }
        // Clamping maps points left of, right of, above or below the keyboard to the nearest edge
        // cell.
        int column = Math.max(0, Math.min(x / cellWidth, columns - 1));
        int row = Math.max(0, Math.min(y / cellHeight, rows - 1));
        // The returned list is unmodifiable and is shared with later calls until the next
        // invalidate.
        return cells[row * columns + column];
    }

    @SuppressWarnings("unchecked")
    private void build() {
        List<Key>[] grid = new List[columns * rows];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new ArrayList<>();
        }
        // A key reaches half a gap beyond its rectangle, then the proximity distance beyond that.
        int reachX = horizontalGap / 2 + proximity;
        int reachY = verticalGap / 2 + proximity;
        for (Key key : keys) {
            // Example: a key at x 200 with width 100, gap 10 and proximity 20 gives reach 25 and
            // spans columns 175/100 = 1 to 324/100 = 3 with cell width 100.
            int left = Math.max(0, (key.getX() - reachX) / cellWidth);
            int right = Math.min(columns - 1, (key.getX() + key.getWidth() + reachX - 1) / cellWidth);
            int top = Math.max(0, (key.getY() - reachY) / cellHeight);
            int bottom = Math.min(rows - 1, (key.getY() + key.getHeight() + reachY - 1) / cellHeight);
            for (int row = top; row <= bottom; row++) {
                for (int column = left; column <= right; column++) {
                    grid[row * columns + column].add(key);
                }
            }
        }
        for (int i = 0; i < grid.length; i++) {
            // Wrapped so callers cannot change a cell through the returned list.
            grid[i] = Collections.unmodifiableList(grid[i]);
        }
        cells = grid;
    }

    @Override
    public String toString() {
        return "KeyGrid[" + locale + " " + columns + "x" + rows + "]";
    }
}

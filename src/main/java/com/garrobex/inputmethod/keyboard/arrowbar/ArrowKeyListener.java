/*
 * Callback contract through which the arrow bar's keys report a cursor move home, end, left or
 * right by a count.
 */
package com.garrobex.inputmethod.keyboard.arrowbar;

/**
 * Receives the moves of the arrow bar's keys, each with the number of positions to move.
 */
public interface ArrowKeyListener {
    void moveHome(int count);

    void moveEnd(int count);

    void moveLeft(int count);

    void moveRight(int count);
}

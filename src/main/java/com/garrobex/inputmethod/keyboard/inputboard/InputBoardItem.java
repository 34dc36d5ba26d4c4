/*
 * Contract for one bar entry that the controller toggles and tracks by its key code.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

public interface InputBoardItem {
    void refresh();
    int getKeyCode();
    void hide();
    void show();
    boolean isShown();
    boolean isActive();
}

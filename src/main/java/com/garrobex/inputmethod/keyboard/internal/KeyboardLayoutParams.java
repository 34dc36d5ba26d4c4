/*
 * Mutable holder with public fields that the layout parser fills and the Keyboard2 constructor
 * reads. It has no logic, so a field left unset stays at 0 or null, or at its empty collection.
 */
package com.garrobex.inputmethod.keyboard.internal;

import android.util.SparseArray;

import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.KeyboardId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the layout parser gathers for one keyboard, handed to the Keyboard2 constructor. Sizes are
 * pixels. mLayoutWidth and mLayoutHeight are the keyboard's width and height (the grid and the engine
 * measure in pixels); mKeyboardMode and mKeyWidthUnit are the horizontal and vertical gaps that a
 * rebuilt key is placed with.
 */
public class KeyboardLayoutParams {
    public KeyboardId mId;
    public int mGridWidth;
    public int mLayoutHeight;
    public int mLayoutWidth;
    public int mMaxKeyWidth;
    public int mMaxKeyHeight;
    public int mHorizontalGap;
    public int mVerticalGap;
    public int mKeyboardWidth;
    public int mKeyboardHeight;
    public KeyboardTextSet mTextsSet;
    public int mKeyPadding;
    public int mVerticalKeyGap;
    public int mKeyHeight;
    public int mKeyWidthUnit;
    public int mKeyboardMode;
    /** Keys of the hardware mapping, by scan code. */
    public SparseArray<Key> mKeysByCode = new SparseArray<>();
    /**
     * The key collections start empty rather than null, so the parser can add to them without
     * checks.
     */
    public Collection<Key> mKeys = new ArrayList<>();
    public List<Key> mTopKeys = new ArrayList<>();
    public List<Key> mBottomKeys = new ArrayList<>();
    public KeyboardLayoutInfo mLayoutInfo;
    public int mKeyGridCellWidth;
    public int mKeyGridCellHeight;
    /** Proximity distance of the key grid, in pixels. */
    public int mKeyGridConfig;
    public MultiTapTable mMultiTapTable;
    public boolean mAllowsLetterInput;
}

/*
 * Derives screen and keyboard pixel sizes from the display metrics and dimension resources. Each
 * keyboard size is the default size capped by a configured limit: a fixed maximum width, and a
 * share of the screen height.
 */
package com.garrobex.inputmethod.core.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.garrobex.keyboard.R;

/**
 * Screen and keyboard sizes in pixels. The keyboard spans the screen up to a maximum width, and
 * takes its default height up to a share of the screen height.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static DisplayMetrics getDisplayInfo(final Resources res) {
        return res.getDisplayMetrics();
    }

    public static float getDensity(final Resources res) {
        return res.getDisplayMetrics().density;
    }

    public static int getScreenWidth(final Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(final Resources res) {
        return res.getDisplayMetrics().heightPixels;
    }

    public static int getDefaultKeyboardWidth(final Resources res) {
        return getScreenWidth(res);
    }

    public static int getKeyboardWidth(final Resources res) {
        // For example, a 1080 px wide screen with a 960 px maximum gives 960; on a narrower screen
        // the full width is used.
        return Math.min(getDefaultKeyboardWidth(res), res.getDimensionPixelSize(R.dimen.config_max_keyboard_width));
    }

    public static int getDefaultKeyboardHeight(final Resources res) {
        return res.getDimensionPixelSize(R.dimen.config_default_keyboard_height);
    }

    public static int getKeyboardHeight(final Resources res) {
        final int screenHeight = getScreenHeight(res);
        // With both bases set to the screen height, a 50% or 50%p fraction on a 2000 px screen
        // gives 1000 px, which the cast then truncates.
        final int max = (int) res.getFraction(R.fraction.config_max_keyboard_height, screenHeight, screenHeight);
        // The configured default height is used unless it exceeds that share of the screen.
        return Math.min(getDefaultKeyboardHeight(res), max);
    }

    /** The value of a fraction resource, 1.0 for 100%. */
    public static float scaleFromResource(final Resources res, final int fractionId) {
        // Bases of 1 make both the plain and the parent-relative forms come out as a plain factor.
        return res.getFraction(fractionId, 1, 1);
    }
}

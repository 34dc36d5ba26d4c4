/*
 * Builds the cursor and composing-text geometry an input method receives from a TextView.
 * getCursorAnchorInfo works out one shift from layout coordinates to the TextView's scrolled local
 * coordinates. It records the selection, the screen transform, per-character boxes for the
 * composing text and the insertion marker in a CursorAnchorInfo.Builder. Each box corner, and the
 * marker's top and bottom, goes through isPointVisible, which climbs the view hierarchy to choose
 * the visible and invisible region flags. The method returns null until the TextView has a layout
 * with at least one line.
 */
package com.garrobex.inputmethod.core.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.CursorAnchorInfo;
import android.widget.TextView;

/**
 * This class provides a helper method to produce {@link android.view.inputmethod.CursorAnchorInfo}
 * from {@link android.widget.TextView}.
 * @hide
 */
public final class CursorAnchorInfoUtils {

    /**
     * Checks whether the given point is visible.
     *
     * @param view View containing the point.
     * @param x x-coordinate in the coordinates of the view.
     * @param y y-coordinate in the coordinates of the view.
     * @return true if the point (x, y) is visible.
     */
    private static boolean isPointVisible(final View view, final float x, final float y) {
        // The point starts in the view's visible local coordinates, so the view's own scroll is
        // not subtracted. Each pass maps the point into the next ancestor by applying the child's
        // transform and adding its left and top, then subtracts that ancestor's scroll. Example: x
        // 10 in a child at left 20, inside a parent scrolled by 8, becomes 30 and then 22 before
        // it is checked against the parent's width.
        float[] point = new float[] {x, y};
        View currentView = view;
        while (currentView != null) {
            if (currentView != view) {
                point[0] -= currentView.getScrollX();
                point[1] -= currentView.getScrollY();
            }
            // Edges count as inside, so x equal to the width still passes; a level that clips the
            // point ends the walk with false.
            if (point[0] < 0 || point[1] < 0 || point[0] > currentView.getWidth()
                    || point[1] > currentView.getHeight()) {
                return false;
            }
            if (!currentView.getMatrix().isIdentity()) {
                currentView.getMatrix().mapPoints(point);
            }
            point[0] += currentView.getLeft();
            point[1] += currentView.getTop();
            final ViewParent parent = currentView.getParent();
            // The walk stops at the first parent that is not a View; reaching it without any
            // clipping means the point is visible.
            currentView = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    /**
     * Encapsulates {@link CursorAnchorInfo} from {@link TextView}.
     * @return A non-null object to notify cursor anchors to input method,
     *         or null if {@link TextView} is not ready to produce the
     *         CursorAnchorInfo
     */
    public static CursorAnchorInfo getCursorAnchorInfo(final TextView textView) {
        final Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }

        final CursorAnchorInfo.Builder builder = new CursorAnchorInfo.Builder();

        final int selectionStart = textView.getSelectionStart();
        final int selectionEnd = textView.getSelectionEnd();
        builder.setSelectionRange(selectionStart, selectionEnd);

        // Copies the view's matrix so the translation to the on-screen location does not change
        // the matrix the view returned.
        final Matrix matrix = new Matrix(textView.getMatrix());
        final int[] locationOnScreen = new int[2];
        textView.getLocationOnScreen(locationOnScreen);
        matrix.postTranslate(locationOnScreen[0], locationOnScreen[1]);
        builder.setMatrix(matrix);

        if (layout.getLineCount() == 0) {
            return null;
        }

        // Compare the layout line bounds with the TextView line bounds to get the offset between them.
        Rect layoutLineBounds = new Rect();
        Rect textViewLineBounds = new Rect();

        layout.getLineBounds(0, layoutLineBounds);
        textView.getLineBounds(0, textViewLineBounds);

        // Here s* denotes TextView local coordinates, and l* denotes layout local coordinates
        final float sToLTransX =
                textViewLineBounds.left - layoutLineBounds.left - textView.getScrollX();
        final float sToLTransY =
                textViewLineBounds.top  - layoutLineBounds.top - textView.getScrollY();

        final CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            // Start begins at the text length and end at 0, so any composing span widens the
            // range. Several spans merge into one covering range. With no span the start stays at
            // or above the end, and no composing text is reported.
            int composingTextStart = text.length();
            int composingTextEnd = 0;
            final Spannable sp = (Spannable) text;
            final Object[] spans = sp.getSpans(0, text.length(), Object.class);
            for (Object span : spans) {
                if ((sp.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                    composingTextStart = Math.min(composingTextStart,
                            sp.getSpanStart(span));
                    composingTextEnd = Math.max(composingTextEnd, sp.getSpanEnd(span));
                }
            }
            final boolean hasComposingText =
                    (0 <= composingTextStart && composingTextStart < composingTextEnd);
            if (hasComposingText) {
                final CharSequence composingText = text.subSequence(composingTextStart,
                        composingTextEnd);
                builder.setComposingText(composingTextStart, composingText);
                // Each layout line touched by the composing text is handled on its own.
                final int minLine = layout.getLineForOffset(composingTextStart);
                // Uses the last composing character rather than the end offset, so an end that
                // sits at a line's start does not pull in the following line.
                final int maxLine = layout.getLineForOffset(composingTextEnd - 1);
                for (int line = minLine; line <= maxLine; ++line) {
                    final int lineStart = layout.getLineStart(line);
                    final int lineEnd = layout.getLineEnd(line);
                    final int offsetStart = Math.max(lineStart, composingTextStart);
                    final int offsetEnd = Math.min(lineEnd, composingTextEnd);
                    final boolean ltrLine = layout.getParagraphDirection(line) ==
                        Layout.DIR_LEFT_TO_RIGHT;
                    // getTextWidths fills one advance per char of the clipped range, indexed from
                    // offsetStart.
                    final float[] widths = new float[offsetEnd - offsetStart];
                    layout.getPaint().getTextWidths(text, offsetStart, offsetEnd, widths);
                    final float top = layout.getLineTop(line);
                    final float bottom = layout.getLineBottom(line);
                    for (int offset = offsetStart; offset < offsetEnd; ++offset) {
                        final float charWidth = widths[offset - offsetStart];
                        final boolean isRtl = layout.isRtlCharAt(offset);
                        final float primary = layout.getPrimaryHorizontal(offset);
                        final float secondary = layout.getSecondaryHorizontal(offset);
                        final float left;
                        final float right;
                        // The line direction and the character direction decide whether the
                        // primary or the secondary horizontal is taken as the character's edge,
                        // and the width extends it. Example: an LTR character on an LTR line with
                        // primary 40 and width 12 spans 40 to 52.
                        if (ltrLine) {
                            if (isRtl) {
                                left = secondary - charWidth;
                                right = secondary;
                            } else {
                                left = primary;
                                right = primary + charWidth;
                            }
                        } else {
                            if (!isRtl) {
                                left = secondary;
                                right = secondary + charWidth;
                            } else {
                                left = primary - charWidth;
                                right = primary;
                            }
                        }

                        final float localLeft = left + sToLTransX;
                        final float localRight = right + sToLTransX;
                        final float localTop = top + sToLTransY;
                        final float localBottom = bottom + sToLTransY;

                        final boolean isTopLeftVisible =
                                isPointVisible(textView, localLeft, localTop);
                        final boolean isBottomRightVisible =
                                isPointVisible(textView, localRight, localBottom);

                        // Only the top-left and bottom-right corners are tested. Both visible sets
                        // only the visible flag, neither visible sets only the invisible flag, and
                        // one of each sets both.
                        int flags = 0;
                        if (isTopLeftVisible || isBottomRightVisible) {
                            flags |= android.view.inputmethod.CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION;
                        }
                        if (!isTopLeftVisible || !isBottomRightVisible) {
                            flags |= android.view.inputmethod.CursorAnchorInfo.FLAG_HAS_INVISIBLE_REGION;
                        }
                        if (isRtl) {
                            flags |= android.view.inputmethod.CursorAnchorInfo.FLAG_IS_RTL;
                        }
                        builder.addCharacterBounds(offset, localLeft, localTop, localRight,
                                localBottom, flags);
                    }
                }
            }
        }

        // getSelectionStart is negative when there is no selection, and then no insertion marker
        // is set. The marker uses the selection start's primary horizontal and the top, baseline
        // and bottom of its line.
        if (selectionStart >= 0) {
            final int offset = selectionStart;
            final float localLeft = layout.getPrimaryHorizontal(offset) + sToLTransX;
            final float localTop = layout.getLineTop(layout.getLineForOffset(offset)) + sToLTransY;
            final float localBottom = layout.getLineBottom(layout.getLineForOffset(offset))
                    + sToLTransY;
            final float localBaseLine = layout.getLineBaseline(layout.getLineForOffset(offset))
                    + sToLTransY;
            final boolean isTopVisible = isPointVisible(textView, localLeft, localTop);
            final boolean isBottomVisible = isPointVisible(textView, localLeft, localBottom);

            int flags = 0;
            if (isTopVisible || isBottomVisible) {
                flags |= android.view.inputmethod.CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION;
            }
            if (!isTopVisible || !isBottomVisible) {
                flags |= android.view.inputmethod.CursorAnchorInfo.FLAG_HAS_INVISIBLE_REGION;
            }
            if (layout.isRtlCharAt(offset)) {
                flags |= android.view.inputmethod.CursorAnchorInfo.FLAG_IS_RTL;
            }
            builder.setInsertionMarkerLocation(localLeft, localTop, localBaseLine, localBottom,
                    flags);
        }
        return builder.build();
    }
}

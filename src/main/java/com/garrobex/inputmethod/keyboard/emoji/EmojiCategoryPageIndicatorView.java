/*
 * Draws a track with a bar over it that marks the current page of the emoji category. setColors,
 * setIndicatorOffsets and setPagePosition store state and call invalidate, and onDraw reads that
 * state on the next frame. Because setPagePosition takes a fractional scroll offset, repeated
 * calls during a scroll slide the bar between page slots instead of jumping.
 */
package com.garrobex.inputmethod.keyboard.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The strip under the emoji category tabs that shows which page of the current category is shown:
 * a bar one page wide that follows the pager while it scrolls.
 */
public class EmojiCategoryPageIndicatorView extends View {

    private final Paint paint = new Paint();
    private int selectedColor;
    private int unselectedColor;
    private int indicatorColor;
    /**
     * Fractions of the view's width and height, not pixels; onDraw multiplies them in.
     */
    private float offsetX;
    private float offsetY;
    private int pageCount;
    /**
     * Page index plus scroll offset, e.g. page 1 with offset 0.5 gives 1.5.
     */
    private float position;

    public EmojiCategoryPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param selected the strip's colour when the category has one page
     * @param unselected the track behind the bar
     * @param indicator the bar
     */
    public void setColors(int selected, int unselected, int indicator) {
        selectedColor = selected;
        unselectedColor = unselected;
        indicatorColor = indicator;
        invalidate();
    }

    /** Shifts the bar by these fractions of the view's width and height. */
    public void setIndicatorOffsets(float x, float y) {
        offsetX = x;
        offsetY = y;
        invalidate();
    }

    /** @param offset how far (-1 to 1) the pager has scrolled from the page */
    public void setPagePosition(int count, int page, float offset) {
        pageCount = count;
        position = page + offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // Zero or one page fills the whole strip with selectedColor, which also keeps the barWidth
        // division away from zero pages.
        if (pageCount <= 1) {
            paint.setColor(selectedColor);
            canvas.drawRect(0, 0, width, height, paint);
            return;
        }
        paint.setColor(unselectedColor);
        canvas.drawRect(0, 0, width, height, paint);
        final float barWidth = (float) width / pageCount;
        // Example: width 300 and 3 pages give a 100 px bar; position 1.5 with offsetX 0 puts its
        // left edge at 150.
        final float left = position * barWidth + offsetX * width;
        // The bar always reaches the bottom edge, so offsetY only trims it from above.
        final float top = offsetY * height;
        paint.setColor(indicatorColor);
        canvas.drawRect(left, top, left + barWidth, height, paint);
    }
}

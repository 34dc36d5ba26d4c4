package com.garrobex.inputmethod.keyboard.emoji;

import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.keyboard.R;

/**
 * Helper class to calculate and set dimensions for emoji views
 */
final class EmojiPageLayout
{
    public final int keyHeight;
    public final int keyboardWidth;
    public final int keyboardHeight;
    public final int pagerHeight;
    public final int pageHeight;
    public final int verticalGap;
    private final int pagerBottomMargin;
    private final int topPadding;
    private final int bottomPadding;
    private final int horizontalGap;
    private final int categoryIndicatorHeight;

    public EmojiPageLayout(Resources resources)
    {
        int height = DisplayUtils.getKeyboardHeight(resources);
        int width = DisplayUtils.getDefaultKeyboardWidth(resources);
        categoryIndicatorHeight = (int) resources.getDimension(R.dimen.config_emoji_category_page_id_height);
        keyboardWidth = DisplayUtils.getKeyboardWidth(resources);
        keyboardHeight = height;
        // The pager gets the keyboard height minus the suggestion strip and the category
        // indicator.
        pagerHeight = height - resources.getDimensionPixelSize(R.dimen.config_suggestions_strip_height)
                - categoryIndicatorHeight;
        pagerBottomMargin = 0;
        // pageHeight is one pixel less than pagerHeight, because pagerBottomMargin is always 0
        // here.
        pageHeight = pagerHeight - pagerBottomMargin - 1;
        bottomPadding = (int) resources.getFraction(R.fraction.config_keyboard_bottom_padding_holo, height, height);
        topPadding = (int) resources.getFraction(R.fraction.config_keyboard_top_padding_holo, height, height);
        // The gap is scaled from the default keyboard width, not from keyboardWidth.
        horizontalGap = (int) resources.getFraction(R.fraction.config_key_horizontal_gap_holo, width, width);
        verticalGap = (int) resources.getFraction(R.fraction.config_key_vertical_gap_holo, height, height);
        // The keyboard height is split across four rows. Example: with height 800, bottom 20, top
        // 10 and gap 40, this gives 810/4 - 20/2 = 202 - 10 = 192, since integer division
        // truncates.
        keyHeight = (height - bottomPadding - topPadding + verticalGap)/4 - (verticalGap - bottomPadding)/2;
    }

    /**
     * Adjust the height and bottom margin of the pager to fit the layout
     * @param pager the emoji page view pager to adjust
     */
    public void applyPagerLayout(ViewPager pager)
    {
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) pager.getLayoutParams();
        // Uses pageHeight, not pagerHeight.
        layout.height = pageHeight;
        layout.bottomMargin = pagerBottomMargin;
        pager.setLayoutParams(layout);
    }

    /**
     * Adjust the height of the category tab strip to fit the layout
     * @param categoryIndicator the view that acts as category indicator
     */
    public void applyCategoryIndicatorLayout(View categoryIndicator)
    {
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) categoryIndicator
                .getLayoutParams();
        layout.height = categoryIndicatorHeight;
        categoryIndicator.setLayoutParams(layout);
    }
}

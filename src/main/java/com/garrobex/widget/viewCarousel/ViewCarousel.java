/*
 * Wraps a ViewPager with a bottom overlay bar whose controls depend on a bit mask the caller
 * chooses and on the current page. A supplied ViewPagesAdapter is adapted into a PagerAdapter.
 * Every page selection, and every call to setAdapter or setOverlayOptions, reruns updateOverlay.
 * The pager's page-change callbacks are forwarded to every registered Listener. Skip and done
 * clicks reach the same listeners through onPageAction, while back and next only move the pager.
 */
package com.garrobex.widget.viewCarousel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.core.common.ViewPagesAdapter;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages that the user swipes through, with an overlay bar under them: a page indicator and
 * buttons. The "done" button reports page action {@link #ACTION_DONE}, "skip" reports
 * {@link #ACTION_SKIP}.
 */
public class ViewCarousel extends FrameLayout {
    /** Overlay option bits for {@link #setOverlayOptions(int)}. */
    public static final int OVERLAY_INDICATOR = 1;
    /**
     * Powers of two, so options combine with |; for example OVERLAY_INDICATOR | OVERLAY_NEXT |
     * OVERLAY_DONE = 13.
     */
    public static final int OVERLAY_SKIP = 2;
    public static final int OVERLAY_NEXT = 4;
    public static final int OVERLAY_DONE = 8;
    public static final int OVERLAY_BACK = 16;

    /**
     * Passed as the argument of Listener.onPageAction, not as a page index.
     */
    public static final int ACTION_DONE = 1;
    public static final int ACTION_SKIP = 2;

    /** Hears page changes and the overlay's actions. */
    public interface Listener extends ViewPager.OnPageChangeListener {
        void onPageAction(int page);
    }

    /**
     * Listeners are only ever added here; nothing removes them.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final ViewPager pager;
    private final LinearLayout overlay;
    private final TextView indicator;
    private final Button backButton;
    private final Button skipButton;
    private final Button nextButton;
    private final Button doneButton;
    /**
     * Starts at 0, so the whole overlay stays hidden until setOverlayOptions is called.
     */
    private int overlayOptions;
    /**
     * Used only to read the page count in updateOverlay; null before setAdapter.
     */
    private ViewPagesAdapter pages;

    public ViewCarousel(Context context) {
        this(context, null);
    }

    public ViewCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(R.id.view_carousel_pager);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay = new LinearLayout(context);
        overlay.setGravity(Gravity.CENTER_VERTICAL);
        // The order of creation sets the left-to-right order in the bar: back, skip, the
        // stretching indicator, next, done.
        backButton = addButton(R.string.view_carousel_back);
        skipButton = addButton(R.string.view_carousel_skip);
        indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the indicator take whatever space the buttons leave.
        overlay.addView(indicator, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1f));
        nextButton = addButton(R.string.view_carousel_next);
        doneButton = addButton(R.string.view_carousel_done);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                for (Listener l : listeners) {
                    l.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The overlay is refreshed before listeners hear of the new page, so they already
                // see it updated.
                updateOverlay();
                for (Listener l : listeners) {
                    l.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (Listener l : listeners) {
                    l.onPageScrollStateChanged(state);
                }
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button shows only when page > 0 (if OVERLAY_BACK is set), which keeps
                // the target index from going below 0.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next button is hidden on the last page, so the target index stays below the
                // page count.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                firePageAction(ACTION_SKIP);
            }
        });
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                firePageAction(ACTION_DONE);
            }
        });
    }

    private Button addButton(int textRes) {
        final Button button = new Button(getContext());
        button.setText(textRes);
        overlay.addView(button);
        return button;
    }

    private void firePageAction(int action) {
        // Iterates over a copy, so a listener can call addListener during the callback without a
        // ConcurrentModificationException.
        for (Listener l : new ArrayList<>(listeners)) {
            l.onPageAction(action);
        }
    }

    /** Which parts of the overlay show: a mask of the OVERLAY_* bits. */
    public void setOverlayOptions(int options) {
        overlayOptions = options;
        updateOverlay();
    }

    /** Space kept between the pages and the bottom edge, where the overlay sits. */
    public void setMarginBelowOverlayDp(int dp) {
        // The cast holds because the constructor added the pager with this FrameLayout's
        // LayoutParams.
        final LayoutParams lp = (LayoutParams) pager.getLayoutParams();
        // Converts dp to pixels using the display density; for example, 48 dp at density 2.0
        // becomes 96 px, truncated by the int cast.
        lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
        pager.setLayoutParams(lp);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setAdapter(final ViewPagesAdapter adapter) {
        pages = adapter;
        // Each page view is made fresh with a null convertView and serves as its own key object.
        // This is why isViewFromObject compares identity and destroyItem casts the object back to
        // View.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final View view = adapter.getView(position, null, container);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Refreshes the overlay for the new page count right away, without waiting for a page
        // change.
        updateOverlay();
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    private void updateOverlay() {
        // With no adapter, count is 0, page is 0 and last is true, so only the done button could
        // show and the indicator hides.
        final int count = pages == null ? 0 : pages.getCount();
        final int page = pager.getCurrentItem();
        // With a count of 3: page 0 shows skip and next, page 1 also shows back, and page 2 shows
        // back and done.
        final boolean last = page >= count - 1;
        show(indicator, OVERLAY_INDICATOR, count > 0);
        // Formats page + 1 and count into the string resource, so the first of 3 pages passes 1
        // and 3.
        indicator.setText(getResources().getString(R.string.view_carousel_page_indicator,
                page + 1, count));
        show(backButton, OVERLAY_BACK, page > 0);
        show(skipButton, OVERLAY_SKIP, !last);
        show(nextButton, OVERLAY_NEXT, !last);
        show(doneButton, OVERLAY_DONE, last);
    }

    private void show(View view, int option, boolean when) {
        // A control shows only when its option bit is set and its page condition holds.
        view.setVisibility((overlayOptions & option) != 0 && when ? VISIBLE : GONE);
    }
}

/*
 * Supplies the emoji pager with one EmojiPageKeyboardView per absolute page position, taking each
 * page's keyboard from the category manager. Live views are kept in a SparseArray keyed by
 * position. That array is filled in instantiateItem and emptied in destroyItem or setPrimaryItem.
 * The recents page is fetched once at construction and updated in place as emojis are recorded.
 * Flags set by the palette owner decide whether destroyItem detaches a view after the palette is
 * destroyed.
 */
package com.garrobex.inputmethod.keyboard.emoji;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.keyboard.R;

/**
 * An adapter which provides the pages for the emoji palette
 */
final class EmojiPagerAdapter extends PagerAdapter
{
    /**
     * Holds at most one view per position. A stale view at a position is freed before a new one
     * replaces it.
     */
    private final SparseArray<EmojiPageKeyboardView> activePages =
            new SparseArray<>();
    /**
     * This is the same object the manager caches as category 0, page 0, so edits made here appear
     * whenever the manager hands that page out again.
     */
    private final EmojiPageKeyboard recentPage;
    private final EmojiCategoryManager emojiPages;
    private final EmojiPageKeyboardView.KeyEventListener keyEventListener;
    /**
     * The last primary position reported by setPrimaryItem. markPendingPageRelease and
     * checkCurrentPage use it to find the visible view.
     */
    private int currentPosition = 0;

    private boolean pageReleasePending = false;
    private boolean viewsReleasePending = false;
    private boolean paletteDestroyed = false;
    /**
     * Incremented on each instantiateItem. During a views release, destroyItem counts removals
     * against it.
     */
    private int createdViewCount = 0;
    private int releasedViewCount = 0;

    private final static String logTag = "e";

    /**
     * Constructs a new pager adapter object
     * @param emojiPages the page manager
     * @param keyEventListener an EmojiPageKeyboardView.KeyEventListener object
     */
    public EmojiPagerAdapter(
            EmojiCategoryManager emojiPages,
            EmojiPageKeyboardView.KeyEventListener keyEventListener
    ) {
        this.emojiPages = emojiPages;
        this.keyEventListener = keyEventListener;
        this.recentPage = emojiPages.getOrLoadPage(0, 0);
    }

    public void refreshCurrentPage()
    {
        recentPage.flushPendingRecentKeys();
        // Recents is always added first with exactly one page, so its category position 0 is also
        // its pager position.
        EmojiPageKeyboardView recentPageView = activePages.get(emojiPages.getRecentsPosition());
        if (recentPageView != null) {
            recentPageView.invalidateAllKeys();
        }
    }

    public void recordEmoji(String emojiSequence)
    {
        // While recents is on screen, the emoji is only queued, and the visible keys stay as they
        // are until refreshCurrentPage flushes the queue. On any other category, it goes to the
        // front at once and the recents view, if inflated, is redrawn.
        if (emojiPages.isRecentsSelected()) {
            recentPage.addPendingKey(emojiSequence);
        }
        else {
            recentPage.addKeyFirst(emojiSequence);
            EmojiPageKeyboardView recentPageView = activePages.get(emojiPages.getRecentsPosition());
            if (recentPageView != null) {
                recentPageView.invalidateAllKeys();
            }
        }
    }

    public void markPendingPageRelease()
    {
        EmojiPageKeyboardView pageView = activePages.get(currentPosition);
        // Lets the next destroyItem detach a view even after the palette is destroyed. That same
        // call clears the flag.
        pageReleasePending = true;
        if (pageView != null) {
            pageView.releaseCurrentKey();
        }
    }

    public void resetPages()
    {
        checkCurrentPage(false);
    }

    public void checkCurrentPage(boolean currentCategoryOnly)
    {
        EmojiPageKeyboardView currentPageView = activePages.get(currentPosition);
        if (currentPageView == null) {
            return;
        }
    }

    @Override
    public int getCount()
    {
        // Sums the page counts of all listed categories; for example, recents (1) plus two
        // categories of 3 and 2 pages gives 6.
        return emojiPages.getTotalCount();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        // Nothing is freed when the primary page has not changed.
        if (currentPosition == position) {
            return;
        }

        EmojiPageKeyboardView currentPageView = activePages.get(currentPosition);
        if (currentPageView != null) {
            // The outgoing primary view frees its memory and lets go of any held key before
            // currentPosition moves on.
            currentPageView.deallocateMemory();
            currentPageView.releaseCurrentKey();
        }
        currentPosition = position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        EmojiPageKeyboardView currentPageView = activePages.get(position);
        if (currentPageView != null) {
            currentPageView.deallocateMemory();
            activePages.remove(position);
            currentPageView.releaseCurrentKey();
        }

        EmojiPageKeyboard pageKeyboard = emojiPages.getPage(position);
        EmojiPageKeyboardView pageView = (EmojiPageKeyboardView) LayoutInflater
                        .from(container.getContext())
                        .inflate(R.layout.emoji_keyboard_page, container, false /*attachToRoot*/);

        pageView.setKeyboard(pageKeyboard);
        pageView.setOnKeyEventListener(keyEventListener);

        // The view is added to the container and returned as the item object; isViewFromObject
        // matches the two by identity.
        container.addView(pageView);
        activePages.put(position, pageView);
        createdViewCount++;
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object)
    {
        // The view is freed and unregistered first, whichever branch below runs.
        EmojiPageKeyboardView currentPageView = activePages.get(position);
        if (currentPageView != null) {
            currentPageView.deallocateMemory();
            activePages.remove(position);
        }

        // After the palette is destroyed, page views stop here and stay attached, so the release
        // branch below applies only to other View objects.
        if (object instanceof EmojiPageKeyboardView && paletteDestroyed) {
            Log.w(logTag, "Switching to Emoji page, Emoji palette already destroyed.");
            return;
        }

        // This is the normal case: the palette is still alive, so the view is detached.
        if (object instanceof View && !paletteDestroyed) {
            parent.removeView((View) object);
        }
        else if (object instanceof View && (pageReleasePending || viewsReleasePending))
        {
            parent.removeView((View) object);
            pageReleasePending = false;
            if (viewsReleasePending) {
                // With 3 views created, removals raise releasedViewCount 0 to 1 to 2 to 3. The
                // next removal finds 3 equal to 3, resets both counts and clears
                // viewsReleasePending.
                if (releasedViewCount != createdViewCount) releasedViewCount++;
                else {
                    createdViewCount = 0;
                    releasedViewCount = 0;
                    viewsReleasePending = false;
                }
            }
        }
        else {
            // The object is left attached and only logged.
            Log.w(logTag, "Warning!!! Emoji palette may be leaking. " + object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    public void setViewsReleasePending(boolean pending)
    {
        viewsReleasePending = pending;
    }

    public void setPageReleasePending(boolean pending)
    {
        pageReleasePending = pending;
    }

    public void setPaletteDestroyed(boolean destroyed)
    {
        paletteDestroyed = destroyed;
    }

}

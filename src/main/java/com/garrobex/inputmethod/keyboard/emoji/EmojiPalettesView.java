/*
 * An Android input-method panel for browsing emoji by category and typing them. It places a
 * category TabHost over a ViewPager whose pages are laid out by EmojiCategoryManager, with a page
 * indicator for the pages within the current category. Tab changes, page selection and page
 * scrolling all go through selectCategory and updateIndicator, so the tabs, pager and indicator
 * stay in step through the category and index stored in EmojiCategoryManager. Emoji key presses
 * become press, commit and release calls on the shared KeyboardListener. A nested touch listener
 * turns a held delete button into timed repeats on that same listener.
 */
package com.garrobex.inputmethod.keyboard.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.garrobex.inputmethod.core.CoreSession;
import com.garrobex.inputmethod.core.SoundFeedback;
import com.garrobex.inputmethod.core.settings2.EnterpriseState;
import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.core.utils.KeyCodeUtils;
import com.garrobex.inputmethod.telemetry.CounterKeys;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.inputmethod.keyboard.Key;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.keyboard.KeyboardListener;
import com.garrobex.inputmethod.keyboard.inputboard.InputBoardItem;
import com.garrobex.inputmethod.keyboard.internal.KeyboardLayoutInfo;
import com.garrobex.inputmethod.keyboard.internal.KeyboardTextSet;
import com.garrobex.keyboard.R;
import com.garrobex.keyboard.ResourceIds;

import java.util.concurrent.TimeUnit;

public final class EmojiPalettesView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener,
        View.OnTouchListener, TabHost.OnTabChangeListener, EmojiPageKeyboardView.KeyEventListener, InputBoardItem {
    private static final String TAG = "EmojiPalettesView";

    public interface VisibilityListener {
        void onShow();

        void onHide();
    }

    public EmojiPalettesView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.emojiPalettesViewStyle);
    }

    public EmojiPalettesView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The styled arrays are read by attribute index, and each read falls back to defaultRes or
        // zero when the attribute is absent. Each array is recycled only after its last read.
        final TypedArray kbStyle = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.KeyboardView, defStyle,
                R.style.KeyboardView);
        final int defaultRes = kbStyle.getResourceId(3, 0);
        pageBackgroundRes = kbStyle.getResourceId(2, defaultRes);
        deleteBackgroundRes = kbStyle.getResourceId(1, defaultRes);
        keyBackgroundRes = kbStyle.getResourceId(12, defaultRes);
        kbStyle.recycle();

        KeyboardBuilderHost.KeyboardBuilder builder = new KeyboardBuilderHost.KeyboardBuilder(context, null);
        Resources res = context.getResources();

        // Get display sizes.
        displaySizes = new EmojiPageLayout(res);

        // Configure the keyboard builder.
        builder.setSubtype(CoreSession.getInstance().getCurrentSubtype());
        // Pages are built at the full keyboard width but only at the emoji page height from
        // EmojiPageLayout, not at the whole panel height.
        builder.setKeyboardGeometry(DisplayUtils.getKeyboardWidth(res), displaySizes.pageHeight);
        final KeyboardBuilderHost keyboard = builder.build();

        final TypedArray emojiStyle = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.EmojiPalettesView, defStyle,
                R.style.EmojiPalettesView);

        // emojiStyle is passed in while still open, so the recycle call below must stay after this
        // constructor.
        emojiCategories = new EmojiCategoryManager(PreferenceManager.getDefaultSharedPreferences(context),
                context, keyboard, emojiStyle);

        tabStripEnabled = emojiStyle.getBoolean(2, false);
        tabStripRes = emojiStyle.getResourceId(1, 0);
        tabStripDrawable = emojiStyle.getResourceId(0, 0);
        selectedColor = emojiStyle.getColor(4, 0);
        unselectedColor = emojiStyle.getColor(5, 0);
        indicatorColor = emojiStyle.getColor(3, 0);
        indicatorX = emojiStyle.getFloat(7, 0.0f);
        indicatorY = emojiStyle.getFloat(6, 0.0f);

        emojiStyle.recycle();

        repeatTouchListener = new KeyRepeatListener(context);
        inputStats = KeyboardTelemetry.getInstance(context.getApplicationContext());
        keyboardInfo = KeyboardController.getInstance();
    }

    public void setViewListener(final VisibilityListener listener) {
        viewListener = listener;
    }

    /**
     * Listeners are cleared and the pager adapter is detached. After this, show and hide must not
     * run until setViewListener is called again, because both call viewListener without a null
     * check.
     */
    public void release() {
        viewListener = null;

        setKeyboardActionListener(KeyboardListener.EMPTY_LISTENER);
        clearPages();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The superclass measure runs first, and its result is then replaced. The width is the
        // keyboard width plus horizontal padding. The height is the alternate keyboard's
        // layoutHeight, or the page layout's keyboardHeight when there is no alternate keyboard or
        // its height is zero.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = DisplayUtils.getKeyboardWidth(getContext().getResources()) + getPaddingLeft()
                + getPaddingRight();
        final Keyboard2 kb = keyboardInfo.getAlternateKeyboard();
        final int layoutHeight = kb == null || kb.layoutHeight == 0 ? displaySizes.keyboardHeight : kb.layoutHeight;
        int height = layoutHeight +
                getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    private void addCategoryTab(final TabHost host, final int categoryId) {
        // The tab key is the category's key for page 0. onTabChanged maps it back to a category
        // with indexForKey.
        final TabHost.TabSpec tab = host.newTabSpec(emojiCategories.makeKey(categoryId, 0));
        tab.setContent(R.id.emoji_keyboard_dummy);

        final ImageView iconView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.emoji_keyboard_tab_icon, null);
        iconView.setImageResource(emojiCategories.getCategoryIconId(categoryId));
        iconView.setContentDescription(emojiCategories.getCategoryDescription(categoryId));
        tab.setIndicator(iconView);
        host.addTab(tab);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tabHost = (TabHost) findViewById(R.id.emoji_category_tabhost);
        tabHost.setup();
        // Tabs are added in the order getCategories returns, so a tab's index is the position that
        // selectCategory compares with getCategoryPosition.
        for (EmojiCategoryManager.CategoryInfo cati : emojiCategories.getCategories()) {
            addCategoryTab(tabHost, cati.categoryId);
        }
        // The listener is registered after the tabs are added, so the automatic selection of the
        // first tab does not reach onTabChanged.
        tabHost.setOnTabChangedListener(this);

        // Initialise the strip.
        TabWidget tw = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        tw.setStripEnabled(tabStripEnabled);
        if (tabStripEnabled) {
            tw.setBackgroundResource(tabStripRes);
            tw.setLeftStripDrawable(tabStripDrawable);
            tw.setRightStripDrawable(tabStripDrawable);
        }

        pagerAdapter = new EmojiPagerAdapter(emojiCategories, this);
        pager = (ViewPager) findViewById(R.id.emoji_keyboard_pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        pager.setOffscreenPageLimit(0);
        pager.setPersistentDrawingCache(0x0);
        displaySizes.applyPagerLayout(pager);

        categoryIndicator = (EmojiCategoryPageIndicatorView) findViewById(R.id.emoji_category_page_id_view);
        categoryIndicator.setColors(selectedColor, unselectedColor, indicatorColor);
        categoryIndicator.setIndicatorOffsets(indicatorX, indicatorY);
        displaySizes.applyCategoryIndicatorLayout(categoryIndicator);

        // - Initialize the selected category.
        selectCategory(emojiCategories.getCurrentCategory(), true);

        deleteButton = (ImageButton) findViewById(R.id.emoji_keyboard_delete);
        deleteButton.setBackgroundResource(deleteBackgroundRes);
        // Key code of the delete key.
        deleteButton.setTag(Integer.valueOf(-5));
        // The tag gives the view a delete key code for onTouch and onClick. Touches on this button
        // are handled by the repeat listener.
        deleteButton.setOnTouchListener(repeatTouchListener);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    // Events from TabChanged.
    @Override
    public void onTabChanged(final String tabId) {
        // Feedback is played on every tab change, including ones raised by selectCategory moving
        // the tab to follow a swipe.
        SoundFeedback.getInstance().performFeedback(-21, this);
        final int categoryId = emojiCategories.indexForKey(tabId);
        // Pending view release is flagged on the adapter only when the panel is visible.
        if (isShown()) {
            setTabChanged(true);
        }
        selectCategory(categoryId, false);
        updateIndicator();
    }

    public void setTabChanged(final boolean isPending) {
        pagerAdapter.setViewsReleasePending(isPending);
    }

    public void setSwitchingToEmoji(final boolean isPending) {
        pagerAdapter.setPaletteDestroyed(isPending);
        pagerAdapter.setPageReleasePending(false);
    }

    // Events from ViewPager.OnPageChangeListener.
    @Override
    public void onPageSelected(final int position) {
        // resolvePosition maps a pager position to a pair of category id and page index within
        // that category.
        final Pair<Integer, Integer> catex = emojiCategories.resolvePosition(position);
        selectCategory(catex.first, false);
        emojiCategories.setSelectedIndex(catex.second);
        updateIndicator();
        currentPage = position;
        // Telemetry is sent only while attached to a window, so page selections made while
        // detached are not logged.
        if (isAttachedToWindow()) {
            inputStats.logViewChanged(KeyboardTelemetry.ViewType.EMOJI,
                    emojiCategories.makeKey(catex.first, catex.second));
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            pagerAdapter.markPendingPageRelease();
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // The adapter is reset on every scroll callback, before the indicator is updated.
        pagerAdapter.resetPages();

        final Pair<Integer, Integer> newCategory = emojiCategories.resolvePosition(position);
        final int newCategoryId = newCategory.first;
        final int newCategoryPageCount = emojiCategories.getCategoryPageCount(newCategoryId);
        final int oldCategoryId = emojiCategories.getCurrentCategory();
        final int oldPageId = emojiCategories.getSelectedIndex();
        final int oldCategoryPageCount = emojiCategories.getCurrentCategoryPageCount();
        // The branches choose which category's page count the indicator uses. For the same
        // category, the indicator follows the scrolled page and offset. For a higher category id,
        // it stays on the old category's count and page. For a lower id, the offset is shifted by
        // one: with 4 old pages, old index 0 and offset 0.7, the call is setPagePosition(4, 0,
        // -0.3).
        if (newCategoryId == oldCategoryId) {
            categoryIndicator.setPagePosition(newCategoryPageCount, newCategory.second, positionOffset);
        } else if (newCategoryId > oldCategoryId) {
            categoryIndicator.setPagePosition(oldCategoryPageCount, oldPageId, positionOffset);
        } else if (newCategoryId < oldCategoryId) {
            categoryIndicator.setPagePosition(oldCategoryPageCount, oldPageId, positionOffset - 1.0f);
        }
    }

    // Implements {@link View.OnTouchListener}
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Only ACTION_DOWN is acted on, and it returns false so the view's own handling still
        // runs. A view without an Integer tag is ignored.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        final Object tag = v.getTag();
        if (!(tag instanceof Integer)) {
            return false;
        }

        int keyCode = ((Integer) tag).intValue();
        keyboardActionListener.onPointerMove(keyCode, 0, true /* inside */);
        return false;
    }

    // Events for KeyboardActionListener.
    @Override
    public void onClick(final View v) {
        final Object tag = v.getTag();
        if (!(tag instanceof Integer)) {
            return;
        }

        int keyCode = ((Integer) tag).intValue();
        // A click is sent as a press followed at once by a release, with no coordinates (-1, -1)
        // and not repeatable.
        keyboardActionListener.onPressKey(keyCode, -1, -1, 0, false /* isRepeatable */);
        keyboardActionListener.onReleaseKey(keyCode, false /* withSliding */);
    }

    @Override
    public void onPressKey(final Key key) {
        final int keyCode = key.getCode();
        keyboardActionListener.onPointerMove(keyCode, 0, true); /* inside */
    }

    @Override
    public void onReleaseKey(final Key key) {
        // Each released emoji is logged by its label and passed to the adapter by its output text
        // before it is sent.
        inputStats.logEmojiTyped(key.getLabel());
        pagerAdapter.recordEmoji(key.getOutputText());

        final int keyCode = key.getCode();
        // When codeFromText finds no code it returns 0, and then the text itself is committed. In
        // both branches the release uses the key's own code, not the mapped one.
        if (keyCode == -4) {
            // Text key: send a single key code if the text maps to one, else commit the text.
            final int special = KeyCodeUtils.codeFromText(key.getOutputText());
            if (special != 0) {
                keyboardActionListener.onPressKey(special, -1, -1, 0, false /* isRepeatable */);
            } else {
                keyboardActionListener.onTextCommit(key.getOutputText(), 0);
            }
        } else {
            keyboardActionListener.onPressKey(keyCode, -1, -1, 0, false /* isRepeatable */);
        }
        keyboardActionListener.onReleaseKey(keyCode, false /* withSliding */);
    }

    public void setHardwareAcceleratedDrawingEnabled(final boolean enabled) {
        // Passing false never turns hardware drawing off. It only leaves the current layer type as
        // it is.
        if (!enabled) {
            return;
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void updateKeyboard(
            final String locale, final String currencySymbol, final KeyboardTextSet keySet,
            final KeyboardLayoutInfo keyboardInfo, final String subLanguage) {
        int iconId = 0;
        // The keyboardInfo parameter hides the field of the same name, so the icons come from the
        // layout info passed in. subLanguage must be non-null.
        if (subLanguage.equals("ar") || subLanguage.equals("fa") || subLanguage.equals("iw")) {
            iconId = keyboardInfo.getIconId("delete_rtl_key");
        } else {
            iconId = keyboardInfo.getIconId("delete_key");
        }

        // An icon id of zero leaves the current delete image in place.
        if (iconId != 0) {
            deleteButton.setImageResource(iconId);
        }

        // Restore all pages.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPage);
    }

    public void clearPages() {
        // The page check is forced before the refresh, and the adapter is detached last.
        // currentPage is kept so updateKeyboard can restore it.
        pagerAdapter.checkCurrentPage(true /* forced */);
        pagerAdapter.refreshCurrentPage();
        pager.setAdapter(null);
    }

    public void setKeyboardActionListener(final KeyboardListener listener) {
        // The repeat listener is given the same listener, so delete repeats and emoji keys reach
        // one target.
        keyboardActionListener = listener;
        repeatTouchListener.setKeyboardAction(keyboardActionListener);
    }

    private void updateIndicator() {
        // The indicator is null until onFinishInflate assigns it. Calls made earlier are skipped.
        if (categoryIndicator == null) {
            return;
        }
        categoryIndicator.setPagePosition(emojiCategories.getCurrentCategoryPageCount(),
                emojiCategories.getSelectedIndex(), 0.0f /* offset */);
    }

    private void selectCategory(final int newCategoryId, final boolean forced) {
        final int oldCategoryId = emojiCategories.getCurrentCategory();

        // An unforced call for the current category returns here. This also ends the nested
        // onTabChanged call raised by setCurrentTab below.
        if ((oldCategoryId == newCategoryId) && (!forced)) {
            return;
        }

        // The adapter's current page is refreshed only when leaving category 0.
        if (oldCategoryId == 0) {
            pagerAdapter.refreshCurrentPage();
        }
        emojiCategories.setCurrentCategory(newCategoryId);
        inputStats.setEmojiCategory(emojiCategories.getCategoryName(newCategoryId));
        final int position = emojiCategories.getCategoryPosition(newCategoryId);
        final int startPageRank = emojiCategories.getCategoryStartIndex(newCategoryId);
        // The pager jumps to the category's first page only when forced or when it is showing
        // another category. Otherwise a swipe inside a category would snap back to its start.
        if (forced || emojiCategories.resolvePosition(pager.getCurrentItem()).first
                != newCategoryId) {
            pager.setCurrentItem(startPageRank, false /* smoothScroll */);
        }

        // The tab is moved only when it differs or when forced, which limits nested onTabChanged
        // calls.
        if (forced || (tabHost.getCurrentTab() != position)) {
            tabHost.setCurrentTab(position);
        }
    }

    @Override
    public void hide() {
        // The hidden count is recorded only when the panel was actually visible. Visibility is
        // checked before it is changed to GONE.
        if (isShowing()) {
            Logger2.debug(TAG, "Hiding the emoji keyboard");
            inputStats.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_EMOJI_KEYBOARD_HIDDEN_COUNT);
        }
        setVisibility(View.GONE);
        pagerAdapter.setPaletteDestroyed(false);
        viewListener.onHide();

        inputStats.setEmojiCategory(null);
    }

    @Override
    public void show() {
        // The invoked count is recorded only on a transition from not shown. Telemetry then gets
        // the current category name.
        if (!isShowing()) {
            Logger2.debug(TAG, "Showing the emoji keyboard");
            inputStats.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_EMOJI_KEYBOARD_INVOKED_COUNT);
        }

        setVisibility(View.VISIBLE);
        viewListener.onShow();

        inputStats.setEmojiCategory(emojiCategories.getCategoryName(emojiCategories.getCurrentCategory()));
    }

    public boolean isShowing() {
        // isShown is true only when this view and all its ancestors are visible and attached.
        return isShown();
    }

    @Override
    public boolean isActive() {
        return !isDisabled();
    }

    public boolean isDisabled() {
        // Emoji is treated as enabled when no EnterpriseState instance exists.
        EnterpriseState enterpriseState = EnterpriseState.getInstance();
        boolean disabled = false;
        if (enterpriseState != null) {
            disabled = enterpriseState.isEmojiDisabled();
        }
        return disabled;
    }

    @Override
    public void refresh() {
        // A layout is requested only while the panel is shown.
        if (isShowing()) {
            requestLayout();
        }
    }

    @Override
    public int getKeyCode() {
        return -11;
    }

    /**
     * Turns presses on the delete button into a single delete or a timed stream of deletes. The
     * state moves from RELEASED to PRESSED on touch down, then to REPEATING on the first tick
     * after startDelay, and back to RELEASED on release or cancel.
     */
    private static class KeyRepeatListener implements View.OnTouchListener {
        /**
         * The timer runs for at most this long per press. onFinish sends one last repeat, and
         * repeats then stop until the next press.
         */
        static final long REPEAT_TIMEOUT = TimeUnit.SECONDS.toMillis(30); // 30 seconds;
        final long startDelay;
        final long repeatInterval;
        private final CountDownTimer repeatTimer;
        private KeyboardListener keyboardAction = KeyboardListener.EMPTY_LISTENER;
        private int repeatState = STATE_RELEASED;
        private int repeatCount = 0;

        private static final int STATE_PRESSED = 1;
        private static final int STATE_REPEATING = 2;
        private static final int STATE_RELEASED = 0;

        public KeyRepeatListener(final Context context) {
            final Resources rsc = context.getResources();
            startDelay = rsc.getInteger(R.integer.config_key_repeat_start_timeout);
            repeatInterval = rsc.getInteger(R.integer.config_key_repeat_interval);
            repeatTimer = new CountDownTimer(REPEAT_TIMEOUT, repeatInterval) {
                @Override
                public void onTick(final long msUntilFinished) {
                    // Elapsed time is REPEAT_TIMEOUT minus the time left. Ticks before startDelay
                    // are skipped: with a 400 ms delay and a 100 ms interval, repeats start at the
                    // tick near 400 ms and then follow every 100 ms.
                    if (REPEAT_TIMEOUT - msUntilFinished < startDelay) {
                        return;
                    }
                    onRepeatTick();
                }

                @Override
                public void onFinish() {
                    onRepeatTick();
                }
            };
        }

        public void setKeyboardAction(final KeyboardListener listener) {
            keyboardAction = listener;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    handlePress(v);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handleRelease(v);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final float x = event.getX();
                    final float y = event.getY();
                    // Moving outside the view's bounds cancels the press. The state becomes
                    // RELEASED, so the later ACTION_UP sends no delete.
                    if (x < 0 || v.getWidth() < x || y < 0 || v.getHeight() < y) {
                        handleCancel(v);
                    }
                    return true;
                default:
                    return false;
            }
        }

        // -5 is the delete key code.
        private void sendKeyDown() {
            // The repeat count is passed with the pointer move, so the listener sees how many
            // deletes this press has already sent.
            keyboardAction.onPointerMove(-5, repeatCount, true /* inside */);
        }

        private void sendKeyRepeat() {
            // Each repeat is a full press and release of the delete code. The count goes up after
            // the delete is sent.
            keyboardAction.onPressKey(-5, -1, -1, 0, false /* isRepeatable */);
            keyboardAction.onReleaseKey(-5, false /* withSliding */);
            repeatCount++;
        }

        private void handlePress(final View v) {
            // Any timer still running from an earlier press is cancelled, and the count is reset
            // before the first key-down is sent.
            repeatTimer.cancel();
            repeatCount = 0;
            sendKeyDown();
            v.setPressed(true /* pressed */);

            repeatState = STATE_PRESSED;
            repeatTimer.start();
        }

        private void handleRelease(final View v) {
            repeatTimer.cancel();
            // In PRESSED state no repeat has fired yet, so the tap sends exactly one delete. After
            // repeating has begun, release adds nothing.
            if (repeatState == STATE_PRESSED) {
                // This is a normal "press-release" action. Send a key repeat.
                sendKeyRepeat();
            }
            v.setPressed(false /* pressed */);

            repeatState = STATE_RELEASED;
        }

        private void handleCancel(final View v) {
            repeatTimer.cancel();
            // On cancel the view's background is cleared, not its pressed state.
            v.setBackgroundColor(0);

            repeatState = STATE_RELEASED;
        }

        /**
         * Only the first tick goes from PRESSED to REPEATING. Ticks while RELEASED do nothing.
         */
        void onRepeatTick() {
            switch (repeatState) {
                case STATE_PRESSED:
                    sendKeyRepeat();
                    repeatState = STATE_REPEATING;
                    break;
                case STATE_REPEATING:
                    // This is the second or later repeating event.
                    sendKeyDown();
                    sendKeyRepeat();
                    break;
            }
        }
    }

    /**
     * The last pager position from onPageSelected. updateKeyboard moves the pager back to it.
     */
    private int currentPage = 0;
    private TabHost tabHost;
    private ViewPager pager;
    private EmojiPagerAdapter pagerAdapter;
    private EmojiCategoryPageIndicatorView categoryIndicator;
    private ImageButton deleteButton;
    private VisibilityListener viewListener;

    /**
     * Starts as the empty listener, so events that arrive before setKeyboardActionListener go
     * nowhere.
     */
    private KeyboardListener keyboardActionListener = KeyboardListener.EMPTY_LISTENER;

    private final int pageBackgroundRes;
    private final int deleteBackgroundRes;
    private final int keyBackgroundRes;

    private final EmojiPageLayout displaySizes;
    /**
     * Holds the current category and selected page index, which the tab, pager and scroll
     * callbacks all read and update.
     */
    private final EmojiCategoryManager emojiCategories;

    // Styles
    private final boolean tabStripEnabled;
    private final int tabStripRes;
    private final int tabStripDrawable;
    private final int selectedColor;
    private final int unselectedColor;
    private final int indicatorColor;
    private final float indicatorX;
    private final float indicatorY;

    private final KeyRepeatListener repeatTouchListener;

    private final KeyboardTelemetry inputStats;
    /**
     * Source of the alternate keyboard whose height onMeasure uses.
     */
    private final KeyboardController keyboardInfo;

}

package com.garrobex.inputmethod.keyboard.auxbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.inputmethod.listeners.KeyboardChangeListener;
import com.garrobex.keyboard.R;
import com.google.common.base.Strings;

import java.util.List;

/**
 * {@link KeyboardView} for the auxiliary bar. It shows a list of candidates split over
 * several pages, or a set of keyboards to page through, with a page key that shows a
 * bullet for each page.
 */
public class AuxBarView extends KeyboardView {
    /**
     * textPaint is shared by every bar. Text size and color are set again on each draw, so no
     * per-instance state stays in it.
     */
    private static final String LOG_TAG = AuxBarView.class.getSimpleName();

    private static final Paint textPaint = new Paint();
    private static String bulletText = "\u2022";
    private final int activeColor;
    private final int inactiveColor;
    private KeyboardChangeListener keyboardChangeListener;
    /**
     * Index of the key highlighted by keyboard navigation, shown through its sticky flag, or -1
     * when no key is highlighted.
     */
    private int hoveredIndex = -1;
    private int currentPage = 0;
    private int pageCount = 0;

    /**
     * One keyboard per candidate page, each built on first use. showItems replaces the array and
     * reset clears it.
     */
    private Keyboard [] pageKeyboards = null;
    /**
     * Includes the page key when there is more than one page.
     */
    private int keysPerPage = 0;
    private int viewWidth = 0;

    private List<CharSequence> items = null;

    // Keyboard resource ids if the bar is used as a page switcher.
    private int[] keyboardResIds = null;

    static {
        // Since the static one-time initializations don't move, we will make these static as well.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    /**
     * The bar starts hidden and appears only once items or keyboards are shown.
     */
    public AuxBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(View.GONE);

        // We are not using standard preview, since this keyboard is to be rebuilt on the fly
        // and hence standard preview position calculations will not match.
        setPreviewEnabled(false);

        Resources res = context.getResources();
        activeColor = res.getColor(R.color.page_switcher_active_color);
        inactiveColor = res.getColor(R.color.page_switcher_inactive_color);
    }

    public AuxBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 
             Resources.getSystem().getIdentifier("keyboardViewStyle", "attr", "android"));
    }

    /**
     * Hides the bar and drops the paging state. The item list is kept. A later showItems starts
     * again at page 0.
     */
    public void reset() {
        setVisibility(View.GONE);
        requestLayout();
        clearPressedKeys();

        hoveredIndex = -1;
        currentPage = 0;
        pageCount = 0;

        keyboardResIds = null;
        pageKeyboards = null;
    }

    /**
     * Builds the keyboard for one candidate page. Every page but the last holds keysPerPage - 1
     * items followed by the page key, so a page starts at item index * (keysPerPage - 1).
     */
    private void buildPage(int index) {
        int key = 0;
        int maxKeys = keysPerPage;
        int globalKey = index * (keysPerPage - 1);
        int width = viewWidth / maxKeys;
        int keyWidth = width;
        String keyText;

        // Check to see if this is the last page and size its last buttons
        // accordingly.
        if (pageCount <= 1) {
            // Not using a page since everything fits on a single one.
            key = keysPerPage;
        } else if (globalKey + maxKeys < items.size()) {
            key = keysPerPage - 1;
        } else {
            // On the last page, the items stretch over the space that full pages give to items.
            // E.g. viewWidth 1000 and keysPerPage 7 give width 142; 11 items put 5 on page 1, each
            // (6 * 142) / 5 = 170 wide.
            key = items.size() - globalKey;
            maxKeys = key + 1;
            keyWidth = ((keysPerPage - 1) * width) / key;
        }

        // The template makes one key per character, so maxKeys spaces give maxKeys keys. Their
        // labels are replaced below.
        keyText = Strings.repeat(" ", maxKeys);

        pageKeyboards[index] = new Keyboard(getContext(), R.xml.accents_page, keyText, -1, 0);
        int height = pageKeyboards[index].getHeight();

        // Need to update the bar key texts from the generic accents to the real words/phrases that
        // the user might intend
        List<Key> keys = pageKeyboards[index].getKeys();
        if (maxKeys != keys.size()) {
            Log.e(LOG_TAG, "initKeyboard() custom generated keyboard has an inconsistent number " +
                           "of keys");
            maxKeys = keys.size();
        }

        int x = 0;
        for (int i = 0; i < key; i++) {
            Key k = keys.get(i);
            k.text = items.get(globalKey + i);
            k.label = " " + k.text + " ";
            // The leading space means the code is never -2, so an item key is never taken for the
            // page key. Its text reaches the listener through onText.
            k.codes = new int[] {Character.codePointAt(k.label, 0)};
            k.x = x;
            k.width = keyWidth;
            x += keyWidth;
        }

        if (pageCount > 1) {
            // Last key is the page key (code -2)
            Key k = keys.get(maxKeys - 1);
            k.label = "";
            k.codes = new int[] {-2};
            // The page key is pinned to the right edge.
            k.x = viewWidth - width;
            k.width = width;

            // Increase the width of the second to last key to compensate
            Key k2 = keys.get(maxKeys - 2);
            // Fills the gap left by integer division. With width 142, six keys end at 852 while
            // the page key starts at 858.
            k2.width = k.x - k2.x;
        }

        setKeyboard(pageKeyboards[index]);
        // Lets the view take on this page's height.
        onSizeChanged(viewWidth, height, 0, 0);
    }

    /**
     * Shows a page, building it on first use. An out-of-range index only logs and leaves the
     * keyboard and page unchanged.
     */
    private void selectPage(int index) {
        if (index < 0 || index >= pageCount) {
            Log.e(LOG_TAG, "selectKeyboard() index " + index + " not in valid range [ 0, "
                           + pageCount + " )");
        } else {
            if (pageKeyboards[index] == null) {
                buildPage(index);
                Keyboard k = pageKeyboards[index];
            } else {
                setKeyboard(pageKeyboards[index]);
            }
            currentPage = index;
        }
    }

    /**
     * Displays a simple list of words. Splits the list over several pages
     * if neccessary.
     * 
     * @param words the words to show
     * @return hovered text
     */
    public CharSequence showItems(List<CharSequence> words) {
        items = words;
        int count = items.size();

        // One key per word plus one for the page key
        int pageSize = 10;

        // Calculating the number of pages needed to
        // display the candidates. There is a special
        // case for when we exactly fill the last key
        // up exactly, in which case, we would not want
        // to take up an entire new page for just the
        // next key. Note that the last key on a page
        // is reserved for a page button so we must always
        // leave room for it.
        if (count == pageSize) {
            pageCount = 1;
        } else {
            // Each page holds nine items plus the page key, so this is count / 9 rounded up: 11
            // items give 2 pages, 19 give 3. Ten items fit on one page with no page key. An empty
            // list gives 0 pages, and selectPage then only logs.
            pageCount = (count + pageSize - 2) / (pageSize - 1);
        }

        // When using pages we split the candidates amoung them evenly
        // with the exception of the first one.
        keysPerPage = count;
        if (pageCount > 1) {
            // Spreads the items evenly, making keysPerPage - 1 equal count / pageCount rounded up.
            // 11 items over 2 pages give keysPerPage 7, split as 6 + 5 items.
            keysPerPage = (count + (pageCount * 2) - 1) / pageCount;
        }

        pageKeyboards = new Keyboard [pageCount];

        // This is the whole display width, not this view's width. Keys are laid out across it.
        viewWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;

        // A new list always opens at its first page.
        currentPage = 0;
        selectPage(currentPage);
        setVisibility(View.VISIBLE);

        return updateHoveredText();
    }

    public void showKeyboards(int[] keyCodeResIds) {
        keyboardResIds = keyCodeResIds;

        if (keyCodeResIds != null && keyCodeResIds.length > 0) {
            currentPage = 0;
            hoveredIndex = -1;
            setKeyboard(new Keyboard(this.getContext(), keyCodeResIds[currentPage]));
            setVisibility(View.VISIBLE);
        }
    }

    public boolean isBarShowing() {
            return (getVisibility() == View.VISIBLE);
    }

    /**
     * Moves the highlight by one key. At either end it stays put and returns the same key's text.
     * With no highlight it starts at key 0. Landing on the page key moves to the next page
     * instead.
     */
    public CharSequence hoverNext(boolean forward) {
        if (!isBarShowing()) {
            return null;
        }

        Keyboard k = getKeyboard();
        if (k == null) {
            Log.e(LOG_TAG, "hoverNext() no keyboard");
            return null;
        }

        List<Key> keys = k.getKeys();
        if (keys == null || keys.isEmpty()) {
            Log.e(LOG_TAG, "hoverNext() no keys");
            return null;
        }

        if (hoveredIndex != -1) {
            if (hoveredIndex >= getKeyboard().getKeys().size()
                    || hoveredIndex < 0) {
                Log.e(LOG_TAG, "hoverNext() invoked with invalid mHoveredIndex="
                               + hoveredIndex);
                hoveredIndex = -1;
                // Recurses at most once, since hoveredIndex is now -1.
                return hoverNext(forward);
            }

            if ((forward && (hoveredIndex < keys.size() - 1))
                    || (!forward && hoveredIndex > 0)) {
                keys.get(hoveredIndex).sticky = false;
                invalidateKey(hoveredIndex);
                hoveredIndex += forward ? 1 : -1;
            }
        } else {
            hoveredIndex = 0;
        }

        Key key = keys.get(hoveredIndex);
        if (key == null) {
            Log.e(LOG_TAG, "hoverNext() key " + hoveredIndex + " not found");
            return null;
        }

        // Hovering onto the page key moves on to the next page
        if (key.codes[0] == -2) {
            return switchToNextKeyboard();
        }

        key.sticky = true;
        invalidateKey(hoveredIndex);

        return key.text;
    }

    private CharSequence updateHoveredText() {
        // Always revert back to the first key when we draw the bar. NOTE: It might be worth keeping
        // the position, but it makes more sense to have a stable, known, place to be.
        int index = -1;
        // Cleared first so that every early return leaves no highlight.
        hoveredIndex = -1;

        if (!isBarShowing()) {
            return null;
        }

        Keyboard k = getKeyboard();
        if (k == null) {
            Log.e(LOG_TAG, "updateHoveredText() no keyboard");
            return null;
        }

        List<Keyboard.Key> keys = k.getKeys();
        if ((keys == null) || (keys.isEmpty())) {
            Log.e(LOG_TAG, "updateHoveredText() no keys");
            return null;
        }

        if (index == -1) {
            index = 0;
        }

        // even though the code immediately above init's index to 0,
        // we still want to do our range check.
        if (index < 0 || index >= keys.size()) {
            Log.w(LOG_TAG, "updateHoveredText() invalid index " + index + " not in range "
                           + "[0," + keys.size() + ")");

            // ...so if it's not in range, initialize to 0 as specified immediately above
            index = 0;
        }

        Key key = keys.get(index);
        if (key == null) {
            Log.e(LOG_TAG, "updateHoveredText() key " + index + " not found");
            return null;
        }

        hoveredIndex = index;
        key.sticky = true;
        invalidateKey(hoveredIndex);

        return key.text;
    }

    public CharSequence getHoveredText() {
        if (!isBarShowing() || hoveredIndex == -1) {
            return null;
        }

        return getKeyboard().getKeys().get(hoveredIndex).text;
    }

    private void clearPressedKeys() {
        if (getKeyboard() != null) {
            List<Key> keys = getKeyboard().getKeys();
            for (int i = 0; i < keys.size(); i++) {
                keys.get(i).pressed = false;
            }
            invalidateAllKeys();
        }
    }

    @Override
    public void setKeyboard(Keyboard newKeyboard) {
        super.setKeyboard(newKeyboard);

        if (keyboardChangeListener == null) {
            // Created on first use and told of every keyboard set from then on.
            keyboardChangeListener = new KeyboardChangeListener<AuxBarView>(this);
        }

        keyboardChangeListener.onKeyboardChanged(newKeyboard);
    }

    /**
     * Advances to the next keyboard or page, wrapping to the first, and highlights its first key.
     * Keyboard resources take precedence over candidate pages.
     */
    public CharSequence switchToNextKeyboard() {
        if (!isBarShowing()) {
            return null;
        }

        if (keyboardResIds != null && keyboardResIds.length != 0) {
            currentPage = (currentPage + 1) % keyboardResIds.length;
            setKeyboard(new Keyboard(getContext(), keyboardResIds[currentPage]));
        } else if (pageCount > 0) {
            selectPage((currentPage + 1) % pageCount);
        }

        hoveredIndex = -1;

        return hoverNext(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Key key : getKeyboard().getKeys()) {

            // Keep this logic consistent with "invalidateKey" so key drawing and "key" select/ Deselect works properly
            // Shift the canvas over, calculate and draw stuff, then shift it back.
            int xShift = key.x + getPaddingLeft();
            int yShift = key.y + getPaddingTop();
            // Key coordinates are relative to the keyboard. The canvas is shifted by key position
            // plus padding and shifted back after each key.
            canvas.translate(xShift, yShift);

            if (key.codes[0] == -2) {
                drawPageIndicator(canvas, key);
            }
            canvas.translate(xShift * -1, yShift * -1);
        }
    }

    /**
     * Stacks one bullet per page vertically in the page key, with the current page drawn in
     * activeColor.
     */
    private void drawPageIndicator(Canvas canvas, Key pageButton) {
        int pages;

        if (keyboardResIds == null) {
            pages = pageCount;
        } else {
            pages = keyboardResIds.length;
        }

        if (pages <= 0) {
            return;
        }

        // Note that the margins we want will be half the computed size of this.
        float size = (float) pageButton.height / (float) pages;
        textPaint.setTextSize(size);

        // Put on both sides of the bullet since putting a text string in-between does not seem to work.
        float itemHeight = textPaint.measureText(bulletText);
        // Splits the leftover height into equal gaps around and between bullets. E.g. height 90
        // and 3 pages give text size 30; if a bullet measures 10, each of the 4 gaps is 15.
        float averageMargin = (pageButton.height - (pages * itemHeight)) / (pages + 1);

        for (int i = 0; i < pages; i++) {
            textPaint.setColor(currentPage == i ? activeColor : inactiveColor);

            // No text centering needed, averageMargin should do it. If there is padding, this may need to be more complex
            float y = (i * itemHeight) + (size / 2f) + ((i + 1) * averageMargin);  // Add in textSize/2 here since the "center" code is going to write text upwards
            canvas.drawText(bulletText, (pageButton.width / 2f), y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // A touch or hover entry clears the keyboard-driven highlight, so only one key appears
        // selected.
        if ((hoveredIndex != -1)
                && ((me.getAction() == MotionEvent.ACTION_DOWN)
                        || (me.getAction() == MotionEvent.ACTION_HOVER_ENTER))) {
           Key key = getKeyboard().getKeys().get(hoveredIndex);
           key.sticky = false;
           invalidateKey(hoveredIndex);
           hoveredIndex = -1;
        }

        return super.onTouchEvent(me);
    }
}

package com.garrobex.inputmethod.core.auxbar;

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

import com.garrobex.inputmethod.accessibility.KeyboardHoverHelper;
import com.garrobex.keyboard.R;
import com.google.common.base.Strings;

import java.util.List;

/**
 *	A strip of selectable items shown above the primary keyboard.
 *	Items are split into pages; when there is more than one page, the last key
 *	of each page switches to the next one and shows the page dots.
 */

public class AuxBarView extends KeyboardView {
	/**
	 * Single page when there are exactly 10 items; other counts get (n + 8) / 9 pages, so up to 9
	 * fit one page and 11 need 2. No items gives 0 pages and nothing is built.
	 */
	private final static String TAG = AuxBarView.class.getSimpleName();
	// Key code of the page switching key
	private static final int KEYCODE_PAGE_SWITCH = -2;
	private KeyboardHoverHelper<AuxBarView> hoverHelper;
	private int hoveredIndex = -1;
	private int currentPage = 0;
	private int pageCount = 0;
	private Keyboard[] pageKeyboards = null;
	private int keysPerPage = 0;
	private int screenWidth = 0;
	private List<CharSequence> items = null;
	private int[] keyboardIds = null;
	private int activeColor;
	private int inactiveColor;
	/**
	 * One Paint is shared by every instance, so drawPageDots sets text size and color on each use
	 * rather than relying on earlier state.
	 */
	private static final Paint paint = new Paint();
	private static String bullet = "\u2022";
	
	static {
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias( true );
	}
	
    /**
     * The default style is looked up by name among the framework's attributes rather than through
     * a compile-time constant.
     */
    public AuxBarView(Context context, AttributeSet attrs) {
        this(context, attrs, android.content.res.Resources.getSystem()
                .getIdentifier("keyboardViewStyle", "attr", "android"));
    }

    public AuxBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stays hidden until setItems or setKeyboardIds supplies content.
        setVisibility(GONE);
        setPreviewEnabled(false);
		Resources resources = context.getResources();
		activeColor = resources.getColor( R.color.page_switcher_active_color );
		inactiveColor = resources.getColor( R.color.page_switcher_inactive_color );
    }

    /**
     * Reset the view event so that nothing is selected
     */
    public void reset() {
        // Items are kept; only paging and hover state go back to their start, so the next setItems
        // opens on page 0 with nothing hovered.
        setVisibility(GONE);
        requestLayout();
        clearPressed();
        hoveredIndex = -1;
        currentPage = 0;
        pageCount = 0;
        keyboardIds = null;
        pageKeyboards = null;
    }

	/**
	 * Build or rebuild the specified page.
	 */
	private void buildPage( int pageNumber ) {
		// Each earlier page shows keysPerPage - 1 items plus the switcher, e.g. with 7 keys per
		// page, page 1 starts at item 6.
		int start = pageNumber * (keysPerPage - 1); // The last key is always the page switching key
		int finishWithPageSwitcher = keysPerPage;
		int boundaryX = screenWidth / keysPerPage;
		int keySpace = boundaryX;
		int itemCount = finishWithPageSwitcher;

		if( pageCount > 1 ) {
			// Adjust if there are fewer keys than space available
			if( start + finishWithPageSwitcher < items.size() ) {
				itemCount--; // Leave the space for the "page switcher" key
			}
			else {
				// Last page: the remaining items are stretched over the width left of the
				// switcher, e.g. 5 items on a 1080 px screen with 7 keys per page get 154 * 6 / 5
				// = 184 px each.
				itemCount = items.size() - start;
				keySpace = boundaryX * (keysPerPage - 1) / itemCount;
				finishWithPageSwitcher = itemCount + 1; // Finish with page switcher
			}
		}

		// Build the spaces string first so that we can use it to construct the keyboard
		String spaces = Strings.repeat(" ", finishWithPageSwitcher);

		// Build the keyboard for this page
		pageKeyboards[pageNumber] = new Keyboard(getContext(), R.xml.accents_page, spaces, -1, 0);
		int keyboardHeight = pageKeyboards[pageNumber].getHeight();

		// Assign texts etc...
		int x = 0;
		List<Key> keys = pageKeyboards[pageNumber].getKeys();
		// If the template produced a different key count, the real count decides where the
		// switcher goes.
		if( finishWithPageSwitcher != keys.size() ) {
			Log.e(TAG, "initKeyboard() custom generated keyboard has an inconsistent number of keys");
			finishWithPageSwitcher = keys.size();
		}
		for (int i = 0; i < itemCount; i++) {
			Key key = keys.get(i);
			key.text = items.get(start + i);
			key.label =" "+ key.text + " ";
			// The label always starts with a space, so every item key gets the space code point;
			// items differ only by text, and none can match KEYCODE_PAGE_SWITCH.
			key.codes = new int[] { Character.codePointAt(key.label, 0)};
			key.x = x;
			key.width = keySpace;
			x += keySpace;
		}

		if( pageCount > 1 ) {
			Key key = keys.get(finishWithPageSwitcher - 1);
			key.label = "";
			key.codes = new int[] { KEYCODE_PAGE_SWITCH };
			// The switcher is pinned to the right edge, and the key before it is widened to meet
			// it, absorbing rounding: 1080 / 7 = 154, six keys end at 924, switcher at 926, so the
			// previous key grows by 2 px.
			key.x = screenWidth - boundaryX;
			key.width = boundaryX;
			Key previousKey = keys.get(finishWithPageSwitcher - 2);
			previousKey.width = key.x - previousKey.x;
		}

        setKeyboard(pageKeyboards[pageNumber]);
        // Makes the view adopt the new page's layout even though its own size has not changed.
        onSizeChanged(screenWidth, keyboardHeight, 0, 0);
    }


	/**
	 * Shows the given page, building its keyboard on first use.
	 *
	 * @param index page to show
	 */
	private void selectPage(int index) {
		// With pageCount 0 every index is rejected, so the previous keyboard stays shown.
		if( index >= 0 && index < pageCount ) {
			// Select pre-allocated pre-laid out keyboard
			Keyboard keyboard = pageKeyboards[index];

			// Build on demand
			if( pageKeyboards[index] == null ) {
				// buildPage calls setKeyboard itself, so only cached pages need it here.
				buildPage( index );
				keyboard = pageKeyboards[index];
			}
			else {
				setKeyboard( keyboard );
			}

			currentPage = index;

		}
		else {
			Log.e(TAG, "selectKeyboard() index "+index+" not in valid range [ 0, "+pageCount+" )");
		}
	}
    
	/**
	 * Sets the text on keys
	 *
	 * @param items List of strings to display as text on keys
	 * @return the hovered text
	 */
	public CharSequence setItems( List<CharSequence> items ) {
		this.items = items;

		int n = this.items.size();

		if( n == 10 ) {
			pageCount = 1;
		}
		else {
			pageCount = (n + 10 - 2) / 9;
		}
		// For n = 11 on 2 pages: (4 + 10) / 2 = 7 keys, i.e. 6 items plus the switcher on page 0
		// and 5 plus the switcher on page 1.
		keysPerPage = pageCount > 1 ? (2 * pageCount + n - 1) / pageCount : n;

		pageKeyboards = new Keyboard[pageCount];
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		// Relies on currentPage being within the new page count; reset() returns it to 0.
		selectPage( currentPage );

		setVisibility(pageCount > 0 ? VISIBLE : GONE);
		
		return updateHoveredText();
	}


    /**
     * Set the keyboard ids which will be cycled through by the switcher
     * @param ids list of keyboards used as the aux bar contents
     */
    public void setKeyboardIds(int[] ids) {
        // When ids are set they take precedence over item pages in switchToNextPage and
        // drawPageDots. Null or empty ids leave the current keyboard and visibility unchanged.
        this.keyboardIds = ids;
        if (ids != null && ids.length > 0) {
            this.currentPage = 0;
            this.setKeyboard(new Keyboard(getContext(), ids[0]));
            setVisibility(VISIBLE);
        }
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }
    
	/**
	 * Loops over the keys of the status bar so as to produce a single key hovered
	 * event. Used for navigational keyboard keys (DPAD).
	 * @return New hovered text
	 */
	public CharSequence hoverNext( boolean swipeForward ) {
        if (!isOpen()) {
            return null;
        }
		Keyboard keyboard = getKeyboard();
		if (keyboard == null) {
			Log.e(TAG, "hoverNext() no keyboard");
			return null;
		}

		List<Key> keys = keyboard.getKeys();
		if( keys == null || keys.isEmpty() ) {
			Log.e(TAG, "hoverNext() no keys");
			return null;
		}

		// Navigation stops at either end instead of wrapping; only reaching the switcher key moves
		// to another page.
		if( hoveredIndex == -1 ) {
			hoveredIndex = 0;
		}
		else {
			if( hoveredIndex >= getKeyboard().getKeys().size() ||
					hoveredIndex < 0 )
			{
				// Start over from the first key
				Log.e(TAG, "hoverNext() invoked with invalid mHoveredIndex=" + hoveredIndex);
				hoveredIndex = -1;
				// Recursion ends because -1 always becomes 0.
				return hoverNext(swipeForward);
			}
			else if( (swipeForward && hoveredIndex < keys.size()-1) ||
					(!swipeForward && hoveredIndex > 0) )
			{
				// Undo previous selection
				keys.get( hoveredIndex ).sticky = false;
				invalidateKey( hoveredIndex );
				hoveredIndex += swipeForward ? 1 : -1;
			}
		}

		Key key = keys.get(hoveredIndex);
		if( key == null ) {
			Log.e(TAG, "hoverNext() key "+hoveredIndex+" not found");
			return null;
		}

		// Landing on the switcher turns the page and hovers the first key there, so the hover
		// never rests on the switcher.
		if( key.codes[0] == KEYCODE_PAGE_SWITCH ) {
			return switchToNextPage();
		}

		// Hover next key, i.e. set its "sticky" state to true
		key.sticky = true;
		invalidateKey( hoveredIndex );

		return key.text;
	}

	/**
	 * Initialises the status bar text based on the hovered index.
	 * If the index is invalid, the first key is used instead.
	 *
	 * @return String The String that ends up being displayed on status bar
	 */
	private CharSequence updateHoveredText() {
		int previousIndex = hoveredIndex;
		// Cleared first so every early return leaves nothing hovered.
		hoveredIndex = -1;
        if (!isOpen()) {
            return null;
        }
		Keyboard keyboard = getKeyboard();
		if (keyboard == null) {
			Log.e(TAG, "updateHoveredText() no keyboard");
			return null;
		}

		List<Key> keys = keyboard.getKeys();
		if( keys == null || keys.isEmpty() ) {
			Log.e(TAG, "updateHoveredText() no keys");
			return null;
		}

		// First compute input index
		int index = previousIndex == -1 ? 0 : previousIndex;

		// Now check if it happens to be a different value than the one expected
		if( index < 0 || index >= keys.size() ) {
			Log.w(TAG, "updateHoveredText() invalid index "+index+" not in range [0,"+keys.size()+")");
			index = 0;
		}

		Key key = keys.get(index);
		if( key == null ) {
			Log.e(TAG, "updateHoveredText() key "+index+" not found");
			return null;
		}

		hoveredIndex = index;

		// Set the new hovered key as being "sticky" and update the key board
		key.sticky = true;
		invalidateKey( hoveredIndex );

		return key.text;
	}

	/**
	 * @return Text at hovered index or null if invalid.
	 */
	public CharSequence getHoveredText() {
        if (!isOpen()){
            return null;
        }
		// Assumes hoveredIndex belongs to the keyboard now shown; page changes and reset() set it
		// back to -1.
		return hoveredIndex != -1 ? getKeyboard().getKeys().get( hoveredIndex ).text : null;
	}


	/** Helper to reset the "pressed" state of all keys, so that they appear as "non-selected" */
	private void clearPressed() {
		if( getKeyboard() != null ) {
			List<Key> keys = getKeyboard().getKeys();
			for (int i = 0; i < keys.size(); i++) {
				keys.get(i).pressed = false;
			}
			invalidateAllKeys();
		}
	}

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
        if (hoverHelper == null) {
			hoverHelper = new KeyboardHoverHelper<>(this);
        }
        
		hoverHelper.setKeyboard(keyboard);
	}

    /**
     * Switch to the next keyboard page
     */
    public CharSequence switchToNextPage() {
        if (!isOpen()) {
            return null;
        }

        if (keyboardIds != null && keyboardIds.length != 0) {
            currentPage = (currentPage + 1) % keyboardIds.length;
            setKeyboard(new Keyboard(getContext(), keyboardIds[currentPage]));
        } else if (pageCount > 0) {
            selectPage((currentPage + 1) % pageCount);
        }

        // The new page's keys differ, so hovering restarts at its first key.
        hoveredIndex = -1;
        return hoverNext(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas); 
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            int tx = key.x + getPaddingLeft();
            int ty = key.y + getPaddingTop();
            // Translating to the key's origin lets drawPageDots work in key-local coordinates; the
            // translation is undone after each key.
            canvas.translate(tx, ty);
            if (key.codes[0] == KEYCODE_PAGE_SWITCH) {
                drawPageDots(canvas, key);
            }
            canvas.translate(tx * -1, ty * -1);
        }
    }

    private void drawPageDots(Canvas canvas, Keyboard.Key key) {
        int pages = keyboardIds == null ? pageCount : keyboardIds.length;
        if (pages > 0) {
            // Dots are stacked vertically with equal gaps: key height 120, 3 pages and a 10 px dot
            // give (120 - 30) / 4 = 22.5 px between dots and a first baseline at 22.5 + 20 = 42.5.
            float textHeight = (float)key.height / (float)pages;
            paint.setTextSize( textHeight );
            // The bullet's measured width is used as its height.
            float dotHeight = paint.measureText( bullet );
            float spaceHeight = ((float)key.height - dotHeight * (float)pages) / (float)(pages+1);
            for( int i = 0; i < pages; ++i ) {
				paint.setColor(currentPage == i ? activeColor : inactiveColor );
				canvas.drawText( bullet, (float) key.width / 2f,
						(float) (i + 1) * spaceHeight + (float) i * dotHeight + textHeight / 2f, paint );
            }
        }
    }
    
   
@Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch clears the DPAD hover so the two highlights never show at once.
        if (hoveredIndex != -1 && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER)) {
            getKeyboard().getKeys().get(hoveredIndex).sticky = false;
            invalidateKey(hoveredIndex);
            hoveredIndex = -1;
        }

        return super.onTouchEvent(event);
    }
    
}

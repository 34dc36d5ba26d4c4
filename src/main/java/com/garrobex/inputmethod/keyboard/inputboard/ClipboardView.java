/*
 * Shows the entries of a ClipboardDataStore as a vertical RecyclerView list inside the input
 * board, sized like the alternate keyboard. attach has to run before refresh, show, detach or any
 * item callback, because it installs the ClipboardAdapter, registers this view with the store and
 * gives the store the adapter's clip store. Entries flagged managed appear only while the view's
 * managed flag is true, and setManaged and refresh rebuild the list from the store with that
 * filter. The remove, share and paste item actions act on the store or start a chooser and record
 * a telemetry counter; paste also calls the Listener.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garrobex.inputmethod.clipboard.ClipboardDataStore;
import com.garrobex.inputmethod.core.SoundFeedback;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.inputmethod.telemetry.CounterKeys;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view for clipboard, displayed inside the input board.
 */
public class ClipboardView extends RelativeLayout implements ClipboardDataStore.Listener, ClipboardAdapter.ItemActionListener {
    /**
     * Only stored through setOpening and read through isOpening; no method here acts on it.
     */
    private boolean opening;

    public interface Listener {
        void onPasted();
    }
    private final RecyclerView recyclerView;
    private Listener listener;
    private ClipboardDataStore clipboard;
    private final KeyboardTelemetry statistics;
    private boolean managed = false;
    /**
     * Assigned only by the two-argument constructor, after the chained constructor has run;
     * onItemShared starts the chooser through it.
     */
    private Context context;
    private final KeyboardController keyboard;
    private final int defaultHeight;

    public ClipboardView(Context context, AttributeSet attrs) {
        // Chains with suggestionStripViewStyle as the default style attribute.
        this(context, attrs, R.attr.suggestionStripViewStyle);
        this.context = context;
    }

    public ClipboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.clipboard, this);

        this.recyclerView = (RecyclerView) findViewById(R.id.clipboardView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        this.recyclerView.setLayoutManager(mLayoutManager);

        this.statistics = KeyboardTelemetry.getInstance(context.getApplicationContext());
        // The view starts GONE and stays hidden until show is called.
        hide();

        this.keyboard = KeyboardController.getInstance();

        // Fallback height for onMeasure when no alternate keyboard height is known.
        this.defaultHeight = DisplayUtils.getDefaultKeyboardHeight(getContext().getResources());
    }

    public void setManaged(boolean managed) {
        // Rebuilds only on a real change; refresh itself does nothing until attach has set both
        // adapter and store.
        if (this.managed != managed) {
            this.managed = managed;
            refresh();
        }
    }

    public boolean isClipboardVisible() {
        return getVisibility() == VISIBLE;
    }

    public boolean isOpening() {
        return opening;
    }

    public void setOpening(boolean opening) {
        this.opening = opening;
    }

    public void show() {
        setVisibility(VISIBLE);

        updateEmptyState();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getViewHeight() {
        // A hidden view reports 0 rather than the list's last laid-out height.
        if (recyclerView != null && isClipboardVisible()) {
            return recyclerView.getHeight();
        }
        return 0;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = DisplayUtils.getKeyboardWidth(getContext().getResources());

        // Fall back to the default height when no keyboard height is known.
        final Keyboard2 keyboard = this.keyboard.getAlternateKeyboard();
        // With no alternate keyboard, or one whose layoutHeight is 0, the default keyboard height
        // is used instead.
        int height = keyboard != null && keyboard.layoutHeight != 0 ? keyboard.layoutHeight : this.defaultHeight;

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        // The parent's specs are ignored: the size is the keyboard width plus horizontal padding,
        // for example 1080 + 8 + 8 = 1096 px.
        setMeasuredDimension(width, height);

        // Passes the chosen size on as EXACTLY specs so the children are laid out inside that
        // fixed box.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    public void refresh() {
        final ClipboardAdapter adapter = (ClipboardAdapter) recyclerView.getAdapter();
        if (adapter != null && clipboard != null) {
            // Replaces the adapter's whole list with a fresh filtered copy of the store's entries.
            adapter.setItems(filterItems(clipboard.getEntries(), managed));
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    public void attach(ClipboardDataStore store, Context context, boolean newManaged) {
        clipboard = store;
        // The list is filtered with newManaged, which is stored in managed only at the end.
        ClipboardAdapter itemsArray = new ClipboardAdapter(context, filterItems(clipboard.getEntries(), newManaged));
        recyclerView.setAdapter(itemsArray);
        itemsArray.setListener(this);

        clipboard.addListener(this);
        // Lets the store reach the adapter's clip store.
        clipboard.setClipStore(itemsArray.getClipStore());
        managed = newManaged;
    }

    public void detach() {
        clipboard.removeListener(this);
    }

    /**
     * Keeps store order and wraps each kept entry in a ClipItem; in managed mode all entries pass,
     * otherwise entries with managed set are dropped, so three entries with one managed give two
     * items.
     */
    private List<ClipboardAdapter.ClipItem> filterItems(List<ClipboardDataStore.ClipboardEntryData> entries, boolean isManaged) {
        final List<ClipboardAdapter.ClipItem> filtered = new ArrayList<>();
        for (ClipboardDataStore.ClipboardEntryData e : entries) {
            if (isManaged || !e.managed) {
                filtered.add(new ClipboardAdapter.ClipItem(e));
            }
        }
        return filtered;
    }

    // ui listeners
    @Override
    public void onItemRemoved(ClipboardAdapter.ClipItem item) {
        clipboard.removeEntry(item.data);
        // The empty label follows the adapter's current item count.
        updateEmptyState();
        statistics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_CLIPBOARD_DELETE_BUTTON_PRESSED_COUNT);
    }

    @Override
    public void onItemShared(ClipboardAdapter.ClipItem item) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, item.toString());
        share.setType("text/plain");
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so both
        // the share intent and the chooser wrapping it carry it.
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(
            Intent.createChooser(share, getResources().getText(R.string.send_to)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        statistics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_CLIPBOARD_SHARE_BUTTON_PRESSED_COUNT);
    }

    @Override
    public void onItemPasted(ClipboardAdapter.ClipItem item) {

        clipboard.paste(item.data.content);
        // setListener must have been called before any paste, since the listener is called without
        // a null check.
        listener.onPasted();
        statistics.getSessionTracker().recordEvent(CounterKeys.InputBoardCounter.INPUT_BOARD_CLIPBOARD_PASTE_BUTTON_PRESSED_COUNT);
        SoundFeedback.getInstance().performFeedback(-1, this);
    }

    private void updateEmptyState() {
        // Requires an adapter on the list, so show and the item callbacks depend on attach having
        // run first.
        boolean emptyState = recyclerView.getAdapter().getItemCount() == 0;
        findViewById(R.id.empty_clipboard).setVisibility(emptyState ? VISIBLE : GONE);
    }
}

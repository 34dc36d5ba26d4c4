/*
 * Backs the clipboard list with one flat list that holds two row kinds: type 0 rows show a
 * clipboard entry, and type 1 rows are an action menu placed directly after the entry it belongs
 * to. Tapping an entry's icon area inserts or removes that menu row. Each menu button finds its
 * entry at the menu's current index minus one, so every change to the list must keep each menu
 * right after its entry. Binding an entry applies its saved open or closed state, masks the text
 * when the store says so, and either shows a cached link preview or starts a fetch through the
 * ClipStore. Paste, share and delete are reported to the ItemActionListener, which must be set
 * through setListener before rows are clicked.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.clipboard.ClipboardDataStore;
import com.garrobex.inputmethod.clipboard.ClipboardDataStore.ClipboardEntryData;
import com.garrobex.keyboard.R;

import java.util.List;

/**
 * Adapter class to connect data to the Clipboard RecyclerView
 */
public class ClipboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Handles link-preview caching and fetching for this adapter; it is created from the
     * constructor's context.
     */
    private final ClipStore clipStore;
    private final Context context;
    /**
     * Mutable row list: click handlers insert and remove rows in it directly, then send the
     * matching notify call so the RecyclerView stays in step.
     */
    private List<ClipItem> items;
    private ItemActionListener listener;

    /**
     * Collapsed height of an entry row in pixels, computed once in the constructor by
     * measureHeaderHeight.
     */
    private int headerHeight;

    public ClipStore getClipStore() {
        return clipStore;
    }

    /**
     * One row of the list: type 0 carries clipboard data, and type 1 is a menu row with null data.
     */
    public static class ClipItem {
        final int type;
        final ClipboardEntryData data;
        /**
         * Expand button of the view last bound to this entry, kept so the menu's collapse button
         * can make it visible again.
         */
        ImageView thumbnail;
        /**
         * True while toggleMenu has a menu row open directly after this entry.
         */
        boolean expanded;
        /** Whether the entry's text row is shown at full height. */
        boolean textExpanded;

        ClipItem(ClipboardEntryData data) {
            this.data = data;
            this.type = 0;
        }

        /**
         * Creates a menu row (type 1, no data), which toggleMenu inserts after an entry.
         */
        ClipItem() {
            this.type = 1;
            this.data = null;
        }


        @Override
        public String toString() {
            // Returns the entry's text through getClipText, so the result is null when the clip
            // has no text.
            return ClipItem.getClipText(data.clipData);
        }

        /**
         * Reads only the first item of the clip; returns null if the clip, that item or its text
         * is null, and otherwise the text as a String.
         */
        public static String getClipText(ClipData clip) {
            if (clip != null) {
                ClipData.Item item = clip.getItemAt(0);

                if (item != null) {
                    CharSequence seq = item.getText();

                    if (seq != null) {
                        return String.valueOf(seq);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Holder for type 0 rows inflated from clip_data_header; clipItem is replaced on every bind,
     * which lets later callbacks tell whether the holder has been reused.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView dataText;
        final ImageView previewImage;
        final ImageView expandButton;
        final LinearLayout textContainer;
        final RelativeLayout itemLayout;
        final LinearLayout imageContainer;
        ClipItem clipItem;

        ItemViewHolder(View view) {
            super(view);
            dataText = (TextView) view.findViewById(R.id.clipboard_data_text);
            previewImage = (ImageView) view.findViewById(R.id.clipboard_image);
            expandButton = (ImageView) view.findViewById(R.id.clipboard_expand_menu);
            imageContainer = (LinearLayout) view.findViewById(R.id.clipboard_image_container);
            textContainer = (LinearLayout) view.findViewById(R.id.clipboard_text_container);
            itemLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        }

    }

    /**
     * Holder for type 1 rows; clipItem is the menu row itself, and its list index minus one gives
     * its entry.
     */
    private static class MenuViewHolder extends RecyclerView.ViewHolder {
        final ImageView deleteButton;
        final ImageView shareButton;
        final ImageView pasteButton;
        final ImageView collapseButton;
        final LinearLayout buttonLayout;
        public ClipItem clipItem;

        MenuViewHolder(View view) {
            super(view);
            deleteButton = (ImageView) view.findViewById(R.id.btn_delete);
            shareButton = (ImageView) view.findViewById(R.id.btn_share);
            pasteButton = (ImageView) view.findViewById(R.id.btn_paste);
            collapseButton = (ImageView) view.findViewById(R.id.btn_collapse);
            buttonLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
        }
    }

    ClipboardAdapter(Context context, List<ClipItem> items) {
        this.items = items;
        this.clipStore = new ClipStore(context);
        this.context = context;

        // Computed once here rather than on each bind, so every collapsed row uses the same
        // height.
        measureHeaderHeight(context);
    }

    /**
     * Adds the configured extra integer to the theme's large list item height after that height is
     * converted to pixels; for example, 72 px plus an extra of 8 gives a collapsed height of 80
     * px.
     */
    private void measureHeaderHeight(Context context) {

        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightLarge, tv, true);
        Resources res = context.getResources();
        headerHeight = TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics())
                        + res.getInteger(R.integer.config_clipboard_extra_header_height);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // View types match ClipItem.type as returned by getItemViewType: 0 inflates an entry row
        // and 1 inflates a menu row.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.clip_data_header, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == 1) {
            View menu = inflater.inflate(R.layout.clip_data_menu, parent, false);
            return new MenuViewHolder(menu);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ClipItem item = items.get(position);

        // Dispatches on the row's type, so the cast matches the holder that onCreateViewHolder
        // built for that type.
        if (item.type == 0) {
            bindClipItem((ItemViewHolder) holder, position);
        } else if (item.type == 1) {
            bindMenu((MenuViewHolder) holder, position);
        }
    }

    /**
     * Builds accessibility descriptions from an entry's text. For type 0 the entry is at position.
     * For a menu row it is at position - 1, the entry the menu follows, and that text goes into
     * all four button descriptions.
     */
    private void setSpokenDescriptions(
            final RecyclerView.ViewHolder holder, final int position, final int type) {

        String content;
        if (type == 0) {
            ClipItem clipItem = items.get(position);
            content = clipItem.toString();
        } else {
            ClipItem clipItem = items.get(position-1);
            content = clipItem.toString();
        }

        if (type == 0) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.imageContainer.setContentDescription(
                    context.getString(R.string.spoken_clipboard_expand, content));
        } else {
            MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
            // Collapse Button
            menuViewHolder.collapseButton.setContentDescription(
                    context.getString(R.string.spoken_clipboard_collapse, content));
            // Delete Button
            menuViewHolder.deleteButton.setContentDescription(
                    context.getString(R.string.spoken_clipboard_delete, content));
            // Share Button
            menuViewHolder.shareButton.setContentDescription(
                    context.getString(R.string.spoken_clipboard_share, content));
            // Paste Button
            menuViewHolder.pasteButton.setContentDescription(
                    context.getString(R.string.spoken_clipboard_paste, content));

        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindClipItem(final ItemViewHolder holder, int position) {
        // Get the data elements
        ClipItem item = items.get(position);

        // Save the thumbnail (expand button ) to reset visibility later
        item.thumbnail = holder.expandButton;
        // Recording the bound item lets the click handlers and the link-preview callback use the
        // holder's current entry instead of the position captured at bind time.
        holder.clipItem = item;
        // Reapplies the entry's saved open or closed height, since a holder may last have shown a
        // different entry.
        showTextExpanded(holder, item.textExpanded);
        // While the menu is open the button is left alone, because toggleMenu hid it when the menu
        // was shown.
        if (!item.expanded) {
            holder.expandButton.setVisibility(View.VISIBLE);
        }

        // Work entries get their own icon; a link-preview bitmap may replace either icon further
        // down.
        if (item.data.isWork) {
            holder.previewImage.setImageResource(R.drawable.ic_inputboard_text_icon_work);
        } else {
            holder.previewImage.setImageResource(R.drawable.ic_inputboard_text_icon_24dp);
        }

        CharSequence dataText = item.toString();
        if (dataText != null) {
            // When ClipboardDataStore.shouldMask returns true for this clip and the add label, the
            // row shows the mask label instead of the text.
            holder.dataText.setText(ClipboardDataStore.shouldMask(item.data.clipData, getAddLabel()) ?
                    getMaskLabel() :
                    dataText.toString());

            // Trimmed so that surrounding whitespace doesn't prevent a URL match; the trimmed
            // string is also the key for the preview cache.
            String cleanText = dataText.toString().trim();

            // If the text is a URL, show a cached link preview or fetch one
            if (Patterns.WEB_URL.matcher(cleanText).matches()) {

                // A cached preview is shown at once. Otherwise a fetch fills the row later, but
                // only if this holder still shows the same entry.
                LinkPreview preview = clipStore.getLinkPreview(cleanText);

                if (preview != null) {
                    showLinkPreview(holder, preview);
                } else {
                    loadLinkPreview(holder, cleanText);
                }
            }
        }

        // Listeners are set again on every bind because they read holder.clipItem, which changes
        // when the holder is reused.
        setItemListeners(holder);

// Set ContentDescription
        holder.itemLayout.setTag(items.get(position));
        setSpokenDescriptions(holder, position, 0);
    }

    private String getAddLabel() {
        return context.getString(R.string.clip_password_keeper_add);
    }

    private String getMaskLabel() {
        return context.getString(R.string.clip_password_keeper_mask);
    }

    /**
     * A click on the text pastes the entry and a click on the icon area toggles the menu. A
     * long-click toggles full height, but it is attached only after the posted layout check finds
     * the last line ellipsized or the entry is already open.
     */
    private void setItemListeners(final ItemViewHolder holder) {
        holder.textContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemPasted(holder.clipItem);
            }
        });

        holder.imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at click time because rows inserted or removed above this one shift
                // its position after binding; -1 means the entry is gone and the click is ignored.
                int position = items.indexOf(holder.clipItem);

                if (position >= 0) {
                    toggleMenu(holder, position);
                }
            }
        });

        checkEllipsis(holder, new EllipsisCallback() {
            @Override
            public void onEllipsisChecked(boolean[] result) {
                if (result[0] || (holder.clipItem != null && holder.clipItem.textExpanded)) {
                    holder.textContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            toggleExpanded(holder);

                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * If the row is at WRAP_CONTENT it is closed, and otherwise it is opened; the new state is
     * saved on the entry so later binds keep it.
     */
    private void toggleExpanded(ItemViewHolder holder) {
        boolean expand = holder.itemLayout.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        if (holder.clipItem != null) {
            holder.clipItem.textExpanded = !expand;
        }
        showTextExpanded(holder, !expand);
        // Rebinds every row, so heights and the long-click setup are worked out again for the new
        // state.
        ClipboardAdapter.this.notifyDataSetChanged();
    }

    /** Shows the entry's text row open at full height, or closed to headerHeight. */
    private void showTextExpanded(ItemViewHolder holder, boolean open) {
        // Closed rows show at most three lines with an end ellipsis within headerHeight; open rows
        // have no line limit and use the expand color.
        holder.itemLayout.getLayoutParams().height = open ? ViewGroup.LayoutParams.WRAP_CONTENT : headerHeight;
        holder.dataText.setMaxLines(open ? Integer.MAX_VALUE : 3);
        holder.dataText.setEllipsize(open ? null : TextUtils.TruncateAt.END);
        holder.itemLayout.setBackgroundResource(open ?
                                                        R.color.input_board_clipboard_expand_color :
                                                        R.color.input_board_background_color
        );
    }

    /**
     * Posts the check so it runs after the TextView has laid out its text. If the line count is 0,
     * the callback is never called. Otherwise it gets a one-element array that is true when the
     * last line is ellipsized.
     */
    private void checkEllipsis(final ItemViewHolder holder, final EllipsisCallback callback) {
        final TextView textView = holder.dataText;

        textView.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = textView.getLineCount();

                if (lineCount > 0) {
                    int ellipsisCount = textView.getLayout().getEllipsisCount(lineCount - 1);

                    if (ellipsisCount > 0) {
                        callback.onEllipsisChecked(new boolean[]{true});
                    } else {
                        callback.onEllipsisChecked(new boolean[]{false});
                    }
                }
            }
        });
    }

    /**
     * Every menu button finds its entry at the menu row's current index minus one; for example, a
     * menu at index 3 acts on the entry at index 2.
     */
    private void bindMenu(final MenuViewHolder holder, int position) {
        holder.clipItem = items.get(position);

        holder.collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Computed at click time. If the menu row is no longer in the list, indexOf gives
                // -1, position becomes -2, and nothing happens.
                int position = items.indexOf(holder.clipItem) - 1;

                if (position >= 0) {
                    // collapse menu
                    ClipItem parent = items.get(position);
                    // Shows the entry's expand button again, using the view that bindClipItem
                    // saved in thumbnail.
                    parent.thumbnail.setVisibility(View.VISIBLE);

                    // remove the menu
                    items.remove(position + 1);
                    notifyItemRemoved(position + 1);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = items.indexOf(holder.clipItem);

                // Covers both a missing menu row (-1) and a menu at index 0, which has no entry
                // before it.
                if (position < 1) {
                    return;
                }

                ClipItem parent = items.get(position - 1);
                listener.onItemRemoved(parent);

                // The preview cache is keyed by the entry's text, so the entry's cached link
                // preview is dropped as well.
                clipStore.removeLinkPreview(parent.toString());
                // Removes the menu first so the entry stays at position - 1; for example, the menu
                // at 3 and then the entry at 2 are removed, and they are reported as a two-row
                // range starting at 2.
                items.remove(position);
                items.remove(position - 1);
                ClipboardAdapter.this.notifyItemRangeRemoved(position - 1, 2);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = items.indexOf(holder.clipItem) - 1;

                if (position >= 0) {
                    ClipItem item = items.get(position);
                    listener.onItemShared(item);
                }
            }
        });
        holder.pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = items.indexOf(holder.clipItem) - 1;

                if (position >= 0) {
                    ClipItem item = items.get(position);
                    listener.onItemPasted(item);
                }
            }
        });
        setSpokenDescriptions(holder, position, 1);
    }

    /**
     * If the next row is a menu, removes it and shows the expand button again; otherwise inserts a
     * new menu row at position + 1 and hides the button. Both paths return true.
     */
    private boolean toggleMenu(final ItemViewHolder holder, int position) {
        int menuPosition = position + 1;
        ClipItem item = items.get(position);

        // The bounds check handles the last entry, which has no row after it, so a menu is
        // appended at the end.
        if (menuPosition < items.size()) {
            if (items.get(menuPosition).type == 1) {
                items.remove(menuPosition);
                ClipboardAdapter.this.notifyItemRemoved(menuPosition);

                // Restore thumbnail
                holder.expandButton.setVisibility(View.VISIBLE);
                item.expanded = false;

                return true;
            }
        }

        items.add(menuPosition, new ClipItem());
        ClipboardAdapter.this.notifyItemInserted(menuPosition);

        // Set thumbnail INVISIBLE
        holder.expandButton.setVisibility(View.INVISIBLE);

        item.expanded = true;
        return true;
    }

    /**
     * Replaces the list reference without notifying the RecyclerView; the caller is left to
     * refresh it.
     */
    void setItems(List<ClipItem> items) {
        this.items = items;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks; each is passed the entry that the action applies to.
     */
    interface ItemActionListener {
        void onItemRemoved(ClipItem parent);

        void onItemShared(ClipItem item);

        void onItemPasted(ClipItem item);
    }

    /**
     * Uses the downloaded image as the icon when there is one, and sets the text to the title, if
     * any, on its own line above the URL.
     */
    private void showLinkPreview(ItemViewHolder holder, LinkPreview linkPreview) {

        ImageView previewImage = holder.previewImage;
        Bitmap bitmap = linkPreview.getImage();
        if ((previewImage != null) && (bitmap != null)) {
            previewImage.setImageBitmap(bitmap);
        }

        TextView dataText = holder.dataText;
        StringBuilder sb = new StringBuilder();

        if (linkPreview.getTitle() != null) {
            sb.append(linkPreview.getTitle());
            sb.append("\n");
        }
        sb.append(linkPreview.getUrl());

        if (dataText != null) {
            dataText.setText(sb.toString());
        }
    }

    /**
     * Starts a fetch with a new LinkPreview that holds only the URL, handing ClipStore the preview
     * and the callback that shows it.
     */
    private void loadLinkPreview(final ItemViewHolder holder, String urlText) {
        LinkPreview linkPreview = new LinkPreview();
        linkPreview.setUrl(urlText);

        ActionListener linkDataListener = createFetchCallback(holder, linkPreview);
        clipStore.fetchLinkPreview(linkPreview, linkDataListener);
    }

    private ActionListener createFetchCallback(final ItemViewHolder holder,
            final LinkPreview linkPreview) {
        // Captured when the callback is created, so a late result is dropped if the holder has
        // since been bound to another entry.
        final ClipItem boundItem = holder.clipItem;
        return new ActionListener() {
            @Override
            public void onEvent() {
                if (holder.clipItem == boundItem) {
                    showLinkPreview(holder, linkPreview);
                }
            }
        };
    }

    interface EllipsisCallback {
        void onEllipsisChecked(boolean[] result);
    }
}

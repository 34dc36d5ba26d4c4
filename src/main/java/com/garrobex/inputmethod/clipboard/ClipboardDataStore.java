/*
 * Keeps an in-memory clipboard history, newest first. Two sources feed add: the system clipboard
 * listener registered in the constructor, and addClip. add coerces the clip's first item to text,
 * removes an older entry with equal text, inserts the new entry at the front, then calls each
 * listener's refresh. The managed flag set by setManaged is copied into each entry when it is
 * added, not read later. release unregisters from the clipboard manager and drops the listeners
 * and the clip store, but keeps the entries.
 */
package com.garrobex.inputmethod.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.text.TextUtils;
import android.view.inputmethod.InputConnection;

import com.garrobex.inputmethod.keyboard.inputboard.ClipStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The clipboard history shown by the input board's clipboard panel: every text copied on the
 * device (and every clip relayed from the work profile), newest first, each text once. Entries
 * made while the panel is managed are flagged managed.
 */
public class ClipboardDataStore implements ClipboardManager.OnPrimaryClipChangedListener {

    /** Told when an entry was added. */
    public interface Listener {
        void refresh();
    }

    /** One history entry. */
    public static class ClipboardEntryData {
        /**
         * The clip as received, kept beside its text. content is the coerced text, which is used
         * to match duplicates.
         */
        public final ClipData clipData;
        public final String content;
        /**
         * isWork is true only for clips that came through addClip.
         */
        public final boolean isWork;
        public final boolean managed;

        ClipboardEntryData(ClipData clipData, String content, boolean isWork, boolean managed) {
            this.clipData = clipData;
            this.content = content;
            this.isWork = isWork;
            this.managed = managed;
        }
    }

    private final Context context;
    private final ClipboardManager clipboardManager;
    /**
     * Index 0 is the newest entry, and no two entries have equal content.
     */
    private final List<ClipboardEntryData> entries = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private ClipStore clipStore;
    private boolean managed;

    /**
     * @param context the input method service, which pastes the entries
     */
    public ClipboardDataStore(Context context) {
        this.context = context;
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The manager can be null. In that case only addClip fills the history, and release has
        // nothing to unregister.
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(this);
        }
    }

    /**
     * True when the clip was put there by Password Keeper's add action (its label is addLabel),
     * so its text is not to be shown.
     */
    public static boolean shouldMask(ClipData clip, String addLabel) {
        // A null clip, or a clip with no description or no label, is never masked. Otherwise the
        // label's characters must equal addLabel exactly.
        final ClipDescription description = clip == null ? null : clip.getDescription();
        return description != null && description.getLabel() != null
                && TextUtils.equals(description.getLabel(), addLabel);
    }

    @Override
    public void onPrimaryClipChanged() {
        add(clipboardManager.getPrimaryClip(), false);
    }

    /** Adds a clip relayed from the work profile. */
    public void addClip(ClipData clip) {
        add(clip, true);
    }

    private void add(ClipData clip, boolean isWork) {
        // Only the first item counts. An empty clip adds nothing, and no listener is called.
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        // coerceToText also turns a URI or intent item into text, so clips that are not plain text
        // can still make an entry.
        final CharSequence text = clip.getItemAt(0).coerceToText(context);
        // Null or zero-length text is skipped, but text made only of whitespace is kept.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final String content = text.toString();
        // A repeated text moves to the front instead of adding a second row. With entries [a, b],
        // adding b leaves [b, a], and the new entry's clip and flags replace the old ones.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).content.equals(content)) {
                entries.remove(i);
                break;
            }
        }
        entries.add(0, new ClipboardEntryData(clip, content, isWork, managed));
        // Listeners are called over a copy, so a listener can add or remove listeners during
        // refresh without breaking the loop.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.refresh();
        }
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public List<ClipboardEntryData> getEntries() {
        // Returns a copy, so callers can neither change the history nor see later additions
        // through it.
        return new ArrayList<>(entries);
    }

    /**
     * Removes the entry and its cached link preview. Listeners are not told: the view that
     * removes an entry updates its own list.
     */
    public void removeEntry(ClipboardEntryData entry) {
        // ClipboardEntryData does not override equals, so only the very object handed out by
        // getEntries is removed. A null entry removes nothing and skips the preview step.
        entries.remove(entry);
        if (clipStore != null && entry != null) {
            // The clip store gets the trimmed text: a text ending in a newline is passed without
            // it.
            clipStore.removeLinkPreview(entry.content.trim());
        }
    }

    /** Commits the text into the editor the input method is bound to. */
    public void paste(String content) {
        // Nothing happens when the context is not an input method service, or when no editor is
        // bound.
        if (content == null || !(context instanceof InputMethodService)) {
            return;
        }
        final InputConnection connection =
                ((InputMethodService) context).getCurrentInputConnection();
        if (connection != null) {
            // A cursor position of 1 puts the cursor just after the pasted text.
            connection.commitText(content, 1);
        }
    }

    public void addListener(Listener listener) {
        // Adding the same listener twice registers it once, so it is refreshed once per add.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setClipStore(ClipStore clipStore) {
        this.clipStore = clipStore;
    }

    public void release() {
        // After release, clipboard changes no longer arrive, but addClip and getEntries still work
        // on the kept entries.
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(this);
        }
        listeners.clear();
        clipStore = null;
    }
}

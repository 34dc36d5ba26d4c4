/*
 * Keeps link previews in memory by URL and fills missing ones through a two-step chain.
 * fetchLinkPreview starts an OpenGraphTask, whose completion starts an ImageDownloadTask, whose
 * completion caches the preview and tells the caller. Cached entries are read with getLinkPreview
 * and dropped with removeLinkPreview.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.content.Context;
import android.content.res.Resources;

import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.keyboard.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the link previews of the clipboard's URL entries, keyed by URL, and fetches missing ones:
 * the page's OpenGraph data first, then its image.
 */
public class ClipStore {
    /**
     * Holds only previews whose image step has finished; a fetch still running is not visible
     * here.
     */
    private final Map<String, LinkPreview> previews = new HashMap<>();
    private final KeyboardTelemetry metrics;
    private final int imageSize;

    public ClipStore(Context context) {
        metrics = KeyboardTelemetry.getInstance(context.getApplicationContext());
        final Resources res = context.getResources();
        // One dimension used as both the target width and the target height of downloaded images.
        imageSize = res.getDimensionPixelSize(R.dimen.clipboard_preview_image_size);
    }

    /** Returns the cached preview of the URL, or null. */
    public LinkPreview getLinkPreview(String url) {
        return previews.get(url);
    }

    public void removeLinkPreview(String url) {
        previews.remove(url);
    }

    /**
     * Fills the preview from its URL in the background, caches it and calls the listener on the
     * main thread once its image has been fetched.
     */
    public void fetchLinkPreview(final LinkPreview preview, final ActionListener listener) {
        final ActionListener imageDone = new ActionListener() {
            @Override
            public void onEvent() {
                // The entry is stored only after both steps finish; fetching the same URL twice
                // starts two chains, and the later put wins.
                previews.put(preview.getUrl(), preview);
                // The caller's listener may be null, and the preview is cached either way.
                if (listener != null) {
                    listener.onEvent();
                }
            }
        };
        final ActionListener pageDone = new ActionListener() {
            @Override
            public void onEvent() {
                new ImageDownloadTask(imageSize, imageSize, preview, imageDone, metrics).execute();
            }
        };
        new OpenGraphTask(preview, pageDone, metrics).execute();
    }
}

/*
 * Downloads a LinkPreview's image in the background, scales it to the given size, stores it on the
 * preview and then notifies a callback. doInBackground runs downloadBitmap on a worker thread, and
 * onPostExecute passes the result to deliverBitmap on the main thread. The callback fires whether
 * or not an image was obtained.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask {

    public static final String TAG = "e";
    private final int width;
    private final int height;
    private final LinkPreview linkPreview;
    private final ActionListener callback;
    private final KeyboardTelemetry metrics;

    public ImageDownloadTask(int imageWidth, int imageHeight, LinkPreview linkPreview, ActionListener callback,
            KeyboardTelemetry metrics) {
        this.width = imageWidth;
        this.height = imageHeight;
        this.linkPreview = linkPreview;
        this.callback = callback;
        this.metrics = metrics;
    }

    /**
     * Returns null when there is no preview or image URL. Otherwise the URL is passed through
     * UrlUtils.withHttpsScheme, opened and decoded, and any exception is logged and turned into
     * null.
     */
    protected Bitmap downloadBitmap(Void... params) {

        if ((linkPreview == null) || (linkPreview.getImageUrl() == null)) {
            return null;
        }

        String link = UrlUtils.withHttpsScheme(linkPreview.getImageUrl());

        try (InputStream stream = new URL(link).openStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception ignore) {
            Logger2.debug(TAG, "Unable to fetch image from the url: " + linkPreview.getImageUrl());
        }

        return null;
    }

    protected void deliverBitmap(Bitmap bitmap) {

        if (linkPreview != null) {
            if (bitmap != null) {
                Logger2.debug(TAG, "Finished downloading image from: " + linkPreview.getImageUrl()
                        + ", total size: " + bitmap.getByteCount() + " bytes");
                // createScaledBitmap can return the same object when the size already matches, so
                // the original is recycled only when a new bitmap was made.
                Bitmap scaled = scaleBitmap(bitmap);
                linkPreview.setImage(scaled);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                // Counted only when an image was downloaded.
                metrics.getSessionTracker().recordClipboardImage();
            } else {
                Logger2.debug(TAG, "Image download yielded null");
            }
        }

        if (callback != null) {
            callback.onEvent();
        }
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadBitmap();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverBitmap((Bitmap) result);
    }
}

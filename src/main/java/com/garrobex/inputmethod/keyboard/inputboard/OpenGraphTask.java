/*
 * Fetches a link's page off the UI thread with Jsoup and hands the document to the LinkPreview to
 * parse its Open Graph data. Back on the UI thread, onPostExecute fires the callback and records
 * telemetry only when the parsed image URL is present and well formed.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.os.AsyncTask;
import android.util.Patterns;

import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;

import org.jsoup.Jsoup;

// Task to fetch open graph metadata of a link in the background
public class OpenGraphTask extends AsyncTask<Void, Void, Void> {

    private final LinkPreview source;
    private final ActionListener callback;
    private final KeyboardTelemetry metrics;

    public OpenGraphTask(LinkPreview source, ActionListener callback, KeyboardTelemetry metrics) {
        this.source = source;
        this.callback = callback;
        this.metrics = metrics;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (source == null || source.getUrl() == null) {
            // sanity check
            return null;
        }

        // The stored URL goes through UrlUtils.withHttpsScheme before connecting.
        String url = UrlUtils.withHttpsScheme(source.getUrl());

        try {
            Logger2.debug("GetOpenGraphTask", "Attempting to fetch from: " + url);
            org.jsoup.nodes.Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30").get();
            source.parseOpenGraph(doc);
        } catch (Exception e) {
            Logger2.debug("GetOpenGraphTask", "Unable to fetch open graph metadata from the url: " + source.getUrl() + "\n" + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (source != null) {
            String image = source.getImageUrl();

            // A missing image, one that fails the WEB_URL pattern, or a null callback all fall
            // through to the log line below.
            if (image != null && Patterns.WEB_URL.matcher(image).matches() && callback != null) {
                metrics.getSessionTracker().recordClipboardOpenGraph();
                callback.onEvent();
                return;
            }
        }

        Logger2.debug("GetOpenGraphTask", "Nothing was fetched");
    }
}

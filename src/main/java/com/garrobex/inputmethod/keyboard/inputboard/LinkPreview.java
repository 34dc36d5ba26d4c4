/*
 * Holds a page's Open Graph preview. parseOpenGraph fills the title, image URL and description
 * from the page's og meta tags, while callers set the page URL and the loaded bitmap through
 * setters.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.graphics.Bitmap;

import java.util.Locale;

public final class LinkPreview {

    /**
     * Each selector resolves to a form like meta[property=og:title], which matches the og property
     * exactly.
     */
    private static final String TITLE_SELECTOR = String.format(Locale.getDefault(), "meta[property=og:%s]", "title");
    private static final String IMAGE_SELECTOR = String.format(Locale.getDefault(), "meta[property=og:%s]", "image");
    private static final String DESCRIPTION_SELECTOR = String.format(Locale.getDefault(), "meta[property=og:%s]", "description");

    private String title;
    private String description;
    private String url;
    private String imageUrl;
    private Bitmap image;

    /**
     * Reads only the first matching tag of each kind, from its content attribute. A null document
     * does nothing, and a missing tag leaves the earlier value in place.
     */
    public void parseOpenGraph(final org.jsoup.nodes.Document document) {

        if (document == null) {
            return;
        }

        // Narrows the document to og: tags first, so the three exact selectors search only those.
        org.jsoup.select.Elements ogElemets = document.select("meta[property^=og:]");
        if (ogElemets == null) {
            return;
        }

        org.jsoup.nodes.Element title = ogElemets.select(TITLE_SELECTOR).first();
        org.jsoup.nodes.Element image = ogElemets.select(IMAGE_SELECTOR).first();
        org.jsoup.nodes.Element description = ogElemets.select(DESCRIPTION_SELECTOR).first();

        if (title != null) {
            this.title = title.attr("content");
        }

        if (image != null) {
            imageUrl = image.attr("content");
        }

        if (description != null) {
            this.description = description.attr("content");
        }
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Bitmap getImage() {
        return this.image;
    }

    public void setImage(final Bitmap image) {
        this.image = image;
    }
}

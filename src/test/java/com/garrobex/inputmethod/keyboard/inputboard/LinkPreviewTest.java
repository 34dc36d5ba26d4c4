/*
 * Plain JUnit tests with no Android runtime. parseOpenGraph reads og: meta tags from a jsoup
 * document into the preview, and a later parse overwrites only the fields its own document has.
 * The UrlUtils checks pin down how image links are recognised and when a scheme is added.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jsoup.Jsoup;
import org.junit.Test;

public class LinkPreviewTest {

    @Test
    public void readsOpenGraphTagsAndKeepsEarlierValuesForMissingOnes() {
        LinkPreview preview = new LinkPreview();
        preview.parseOpenGraph(Jsoup.parse("<html><head>"
                + "<meta property=\"og:title\" content=\"A title\">"
                + "<meta property=\"og:image\" content=\"https://example.com/a.png\">"
                + "</head></html>"));
        // The second document has only a description, so title and image from the first parse must
        // survive it.
        preview.parseOpenGraph(Jsoup.parse("<html><head>"
                + "<meta property=\"og:description\" content=\"Words\"></head></html>"));

        assertEquals("A title", preview.getTitle());
        assertEquals("https://example.com/a.png", preview.getImageUrl());
        // Neither document has a URL tag, so the URL stays null.
        assertNull(preview.getUrl());
    }

    @Test
    public void urlRules() {
        assertTrue(UrlUtils.isImageUrl("https://example.com/a/b.PNG"));
        // A case-insensitive extension is recognised, but a query string after the extension stops
        // the match.
        assertFalse(UrlUtils.isImageUrl("https://example.com/b.png?x=1"));
        assertEquals("https://example.com", UrlUtils.withHttpsScheme("example.com"));
        // A scheme is added only when one is missing; an existing http scheme is kept.
        assertEquals("http://example.com", UrlUtils.withHttpsScheme("http://example.com"));
    }
}

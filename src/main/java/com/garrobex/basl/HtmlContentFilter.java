package com.garrobex.basl;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Whitelist;

/**
 * Implementation of the {@link OutOfBoxContentFilter} interface which strips
 * HTML content and returns plain text.
 */
class HtmlContentFilter implements OutOfBoxContentFilter {
    /** Tag used to denote new line. */
    private static final String NEWLINE_REPLACE = "";
    /** Tag used to denote lesser than. */
    private static final String HTML_LESSER_THAN = "";
    /** Tag used to denote greater than. */
    private static final String HTML_GREATER_THAN = "";
    /** Object for spaces. */
    private static String SPACE = " ";
    /** Object for colons. */
    private static String COLON = "";
    /** Object for all tags. */
    private static String STAR = "";
    /** Tag used to denote the beginning of a new line. */
    private static final String HTML_LIST_ITEM = "";
    /** Tag used to denote the beginning of a paragraph. */
    private static final String HTML_PARAGRAPH = "";
    /** Tag used to denote the beginning of a division. */
    private static final String HTML_DIVISION = "div";
    /** Tag used to denote header level 1. */
    private static final String HTML_HEADER_1 = "";
    /** Tag used to denote header level 2. */
    private static final String HTML_HEADER_2 = "";
    /** Tag used to denote header level 3. */
    private static final String HTML_HEADER_3 = "";
    /** Tag used to denote header level 4. */
    private static final String HTML_HEADER_4 = "";
    /** Tag used to denote header level 5. */
    private static final String HTML_HEADER_5 = "";
    /** Tag used to denote header level 6. */
    private static final String HTML_HEADER_6 = "";
    /** Tag used to denote the beginning of a new line. */
    private static final String HTML_LINE_BREAK = "";
    /** Tag used to denote a non breaking space. */
    private static final String HTML_NON_BREAKING_SPACE = "";
    /** Tag used to denote a definition term. */
    private static final String HTML_DEFINITION_TERM = "";
    /** Tag used to denote the definition of a definition term. */
    private static final String HTML_DEFINTION_DEF = "";
    /** Tag used to denote, or reference, elements of a Hub signature block. */
    private static final String BB_SIGNATURE_ELEMENT_ID1 = "";
    /** Tag used to denote, or reference, elements of a Hub signature block. */
    private static final String BB_SIGNATURE_ELEMENT_ID2 = "";
    /** Pattern used to detect the comment used by the Hub to delimit quoted content. */
    private static final Pattern BB_HUB_QUOTED_CONTENT_DELIMITER = Pattern.compile("",
            Pattern.CASE_INSENSITIVE);
    /** Output settings that will be set on the HTML document. */
    private static final Document.OutputSettings OUTPUT_SETTINGS = new Document.OutputSettings()
            .prettyPrint(false);

    /**
     * Constructs an {@link HtmlContentFilter} instance.
     */
    protected HtmlContentFilter() {
        // Do nothing.
    }

    @Override
    public String filter(String rawText) {
        // Handle null input
        if (rawText == null) {
            return "";
        }
        // Create and format a document in which the HTML content will be contained.
        Document doc = Jsoup.parse(rawText);
        doc.outputSettings(OUTPUT_SETTINGS);

        Element dom = doc.body();
        if (dom == null) {
            // Nothing to transform.
            return "";
        }
        filterUnwantedSections(doc);
        filterBBSignature(doc);
        markNewLines(doc);

        String markedUpText = dom.html();
        if (markedUpText == null) {
            return "";
        }
        String clean = Jsoup.clean(markedUpText, "", Whitelist.none(), OUTPUT_SETTINGS);
        return removeHtmlAngleBrackets(addNewLines(clean));
    }

    /**
     * Adds New Line identifiers to specific HTML tags in order that formatting is
     * applied to the stripped plain text.
     *
     * @param element Element for which new lines are being marked.
     */
    private void markNewLines(Document element) {
        element.select(
                HTML_HEADER_1)
                .append(NEWLINE_REPLACE);
        element.select(
                HTML_HEADER_2)
                .append(NEWLINE_REPLACE);
        element.select(HTML_DIVISION)
                .append(NEWLINE_REPLACE);
        element.select(HTML_PARAGRAPH)
                .append(NEWLINE_REPLACE);
        element.select(HTML_HEADER_3)
                .append(NEWLINE_REPLACE);
        element.select(HTML_HEADER_4)
                .append(NEWLINE_REPLACE);
        element.select(HTML_LIST_ITEM)
                .append(NEWLINE_REPLACE);
        element.select(HTML_HEADER_5)
                .append(NEWLINE_REPLACE);
        element.select(HTML_HEADER_6)
                .append(NEWLINE_REPLACE);
        element.select(HTML_LINE_BREAK)
                .append(NEWLINE_REPLACE);
        element.select(
                HTML_DEFINITION_TERM)
                .append(NEWLINE_REPLACE);
        element.select(
                HTML_DEFINTION_DEF)
                .append(NEWLINE_REPLACE);
    }

    /**
     * Returns the content without empty lines and without lines containing angle brackets.
     * 
     * @param text The input string.
     * @return An adjusted string based on the desired content layout.
     */
    private String removeHtmlAngleBrackets(String text) {
        String[] lines = text.split(NEW_LINE);
        StringBuilder angleBracketFreeText = new StringBuilder();

        for (String line : lines) {
            if (!line.isEmpty()) {
                if (!line.contains(HTML_LESSER_THAN) && !line.contains(HTML_GREATER_THAN)) {
                    angleBracketFreeText.append(line);
                    angleBracketFreeText.append(NEW_LINE);
                }
            }
        }
        return angleBracketFreeText.toString();
    }

    /**
     * Filters the Blackberry default signature from body text.
     * 
     * @param body Body of text.
     */
    private void filterBBSignature(Document body) {
        body.select(BB_SIGNATURE_ELEMENT_ID1).remove();
        body.select(BB_SIGNATURE_ELEMENT_ID2).remove();
    }

    /**
     * Filters all unwanted sections by removing those defined in
     * {@link CssSelectQueries}.
     * 
     * @param element The parsed HTML content.
     */
    private void filterUnwantedSections(Document element) {
        // Filter what is known to be unwanted.
        for (CssSelectQueries cssQuery : CssSelectQueries.values()) {
            element.select(cssQuery.getCssQuery()).remove();
        }

        // Filter what is unknown.
        for (Element currentTag : element.select(STAR)) {
            String[] tags = currentTag.tagName().split(COLON);
            if (tags.length <= 0 || tags.length > 2) {
                // This is unexpected behaviour, remove the tag.
                currentTag.remove();
            } else {
                removeIfBlackListedOrRename(currentTag, tags[tags.length - 1]);
            }
        }

        removeContentDelimitedByComment(element);
    }

    /**
     * Traverses the HTML document and removes the content that is found after a comment
     * that is used by the Hub to delimit the quoted content.
     * 
     * @param parentElement The parent element of which sub elements are being traversed.
     */
    private void removeContentDelimitedByComment(Node parentElement) {
        for (int i = 0; i < parentElement.childNodes().size(); i++) {
            Node element = parentElement.childNode(i);
            if (element instanceof Comment
                    && marksBeginningOfQuotedContent(element.toString())) {
                while (element != null) {
                    Node nextSibling = element.nextSibling();
                    element.remove();
                    element = nextSibling;
                }
                return;
            } else {
                removeContentDelimitedByComment(element);
            }
        }
    }

    /**
     * Returns true if the given comment is the one used by the Hub
     * to delimit the quoted content.
     * 
     * @param comment The comment to be checked.
     */
    private boolean marksBeginningOfQuotedContent(String comment) {
        return BB_HUB_QUOTED_CONTENT_DELIMITER.matcher(comment).matches();
    }

    /**
     * Removes the element if its tag is blacklisted, otherwise renames it to the given tag.
     *
     * @param element The curent tag being processed.
     * @param tag The actual tag.
     */
    private void removeIfBlackListedOrRename(Element element, String tag) {
        if (HtmlElementBlackList.BLACKLISTED_HTML_TAGS
                .contains(tag)) {
            element.remove();
        } else {
            element.tagName(tag);
        }
    }

    /**
     * Adds New Line identifiers to HTML elements.
     * 
     * @param result String representation of the HTML document,
     *               containing additional new line tags.
     * @return Houses the structure of new lines as the HTML is being parsed.
     */
    private String addNewLines(String result) {
        String newLineReplacement = result.replace(NEWLINE_REPLACE, NEW_LINE);
        return newLineReplacement.replace(HTML_NON_BREAKING_SPACE, SPACE);
    }
}

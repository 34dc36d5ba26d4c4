/*
 * Enum of the two built-in filters; each constant holds one filter instance and forwards filter
 * calls to it.
 */
package com.garrobex.basl;

enum OutOfBoxFilters {
    MESSAGE_HTML_FILTER(new HtmlContentFilter()),
    MESSAGE_CONTENT_FILTER(new MessageContentFilter());

    private final OutOfBoxContentFilter mFilter;

    OutOfBoxFilters(OutOfBoxContentFilter filter) {
        mFilter = filter;
    }

    protected String filter(String input) {
        return mFilter.filter(input);
    }
}

package com.garrobex.basl;

/**
 * Used to hold CSS queries which specify portions of content such as quotes and signatures.
 */
enum CssSelectQueries {
    /**
     * *= matches the text anywhere in the attribute value, so any class name containing "quote" is
     * selected.
     */
    CSS_SELECT_QUOTE("[class*=quote]"),
    CSS_SELECT_SIGNATURE_CLASS("[class*=signature]"),
    CSS_SELECT_EXTRA("[class*=extra]"),
    /**
     * = needs the whole class attribute to equal the text exactly, unlike the substring queries
     * above.
     */
    CSS_SELECT_OUTLOOK_SIGNATURE("[class=cxApple-interchange-newline]"),
    CSS_SELECT_OUTLOOK_QUOTE("[id=ecxBB10_response_div]"),
    CSS_SELECT_SIGNATURE_ID("[id*=signaturePlaceholder]"),
    // Thunderbird quoting
    CSS_SELECT_MOZ_CITATION("[class*=moz-cite]"),
    CSS_SELECT_MOZ_FORWARD("[class*=moz-forward]"),;

    private final String mCssQuery;

    CssSelectQueries(String query) {
        mCssQuery = query;
    }

    protected String getCssQuery() {
        return mCssQuery;
    }
}

/*
 * Lists the HTML tag names whose elements HtmlContentFilter drops while turning HTML into plain
 * text. Each constant carries one name, and the static set BLACKLISTED_HTML_TAGS gathers all of
 * them. For each element, the filter checks its tag name against this set, removing it on a match
 * and otherwise renaming it to that name.
 */
package com.garrobex.basl;

import java.util.HashSet;
import java.util.Set;

/**
 * Set of known tags that should be stripped from content.
 */
enum HtmlElementBlackList {
    /**
     * Each constant's argument is the tag name put into the set, so blacklisting another tag needs
     * only a new constant here.
     */
    HTML_A(""),
    HTML_ABBR("abbr"),
    HTML_ACRONYM("acronym"),
    HTML_ADDRESS("address"),
    HTML_APPLET("applet"),
    HTML_AUDIO("audio"),
    HTML_BDI(""),
    HTML_BDO(""),
    HTML_BLOCKQUOTE("blockquote"),
    HTML_BUTTON("button"),
    HTML_CANVAS("canvas"),
    HTML_CAPTION("caption"),
    HTML_CODE("code"),
    HTML_COL("col"),
    HTML_COLGROUP("colgroup"),
    HTML_DATALIST("datalist"),
    HTML_DEL("del"),
    HTML_DIALOG("dialog"),
    HTML_DIR("dir"),
    HTML_FIELDSET("fieldset"),
    HTML_FIGCATION("figcaption"),
    HTML_FIGURE("figure"),
    HTML_FONT("font"),
    HTML_FOOTER("footer"),
    HTML_FORM("form"),
    HTML_FRAME("frame"),
    HTML_FRAMESET("frameset"),
    HTML_HEAD("head"),
    HTML_IFRAME("iframe"),
    HTML_INS(""),
    HTML_KDB(""),
    HTML_LABEL("label"),
    HTML_MAP("map"),
    HTML_MARK("mark"),
    HTML_MENU("menu"),
    HTML_MENU_ITEM("menuitem"),
    HTML_METER("meter"),
    HTML_NAV("nav"),
    HTML_NO_FRAMES("noframes"),
    HTML_NO_SCRIPT("noscript"),
    HTML_OBJECT("object"),
    HTML_OPT_GROUP("optgroup"),
    HTML_OPTION("option"),
    HTML_OUTPUT("output"),
    HTML_PROGRESS("progress"),
    HTML_RP(""),
    HTML_RT(""),
    HTML_RUBY("ruby"),
    HTML_SAMP("samp"),
    HTML_SCRIPT("script"),
    HTML_SELECT("select"),
    HTML_STYLE("style"),
    HTML_SUMMARY("summary"),
    HTML_TABLE("table"),
    HTML_TBODY("tbody"),
    HTML_TD(""),
    HTML_TEXTAREA("textarea"),
    HTML_TFOOT("tfoot"),
    HTML_TH(""),
    HTML_THEAD("thead"),
    HTML_TIME("time"),
    HTML_TITLE("title"),
    HTML_TR(""),
    HTML_TT("tt"),
    HTML_VAR("var"),
    HTML_VIDEO("video");

    /** Set of tags derived from {@link #getAllValues()} */
    protected static final Set<String> BLACKLISTED_HTML_TAGS = getAllValues();
    /**
     * Compared by exact, case-sensitive String equality through the set's contains check.
     */
    private final String cssQuery;

    /**
     * @param cssQuery CSS selection.
     */
    private HtmlElementBlackList(String cssQuery) {
        this.cssQuery = cssQuery;
    }

    /**
     * @return The CSS selection.
     */
    protected String getCssQuery() {
        return cssQuery;
    }

    /**
     * @return The CSS selections of all the enum values in a set.
     */
    private static Set<String> getAllValues() {
        Set<String> cssQueries = new HashSet<>();
        // values() is already filled here because enum constants are created before the static set
        // initializer that calls this method runs.
        for (HtmlElementBlackList htmlElementBlackList : values()) {
            cssQueries.add(htmlElementBlackList.getCssQuery());
        }
        // Names repeated across constants collapse into a single entry because a HashSet holds
        // them.
        return cssQueries;
    }
}

/*
 * Maps each dynamic macro tag, a percent sign plus one letter, to the DynamicMacro object that
 * produces its text. It also holds a flag saying whether that text may legitimately be null or
 * empty. Each constant holds one handler instance that every use shares. Tags are case-sensitive,
 * so "%D" and "%d" select different handlers.
 */
package com.garrobex.basl;

/**
 * Enumeration of the possible macro types.
 */
enum DynamicMacroType {

    DATE("%D", new DateMacro(), false),
    TIME("%T", new TimeMacro(), false),
    SHORTDATE("%d", new IsoDateMacro(), false),
    SHORTTIME("%t", new IsoTimeMacro(), false),
    VERSION("%V", new AndroidVersionMacro(), false),
    /**
     * PHONENUMBER is the only type whose handler is flagged as possibly returning null or empty
     * text.
     */
    PHONENUMBER("%p", new PhoneNumberMacro(), true);

    private final String mTag;
    private final DynamicMacro mHandler;
    private final boolean mCanExpectNullOrEmpty;

    DynamicMacroType(final String aTag,
                     final DynamicMacro aHandler,
                     final boolean aCanExpectNullOrEmpty) {
        mTag = aTag;
        mHandler = aHandler;
        mCanExpectNullOrEmpty = aCanExpectNullOrEmpty;
    }

    String getTag() {
        return mTag;
    }

    DynamicMacro getHandler() {
        return mHandler;
    }

    boolean getCanExpectNullOrEmpty() {
        return mCanExpectNullOrEmpty;
    }

    @Override
    public String toString() {
        return "DynamicMacroType{" +
               "mTag='" + mTag + '\'' +
               ", mHandler='" + mHandler.getClass().getSimpleName() + "'" +
               ", mCanExpectNullOrEmpty=" + mCanExpectNullOrEmpty +
               '}';
    }
}

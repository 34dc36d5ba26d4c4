package com.garrobex.basl;

import com.google.common.annotations.VisibleForTesting;

/**
 * Represents an email message. Instances of this class contain
 * information representing the email and do not perform any changes
 * to the email.
 */
class HubMessage {
    /**
     * Each profile carries an int used in HubMessageHeader.hashCode and a lowercase description
     * used as its string form and ID prefix.
     */
    public enum Profile {
        PRIMARY(1, "primary"),
        MANAGED(2, "managed");

        private static final char SEPARATOR = ':';

        private final int mValue;
        private final String mDescription;

        private Profile(int value, String description) {
            mValue = value;
            mDescription = description;
        }

        /**
         * Matching ignores case. Any other string, including an empty one, throws
         * IllegalArgumentException with no message, and a null value throws NullPointerException.
         */
        public static Profile fromStringValue(String value) {
            if (value.equalsIgnoreCase(PRIMARY.getStringValue())) {
                return PRIMARY;
            } else if (value.equalsIgnoreCase(MANAGED.getStringValue())) {
                return MANAGED;
            } else {
                throw new IllegalArgumentException();
            }
        }

        public String getStringValue() {
            return mDescription;
        }

        /**
         * For example, PRIMARY gives "primary:". HubMessageID builds and parses IDs with this
         * prefix, so changing SEPARATOR changes the stored ID format.
         */
        public String getStringValueWithSeparator() {
            return mDescription + SEPARATOR;
        }

        public int getIntValue() {
            return mValue;
        }
    }

    private final String mContent;
    private final HubMessageHeader mHubMessageHeader;
    private final boolean mIsPlainText;

    /**
     * Creates a new <code>HubMessage</code> from the specified parameters.
     * @param id corresponds to the <code>HubMessageHeader</code>'s ID.
     * @param profile corresponds to the <code>HubMessageHeader</code>'s profile.
     * @param timestamp corresponds to the <code>HubMessageHeader</code>'s timestamp.
     * @param state corresponds to the <code>HubMessageHeader</code>'s state.
     * @param data will be used to compute the message's content.
     * @param isPlainText boolean flag that indicates whether or not the text in data is formatted as plain-text.
     */
    protected HubMessage(long id, Profile profile, long timestamp, long state, byte[] data, boolean isPlainText) {
        if (data == null) {
            throw new NullPointerException("Message data blob should not be null");
        }
        // The bytes are decoded with the platform default charset, so the same data can give
        // different text under a different default.
        mContent = new String(data);
        mHubMessageHeader = new HubMessageHeader(id, profile, timestamp, state);
        mIsPlainText = isPlainText;
    }

    /**
     * Creates a new <code>HubMessage</code> from the specified parameters.
     * @param header will be the source of the message's ID, timestamp, and state.
     * @param data will be used to compute the message's content.
     * @param isPlainText boolean flag that indicates whether or not the text in data is formatted as plain-text.
     */
    protected HubMessage(HubMessageHeader header, byte[] data, boolean isPlainText) {
        if (header == null) {
            throw new NullPointerException("Message header should not be null");
        }

        if (data == null) {
            throw new NullPointerException("Message data blob should not be null");
        }

        mHubMessageHeader = header;
        mContent = new String(data);
        mIsPlainText = isPlainText;
    }

    /**
     * Returns the message's content. The message's content is not filtered nor cleaned
     * in any manner.
     */
    protected String getContent() {
        return mContent;
    }

    /**
     * Returns the <code>HubMessageID</code> of this instance.
     */
    protected HubMessageID getHubMessageID() {
        return mHubMessageHeader.getHubMessageID();
    }

    /**
     * Returns the timestamp of this message in UTC milliseconds.
     */
    protected long getTimeStamp() {
        return mHubMessageHeader.getTimestamp();
    }

    /**
     * Returns the state of the message.
     */
    protected long getState() {
        return mHubMessageHeader.getState();
    }

    /**
     * @return true if the message represented by this 'HubMessage' fully downloaded.
     */
    protected boolean isFullyDownloaded() {
        return mHubMessageHeader.isFullyDownloaded();
    }

    /**
     * @return the 'isPlainText' flag used to initialize the object
     */
    protected boolean isPlainText() {
        return mIsPlainText;
    }

    /**
     * Returns the HubMessageHeader associated with this instance. Intended for tests'
     * use only.
     */
    @VisibleForTesting
    HubMessageHeader getHubMessageHeader() {
        return mHubMessageHeader;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null || getClass() != obj.getClass()) { return false; }

        HubMessage hubMessage = (HubMessage) obj;

        if (mIsPlainText != hubMessage.mIsPlainText) { return false; }
        if (mContent != null ? !mContent.equals(hubMessage.mContent) : hubMessage.mContent != null) { return false; }
        return mHubMessageHeader.equals(hubMessage.mHubMessageHeader);
    }

    @Override
    public int hashCode() {
        // Seeds with 1 or 0 from the flag, then folds in content and header as 31 * result + hash.
        // These are the same three fields equals compares, which keeps the two consistent.
        int result = mIsPlainText ? 1 : 0;

        result = 31 * result + (mContent != null ? mContent.hashCode() : 0);
        result = 31 * result + (mHubMessageHeader != null ? mHubMessageHeader.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Content is left out, so logged messages show only header fields.
        return "HubMessage{" + mHubMessageHeader.toString() + "}";
    }
}

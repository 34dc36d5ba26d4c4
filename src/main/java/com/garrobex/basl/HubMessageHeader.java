package com.garrobex.basl;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

/**
 * Represents a {@link HubMessage} header consisting of
 * the following:
 * ID, profile, date, and state.
 */
class HubMessageHeader {
    // Bit 48 of the state value denotes a message's state of being fully downloaded
    private static final long STATE_BODY_FULLY_DOWNLOADED = 0x0001000000000000L;

    private final HubMessageID mHubMessageID;

    private final long mTimestamp;

    private final long mState;

    /**
     * Creates a HubMessageHeader from id, timestamp, and state.
     *
     * @param id valid values are non-negative.
     * @param timestamp UTC milliseconds
     *
     */
    protected HubMessageHeader(long id, HubMessage.Profile profile, long timestamp, long state) {
        // ID and timestamp must be non-negative or IllegalArgumentException is thrown. State is
        // not checked, so any bit pattern is kept.
        Preconditions.checkArgument(id >= 0);
        Preconditions.checkArgument(timestamp >= 0);

        mHubMessageID = new HubMessageID(id, profile);
        mTimestamp = timestamp;
        mState = state;
    }

    /**
     * Creates HubMessageHeader from HubMessageID, timestamp, and state.
     *
     * @param hubMessageID
     * @param timestamp UTC milliseconds
     */
    protected HubMessageHeader(HubMessageID hubMessageID, long timestamp, long state) {
        Preconditions.checkNotNull(hubMessageID);
        Preconditions.checkArgument(hubMessageID.getID() >= 0);
        Preconditions.checkArgument(timestamp >= 0);
        mHubMessageID = hubMessageID;
        mTimestamp = timestamp;
        mState = state;
    }

    /**
     * @return HubMessageID instance that encapsulates this instance's Message ID and profile.
     */
    protected HubMessageID getHubMessageID() {
        return mHubMessageID;
    }

    /**
     * @return the message's timestamp
     */
    protected long getTimestamp() {
        return mTimestamp;
    }

    /**
     * @return the message's state
     */
    protected long getState() {
        return mState;
    }

    /**
     * Returns true if state flags indicate that the message represented by this 'HubMessage' is fully downloaded.
     */
    protected boolean isFullyDownloaded() {
        // Only bit 48 (0x0001000000000000) is tested, and other state bits are ignored. For
        // example, state 0x0001000000000005 gives true and 0x5 gives false.
        return (mState & STATE_BODY_FULLY_DOWNLOADED) == STATE_BODY_FULLY_DOWNLOADED;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null || getClass() != obj.getClass()) { return false; }

        HubMessageHeader header = (HubMessageHeader) obj;

        // HubMessageID does not override equals, so its ID and profile are compared field by field
        // here.
        return  !(mHubMessageID.getID() != header.mHubMessageID.getID() ||
                mHubMessageID.getProfile() != header.mHubMessageID.getProfile() ||
                mTimestamp != header.mTimestamp ||
                mState != header.mState);
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, in the same order.
        int result = Longs.hashCode(mHubMessageID.getID());

        result = 31 * result + Ints.hashCode(mHubMessageID.getProfile().getIntValue());
        result = 31 * result + Longs.hashCode(mTimestamp);
        result = 31 * result + Longs.hashCode(mState);

        return result;
    }

    @Override
    public String toString() {
        return "HubMessageHeader{" +
                "ID=" + mHubMessageID.getID() +
                ", profile=" + mHubMessageID.getProfile().getStringValue() +
                ", timestamp=" + mTimestamp +
                ", state=" + mState +
                '}';
    }
}

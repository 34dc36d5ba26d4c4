package com.garrobex.basl;

/**
 * {@link HubMessageID}'s have the format:
 *      profile:messageID
 * where 'profile' can take one of the values in
 * {@link com.garrobex.basl.HubMessage.Profile} and
 * 'messageID' is a long in string format.
 */
public class HubMessageID {
    private static final String PRIMARY_PREFIX = HubMessage.Profile.PRIMARY.getStringValueWithSeparator();
    private static final String MANAGED_PREFIX = HubMessage.Profile.MANAGED.getStringValueWithSeparator();

    private final long mId;
    private final HubMessage.Profile mProfile;

    HubMessageID(long id, HubMessage.Profile profile) {
        mId = id;
        mProfile = profile;
    }

    /**
     * @return message identifier assigned by the Hub
     */
    public long getID() {
        return mId;
    }

    /**
     * @return the alias of the Message's profile as stored in the Hub
     */
    public HubMessage.Profile getProfile() {
        return mProfile;
    }

    /**
     * @return concatenation of the message's profile and ID
     */
    @Override
    public String toString() {
        // For example, ID 42 in MANAGED gives "managed:42", which fromString parses back.
        return mProfile.getStringValueWithSeparator() + Long.toString(mId);
    }

    /**
     * Transforms a String to a HubMessageID object. If the given 'String' doesn't begin with
     * one of the strings listed in {@link com.garrobex.basl.HubMessage.Profile}, then the
     * primary profile is assumed. The message ID must come after the prefix, if no prefix is
     * present. If a string beginning with a prefix is encountered, everything after the prefix
     * must represent a long value.
     *
     * @param hubMessageID
     * @return created HubMessageID
     * @throws NumberFormatException if message ID cannot be parsed as a long
     */
    public static HubMessageID fromString(String hubMessageID) {
        HubMessage.Profile profile;
        // Prefix matching is case-sensitive, unlike Profile.fromStringValue. "Primary:5" matches
        // no prefix and then fails to parse, while a bare "42" becomes PRIMARY 42.
        if (hubMessageID.startsWith(PRIMARY_PREFIX)) {
            profile = HubMessage.Profile.PRIMARY;
            hubMessageID = hubMessageID.substring(PRIMARY_PREFIX.length());
        } else if (hubMessageID.startsWith(MANAGED_PREFIX)) {
            profile = HubMessage.Profile.MANAGED;
            hubMessageID = hubMessageID.substring(MANAGED_PREFIX.length());
        } else {
            profile = HubMessage.Profile.PRIMARY;
        }

        // parseLong accepts a leading sign, so "-3" parses here; HubMessageHeader rejects negative
        // IDs.
        long id = Long.parseLong(hubMessageID);

        return new HubMessageID(id, profile);
    }
}

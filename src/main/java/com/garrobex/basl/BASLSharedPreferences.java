package com.garrobex.basl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

/**
 * This class provide access to the persisted BASL state.
 */
final class BASLSharedPreferences {

    /**
     * Preference indicating the last processed HubMessage header.
     */
    private static final String LAST_PROCESSED_ID = "com.garrobex.basl.last_processed_id";
    /**
     * Preference indicating the last processed HubMessage header.
     */
    private static final String LAST_PROCESSED_PROFILE = "com.garrobex.basl.last_processed_profile";
    /**
     * Preference indicating the last processed HubMessage header.
     */
    private static final String LAST_PROCESSED_TIMESTAMP = "com.garrobex.basl.last_processed_timestamp";
    /**
     * Preference indicating the HubMessageIDs of messages that have not been downloaded yet.
     */
    private static final String NOT_DOWNLOADED_ID_SET = "com.garrobex.basl.not_downloaded_ids";
    /**
     * The default shared preference for BASL.
     */
    private static final String BASL_SHARED_PREFERENCE = BASLSharedPreferences.class.getPackage().getName()
            + "_preferences";
    /**
     * The default profile for the last processed header.
     */
    private static final String DEFAULT_LAST_PROCESSED_PROFILE = HubMessage.Profile.PRIMARY.getStringValue();
    /**
     * The default processed ID.
     */
    private static final long DEFAULT_LAST_PROCESSED_ID = 0;
    /**
     * The default processed timestamp.
     */
    private static final long DEFAULT_LAST_PROCESSED_TIMESTAMP = 0;
    /**
     * The default un-processed ID set.
     */
    @VisibleForTesting
    static final Set<String> DEFAULT_UNPROCESSED_ID_SET = new HashSet<>();
    /**
     * The default processed header.
     */
    @VisibleForTesting
    static final HubMessageHeader DEFAULT_HEADER = new HubMessageHeader(DEFAULT_LAST_PROCESSED_ID,
            HubMessage.Profile.PRIMARY,
            DEFAULT_LAST_PROCESSED_TIMESTAMP,
            0L);
    /**
     * The default header state.
     */
    private static final long DEFAULT_HEADER_STATE = 0L;

    /**
     * Lock guarding access to the header.
     */
    private static final Object HEADER_LOCK = new Object();
    /**
     * Lock guarding access to the set of un-downloaded message IDs.
     */
    private static final Object UNPROCESSED_IDS_LOCK = new Object();

    /**
     * Private constructor to prevent instantiation.
     */
    private BASLSharedPreferences() {
    }

    /**
     * Sets the last processed {@link HubMessageHeader}.
     *
     * @param context The application context.
     * @param header  The {@link HubMessageHeader} to store.
     */
    static void setLastProcessedHeader(final Context context, final HubMessageHeader header) {
        // Both arguments are checked before the lock is taken, so a null fails fast without
        // touching storage.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(header);
        synchronized (HEADER_LOCK) {
            // All three fields go into one editor and a single commit, made while holding
            // HEADER_LOCK. A reader holding the same lock therefore never sees the timestamp of
            // one header mixed with the ID or profile of another.
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putLong(LAST_PROCESSED_TIMESTAMP, header.getTimestamp());
            editor.putLong(LAST_PROCESSED_ID, header.getHubMessageID().getID());
            editor.putString(LAST_PROCESSED_PROFILE, header.getHubMessageID().getProfile().getStringValue());
            editor.commit();
        }
    }

    /**
     * Get the last processed {@link HubMessageHeader}.
     *
     * @param context The application context.
     * @return The last processed {@link HubMessageHeader}.
     */
    static HubMessageHeader getLastProcessedHeader(final Context context) {
        Preconditions.checkNotNull(context);
        synchronized (HEADER_LOCK) {
            // With nothing stored, this yields ID 0, the PRIMARY profile and timestamp 0, the same
            // values as DEFAULT_HEADER. Header state is never persisted, so the returned header
            // always carries DEFAULT_HEADER_STATE.
            long lastProcessedID = getSharedPreferences(context).getLong(LAST_PROCESSED_ID,
                                                                         DEFAULT_LAST_PROCESSED_ID);
            HubMessage.Profile lastProcessedProfile = HubMessage.Profile
                    .fromStringValue(getSharedPreferences(context).getString(LAST_PROCESSED_PROFILE,
                                                                             DEFAULT_LAST_PROCESSED_PROFILE));
            HubMessageID messageID = new HubMessageID(lastProcessedID, lastProcessedProfile);
            long lastProcessedTimestamp = getSharedPreferences(context)
                    .getLong(LAST_PROCESSED_TIMESTAMP,
                             DEFAULT_LAST_PROCESSED_TIMESTAMP);
            return new HubMessageHeader(messageID, lastProcessedTimestamp, DEFAULT_HEADER_STATE);
        }
    }

    /**
     * This method gets the collection of HubMessageID strings that have not been downloaded yet.
     *
     * @param context The application context.
     * @return The set of {@link HubMessageID} strings that have not been downloaded yet.
     */
    static Set<String> getNotDownloadedMessageIds(final Context context) {
        Preconditions.checkNotNull(context);
        synchronized (UNPROCESSED_IDS_LOCK) {
            // When no set is stored, this returns the shared static DEFAULT_UNPROCESSED_ID_SET
            // itself. Callers must treat the result as read-only; changing it could alter the
            // default for every later caller, or the preference's stored set.
            return getSharedPreferences(context).getStringSet(NOT_DOWNLOADED_ID_SET,
                                                              DEFAULT_UNPROCESSED_ID_SET);
        }
    }

    /**
     * This method sets the collection of HubMessageID strings that have not been downloaded yet.
     * An empty set removes the stored value and stores the default set instead.
     *
     * @param context            The application context.
     * @param updatedMessageIdSet The set of {@link HubMessageID} strings that have not been downloaded yet.
     */
    static void setNotDownloadedMessageIds(final Context context, final Set<String> updatedMessageIdSet) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(updatedMessageIdSet);
        synchronized (UNPROCESSED_IDS_LOCK) {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // An empty input is never stored. The key is removed and committed first, then the
            // shared empty default set is written in its place.
            if (updatedMessageIdSet.isEmpty()) {
                editor.remove(NOT_DOWNLOADED_ID_SET);
                editor.commit();
                editor.putStringSet(NOT_DOWNLOADED_ID_SET, DEFAULT_UNPROCESSED_ID_SET);
            } else {
                editor.putStringSet(NOT_DOWNLOADED_ID_SET, updatedMessageIdSet);
            }
            // commit() writes synchronously, so the new set is on disk before the lock is
            // released.
            editor.commit();
        }
    }

    private static SharedPreferences getSharedPreferences(final Context context) {
        // Mode 0 is Context.MODE_PRIVATE. The file name is this package's name plus
        // "_preferences", giving "com.garrobex.basl_preferences".
        return context.getSharedPreferences(BASL_SHARED_PREFERENCE, 0);
    }
}

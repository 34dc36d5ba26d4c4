package com.garrobex.basl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.Profile;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Used to retrieve message headers and associate them with their respective content.
 */
class HubContentFetcher {
    /** Log tag. */
    private static final String TAG = "HubContentFetcher";
    /** Projection of the fields which should be read from the MessageContract.Message content provider. */
    private static final String[] HEADER_PROJECTION = { "", "timestamp", "state" };
    /** Projection of the fields which should be read from the MessageContract.MessageBody content provider. */
    private static final String[] MESSAGE_BODY_PROJECTION = { "message_id", "message_body_uri", "type" };
    /** Selection string used to find a message header based on the given hub message id. */
    private static final String HEADER_ID_SELECTION = "";
    /**
     * Selection string used to find all header records whose state has flag 16 set and which are newer than the
     * given value.
     */
    protected static final String HEADER_SELECTION = "(state & 16) = 16 AND timestamp > ";
    /**
     * Selection string used to find all message content records which have a message_id value that is
     * equal to the provided value.
     */
    private static final String MESSAGE_BODY_SELECTION = "message_id = ";
    /**
     * Sort order used to return only the most recent header.
     */
    private static final String SQL_GET_LAST_ROW = "_id DESC LIMIT 1";
    /**
     * Sort order used to limit the number of header rows returned.
     */
    private static final String SQL_LIMIT_HEADER_ROWS = "_id ASC LIMIT ";

    /**
     * This class only contains static methods and should not be instantiated.
     */
    private HubContentFetcher() {
        // Do nothing
    }

    /**
     * Retrieves the content for a list of headers.
     *
     * @param context Application context
     * @param hubMessageHeaders List of headers representing messages
     * @param maxContentSize Max content size
     * @return headers with their respective content
     */
    protected static List<HubMessage> fetchContentForHeaders(final Context context,
            final List<HubMessageHeader> hubMessageHeaders, final int maxContentSize) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(hubMessageHeaders);

        List<HubMessage> messages = new ArrayList<>();

        for (HubMessageHeader header : hubMessageHeaders) {
            HubMessage message = fetchContentForHeader(context, header, maxContentSize);
            if (message != null) {
                messages.add(message);
            }
        }

        return messages;
    }

    /**
     * Fetches the content for a single header.
     *
     * @param context Application context
     * @param header Header representing the mesage
     * @param maxContentSize Max content size
     * @return Message with its content, or null if the content is undeliverable
     */
    protected static HubMessage fetchContentForHeader(Context context, HubMessageHeader header, int maxContentSize) {
        HubMessage result = null;

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(header);

        Cursor messageCursor = getMessageCursorWithId(context, header.getHubMessageID());
        if (messageCursor != null) {
            if (messageCursor.getCount() == 1) {

                messageCursor.moveToFirst();
                if (messageCursor.getLong(0) == header.getHubMessageID().getID()) {

                    String contentUri = messageCursor.getString(1);
                    if (contentUri != null) {

                        Uri uri = Uri.parse(contentUri);
                        if (uri != null) {

                            byte[] content = null;
                            try {
                                content = FileUtils.readContentFromUri(context, Uri.parse(contentUri));
                            } catch (IOException e) {
                                LogUtil.w(TAG, "Failed to read InputStream from Hub: " + e.getMessage());
                            }

                            if (content != null) {

                                if (content.length <= maxContentSize) {
                                    result = new HubMessage(header, content, isPlainText(messageCursor.getInt(2)));
                                } else {
                                    // Message too large - don't add content
                                    LogUtil.w(TAG, "Discarding message " + header + ": content too big");
                                }
                            } else {
                                LogUtil.w(TAG, "Discarding message " + header + ": content null");
                            }
                        } else {
                            LogUtil.w(TAG, "Discarding message " + header + ": parsed uri is null");
                        }
                    } else {
                        LogUtil.w(TAG, "Discarding message " + header + ": could not find content uri");
                    }
                }
            } else {
                LogUtil.w(TAG, "More than one message content returned for the given id");
            }
        } else {
            LogUtil.w(TAG, "No message was found for the given id");
        }

        if (messageCursor != null) {
            messageCursor.close();
        }

        return result;
    }

    /**
     * Returns a list of all {@link HubMessageHeader} objects which have been added to the Hub Storage Provider since
     * the point in time represented by the {@code fromDate} parameter.
     *
     * @param context the application context.
     * @param fromDate all headers after this date will be returned.
     * @param maxSize maximum size of number of headers returned.
     * @return List<HubMessageHeader> which contains all headers received since the specified date.
     */
    protected static List<HubMessageHeader> fetchHeadersFromDate(Context context, long fromDate, int maxSize) {
        List<HubMessageHeader> messageHeaders = new ArrayList<>();

        Profile[] profiles = getAccessibleProfiles(context);
        for (Profile profile : profiles) {
            Cursor c = getMessageHeaderCursorFromDate(context, profile, fromDate, maxSize);

            if (c != null) {
                try {
                    HubMessage.Profile profileType = ProfileManager.isManagedProfile(context, profile)
                            ? HubMessage.Profile.MANAGED : HubMessage.Profile.PRIMARY;

                    while (c.moveToNext()) {
                        long msgId = c.getLong(0);
                        long timestamp = c.getLong(1);
                        long state = c.getLong(2);

                        messageHeaders.add(new HubMessageHeader(msgId, profileType, timestamp, state));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                } finally {
                    c.close();
                }
            }
        }
        // Return the first maxSize headers, sorted by timestamp
        Collections.sort(messageHeaders, new Comparator() {
            @Override public int compare(Object arg0, Object arg1) {
                return Long.compare(((HubMessageHeader) arg0).getTimestamp(),
                        ((HubMessageHeader) arg1).getTimestamp());
            }
        });

        if (messageHeaders.size() > maxSize) {
            return messageHeaders.subList(0, maxSize);
        } else {
            return messageHeaders;
        }
    }

    /**
     * Returns {@code true} if any profile has a message matching {@link #HEADER_SELECTION}
     * newer than {@code fromDate}.
     *
     * @param context Used to fetch the headers.
     * @param fromDate Only messages newer than this time are considered.
     * @return true if there is at least one such message.
     */
    protected static boolean hasMoreRecentMessage(Context context, long fromDate) {
        boolean moreMessagesExist = false;
        String selection = HEADER_SELECTION + fromDate;

        Cursor[] cursors = queryProfileManager(context, MessageContract.Message.CONTENT_URI, HEADER_PROJECTION,
                selection, null, SQL_GET_LAST_ROW);
        if (cursors != null) {
            for (Cursor cursor : cursors) {
                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 1) {
                            moreMessagesExist = true;
                            break;
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getMessage());
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        if (moreMessagesExist) {
            LogUtil.d(TAG, "One or more messages available from the Hub");
        } else {
            LogUtil.d(TAG, "No new message available from the Hub");
        }

        return moreMessagesExist;
    }

    /**
     * Attempts to find a header with the given hub message id.
     *
     * @param context Application context
     * @param hubMessageID Hub message id
     * @return The corresponding message header, or null if no such header exists
     */
    protected static HubMessageHeader getHeaderForId(Context context, HubMessageID hubMessageID) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(hubMessageID);
        Preconditions.checkArgument(hubMessageID.getID() >= 0);

        HubMessageHeader hubMessageHeader = null;

        Cursor headerCursor = getHeaderCursorWithId(context, hubMessageID);
        if (headerCursor != null) {
            try {
                if (headerCursor.getCount() == 1) {

                    headerCursor.moveToFirst();
                    hubMessageHeader = new HubMessageHeader(headerCursor.getLong(0), hubMessageID.getProfile(),
                            headerCursor.getLong(1), headerCursor.getLong(2));
                } else {
                    LogUtil.d(TAG,
                            "Could not find header with given ID - it may have been deleted or an error occurred");
                }
            } finally {
                if (headerCursor != null) {
                    headerCursor.close();
                }
            }
        }

        return hubMessageHeader;
    }

    /**
     * Returns a cursor containing the Message headers of the given profile which have been
     * added since the point in time represented by the {@code fromDate} parameter.
     *
     * @param context Used to query with the content provider.
     * @param profile The profile to query.
     * @param fromDate Headers before this time will not be returned.
     * @param maxSize Max number of headers to return in the cursor.
     *
     * @return Cursor which contains all headers received since the specified date.
     */
    private static Cursor getMessageHeaderCursorFromDate(Context context, Profile profile, long fromDate, int maxSize) {

        String selection = HEADER_SELECTION + fromDate;
        String sortOrder = SQL_LIMIT_HEADER_ROWS + maxSize;
        return queryProfileManager(context, profile, MessageContract.Message.CONTENT_URI, HEADER_PROJECTION,
                selection, null, sortOrder);
    }

    /**
     * Queries the email provider to get the header information associated with the given Hub Message ID.
     *
     * @param context the application context.
     * @param hubMessageID the system message id for which to retrieve the header info.
     *
     * @return Cursor which contains the system message id, timestamp, and state for the given id.
     */
    private static Cursor getHeaderCursorWithId(Context context, HubMessageID hubMessageID) {

        Profile selectedProfile = getProfileValueFromMessage(context, hubMessageID);
        String selection = HEADER_ID_SELECTION + hubMessageID.getID();
        return queryProfileManager(context, selectedProfile, MessageContract.Message.CONTENT_URI, HEADER_PROJECTION,
                selection, null, null);

    }

    /**
     * Queries the email provider to get the message content information associated with the given Hub Message ID.
     *
     * @param context the application context.
     * @param hubMessageID the system message id for which to retrieve the message info.
     *
     * @return Cursor which contains the message id, message body uri, and type for the given id.
     */
    private static Cursor getMessageCursorWithId(Context context, HubMessageID hubMessageID) {

        Profile selectedProfile = getProfileValueFromMessage(context, hubMessageID);
        String selection = MESSAGE_BODY_SELECTION + hubMessageID.getID();
        return queryProfileManager(context, selectedProfile, MessageContract.MessageBody.CONTENT_URI,
                MESSAGE_BODY_PROJECTION, selection, null, null);

    }

    /**
     * Pass through for the ProfileManager getAccessibleProfiles() function.
     *
     * @param context the application context.
     *
     * @return an array of the profiles accessible on the device.
     */
    private static Profile[] getAccessibleProfiles(Context context) {
        return ProfileManager.getAccessibleProfiles(context);
    }

    /**
     * Returns the ProfileManager Profile object which corresponds to the Hub Message Profile
     * value from the HubMessageID object.
     *
     * @param context the application context.
     * @param hubMessageID contains the profile value for which to retrieve a Profile object.
     *
     * @return the Profile object which corresponds to the given hubMessageID object.
     */
    private static Profile getProfileValueFromMessage(Context context, HubMessageID hubMessageID) {

        if (hubMessageID.getProfile() == HubMessage.Profile.PRIMARY) {

            return ProfileManager.getEarliestProfile(context);
        } else if (hubMessageID.getProfile() == HubMessage.Profile.MANAGED) {

            for (Profile profile : ProfileManager.getProfiles(context)) {

                if (ProfileManager.isManagedProfile(context, profile)) {
                    return profile;
                }
            }
            return null;
        } else {

            return null;
        }
    }

    /**
     * Pass through for the profile manager's queryProfiles function. Also logs and hides all
     * relevant exceptions.
     *
     * @param context the application context.
     * @param contentUri the content provider URI.
     * @param projection the column projection.
     * @param selection the query selection.
     * @param selectionArgs the query selection arguments.
     * @param sortOrder the sort order of the query.
     *
     * @return array of cursors from one or more profiles, or null on error.
     */
    private static Cursor[] queryProfileManager(Context context, Uri contentUri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        try {
            return ProfileManager.queryProfiles(context, contentUri, projection, selection,
                    selectionArgs, sortOrder);
        } catch (NullPointerException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (SecurityException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (RuntimeException e) {
            LogUtil.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Pass through for the profile manager's queryProfile function. Also logs and hides all
     * relevant exceptions.
     *
     * @param context the application context.
     * @param profile the associated Profile with the desired content.
     * @param contentUri the content provider URI.
     * @param projection the column projection.
     * @param selection the query selection.
     * @param selectionArgs the query selection arguments.
     * @param sortOrder the sort order of the query.
     *
     * @return cursor for the given profile, or null on error.
     */
    private static Cursor queryProfileManager(Context context, Profile profile, Uri contentUri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return ProfileManager.queryProfile(context, profile, contentUri, projection, selection,
                    selectionArgs, sortOrder);
        } catch (NullPointerException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (SecurityException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (RuntimeException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return null;
    }

    private static boolean isPlainText(int type) {
        boolean isPlainText = false;

        if (type == 1) {
            isPlainText = true;
        }

        return isPlainText;
    }
}

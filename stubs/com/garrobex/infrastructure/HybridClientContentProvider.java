/*
 * Serves proxy URIs by reading, from their encoded query, a profile id before the first '@' and a
 * URL-encoded target URI after it. query and openTypedAssetFile both resolve that target through
 * targetUri. targetUri gives null unless the profile is among this user's profiles and is not in
 * quiet mode, and it addresses the URI to that profile's user when that is not the caller's own.
 * query wraps the real cursor so that respond hands out a bulk-cursor descriptor when asked with
 * the agreed key. call takes arg as a profile id, to report the cross-profile state or to relay a
 * content observer, and inserts, deletes and updates throw.
 */
package com.garrobex.infrastructure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorToBulkCursorAdaptor;
import android.database.CursorWrapper;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.hybridagentclient.CrossProfileState;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Stand-in for the Hybrid Agent's provider, authority hybridclientcontentprovider. It answers
 * proxy URIs content://hybridclientcontentprovider/query?content://PROFILE@ENCODED_URI#UID by
 * running the query or file open against the provider of that profile's user (a user-qualified
 * authority "PROFILE@authority" for another user), reports the cross-profile state and relays
 * content observers. Only a test registers it (Robolectric.setupContentProvider).
 */
public class HybridClientContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A profile of this user's group that is not switched off can be reached.
     */
    private boolean isReachable(int profileId) {
        UserHandle user = UserHandle.of(profileId);
        UserManager userManager = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
        return userManager.getUserProfiles().contains(user) && !userManager.isQuietModeEnabled(user);
    }

    private static Uri inUser(Uri uri, int profileId) {
        return profileId == UserHandle.getUserId(Process.myUid()) ? uri : ContentProvider.maybeAddUserId(uri, profileId);
    }

    /**
     * The URI that a proxy URI stands for, addressed to its profile's user; null when that
     * profile cannot be reached.
     */
    private Uri targetUri(Uri proxyUri) {
        String target = proxyUri.getEncodedQuery().substring("content://".length());
        int at = target.indexOf('@');
        int profileId = Integer.parseInt(target.substring(0, at));
        if (!isReachable(profileId)) {
            return null;
        }
        try {
            return inUser(Uri.parse(URLDecoder.decode(target.substring(at + 1), "UTF-8")), profileId);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The returned cursor hands out the real rows as a bulk-cursor descriptor on request.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri target = targetUri(uri);
        Cursor cursor = target == null ? null
                : getContext().getContentResolver().query(target, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }
        // The adaptor wants an observer for the rows; changes are told through relayed observers.
        final CursorToBulkCursorAdaptor adaptor = new CursorToBulkCursorAdaptor(cursor,
                new ContentObserver(null) { }.getContentObserver(), target.getAuthority());
        return new CursorWrapper(cursor) {
            @Override
            public Bundle respond(Bundle extras) {
                if (!"com.garrobex.HybridAgent.getInnerCursorValue".equals(
                        extras.getString("com.garrobex.HybridAgent.getInnerCursorKey"))) {
                    return super.respond(extras);
                }
                Bundle result = new Bundle();
                result.putParcelable("cursor", adaptor.getBulkCursorDescriptor());
                return result;
            }

            @Override
            public void close() {
                adaptor.close();
            }
        };
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        Uri target = targetUri(uri);
        if (target == null) {
            throw new FileNotFoundException("Profile not reachable: " + uri);
        }
        return getContext().getContentResolver().openTypedAssetFileDescriptor(target, mimeTypeFilter, opts);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final int profileId = Integer.parseInt(arg);
        Bundle result = new Bundle();
        if ("com.garrobex.HybridAgent.getCrossProfileState".equals(method)) {
            result.putSerializable("com.garrobex.HybridAgent.getCrossProfileState.result",
                    isReachable(profileId) ? CrossProfileState.ENABLED : CrossProfileState.DISABLED);
        } else if ("com.garrobex.hybridagent.remoteContentObserver.method".equals(method) && isReachable(profileId)) {
            final IContentObserver remote = IContentObserver.Stub.asInterface(
                    extras.getBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserver"));
            Uri uri = Uri.parse(extras.getString("com.garrobex.hybridagent.remoteContentObserver.uri"));
            getContext().getContentResolver().registerContentObserver(inUser(uri, profileId),
                    extras.getBoolean("com.garrobex.hybridagent.remoteContentObserver.notifyForDecedents"),
                    new ContentObserver(null) {
                        @Override
                        public void onChange(boolean selfChange, Uri changed) {
                            try {
                                remote.onChange(selfChange, changed, profileId);
                            } catch (RemoteException e) {
                                getContext().getContentResolver().unregisterContentObserver(this);
                            }
                        }
                    });
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

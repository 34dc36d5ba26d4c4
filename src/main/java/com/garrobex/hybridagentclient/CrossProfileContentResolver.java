/*
 * Sends content-provider work to another user profile. Each target URI, profile id and calling uid
 * is wrapped into a proxy URI for hybridclientcontentprovider through ProfileUris.buildProxyUri. A
 * query runs on that proxy, and the cursor it returns is asked through respond for a descriptor.
 * That descriptor is fed by reflection into a platform BulkCursorToCursorAdaptor, and the two
 * cursors are paired in RemoteCursor. State lookups and observer registration instead use
 * ContentResolver.call with Bundles keyed by fixed strings. Caught failures are logged and become
 * UNKNOWN, null or a silent return.
 */
package com.garrobex.hybridagentclient;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CrossProfileContentResolver {

	private static final Uri providerUri = Uri
			.parse("content://hybridclientcontentprovider"); //$NON-NLS-1$

	/**
	 * Asks the agent for the state of profileId by calling its method on a proxy of the empty URI.
	 * The calling uid travels both in the proxy fragment and in the bundle. A null result Bundle
	 * throws NullPointerException, which is caught and gives UNKNOWN. A result that lacks the key
	 * gives null instead.
	 */
	public static CrossProfileState getCrossProfileState(

	int profileId, Context context, int callingUid) {

		try {
			Uri testUri = Uri.EMPTY;

			Uri proxyUri = ProfileUris.buildProxyUri(testUri, profileId,
					callingUid);

			ContentResolver resolver = context.getContentResolver();

			Bundle bundle = new Bundle(1);

			bundle.putInt("com.garrobex.hybridagent.callingApplication.uid",
					callingUid);

			Bundle result = resolver.call(proxyUri, "com.garrobex.HybridAgent.getCrossProfileState",
					Integer.toString(profileId), bundle);

			return (CrossProfileState) result
					.getSerializable("com.garrobex.HybridAgent.getCrossProfileState.result");

		} catch (IllegalArgumentException | NullPointerException
				| IllegalStateException e) {
			Log.e("HybridContentResolver", "getCrossProfileState error", e);
		}

		return CrossProfileState.UNKNOWN;
	}

	/**
	 * Queries the other profile.
	 */
	public static Cursor query2(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, Context context,
			int callingUid) {

		// Targets whichever profile getOtherProfileId picks; when no other profile exists, that is
		// the current user's own id.
		return queryForProfile(uri, projection, selection, selectionArgs,
				sortOrder, ProfileUris.getOtherProfileId(context), context,
				callingUid);
	}

	/**
	 * Queries the given profile through the Hybrid Agent and wraps the
	 * returned cursor.
	 */
	public static Cursor queryForProfile(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder,
			int targetProfileId, Context context, int callingUid) {

		try {

			Uri proxyUri = ProfileUris.buildProxyUri(uri, targetProfileId,
					callingUid);

			Cursor proxyCursor = context.getContentResolver().query(
					proxyUri, projection, selection, selectionArgs, sortOrder);

			// A null proxy cursor returns before any reflection is tried.
			if (proxyCursor == null) {
				Log.e("HybridContentResolver",
						"Hybrid Agent returned a null cursor.");
				return null;
			}

			proxyCursor.getCount(); // forces the query to run
			
			Bundle bundle = new Bundle();

			bundle.putString("com.garrobex.HybridAgent.getInnerCursorKey",
					"com.garrobex.HybridAgent.getInnerCursorValue");

			// The agent answers this key/value request with a Bundle that holds the bulk cursor
			// descriptor under "cursor".
			Bundle res = proxyCursor.respond(bundle);

			Parcelable descriptor = res
					.getParcelable("cursor");

			// Build a BulkCursorToCursorAdapter
			Class<?> bulkCursorDescriptorClass = Class
					.forName("android.database.BulkCursorDescriptor"); //$NON-NLS-1$

			Class<?> bulkCursorToCursorAdapterClass = Class
					.forName("android.database.BulkCursorToCursorAdaptor");

			// The adaptor is built with its no-argument constructor and is then given the
			// descriptor through initialize, so it reads rows from the remote cursor that the
			// descriptor names.
			Cursor adaptorCursor = (Cursor) bulkCursorToCursorAdapterClass
					.newInstance();

			adaptorCursor.getClass()
					.getMethod("initialize", bulkCursorDescriptorClass) //$NON-NLS-1$
					.invoke(adaptorCursor, descriptor);

			// Reads go to the rebuilt adaptor, observer calls to the proxy cursor, and close to both.
			return new RemoteCursor(adaptorCursor, proxyCursor);

		} catch (NoSuchMethodException | InstantiationException
				| IllegalAccessException | InvocationTargetException
				| ClassNotFoundException | IllegalStateException e) {
			Log.e("HybridContentResolver", //$NON-NLS-1$
					"contentResolver.query() error: ", e);
		}

		// Reached only after a caught failure, so callers must treat null as a failed query.
		return null;
	}

	public static void registerRemoteObserver(ContentObserver observer,
			Uri uri, boolean notifyForDescendants, Context context,
			int callingUid) {

		registerRemoteObserverForUid(observer, uri, notifyForDescendants,
				ProfileUris.getOtherProfileId(context), context, callingUid);

	}

	public static void registerRemoteObserverForUid(ContentObserver observer,
			Uri uri, boolean notifyForDescendants, int targetProfileId,
			Context ctx, int callingUid) {

		try {
			// getContentObserver is looked up by name on the observer's runtime class and returns
			// its binder transport. That transport is cast to IContentObserver and IBinder so it
			// fits in the Bundle and the agent can notify it from the other profile.
			Method getcontentObserver = observer.getClass().getMethod(
					"getContentObserver");

			Object dataContentObserver = getcontentObserver.invoke(observer);

			final Class<?> iContentObserverClass = Class
					.forName("android.database.IContentObserver"); //$NON-NLS-1$

			// The key spellings must match the ones the agent reads. The target profile id goes
			// under the key ending in uid, and the calling uid goes under its own key.
			Bundle bundle = new Bundle(5);

			bundle.putBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserver",
					(IBinder) iContentObserverClass
							.cast(dataContentObserver));

			bundle.putString(
					"com.garrobex.hybridagent.remoteContentObserver.uri",
					uri.toString());

			bundle.putBoolean(
					"com.garrobex.hybridagent.remoteContentObserver.notifyForDecedents",
					notifyForDescendants);

			bundle.putInt(
					"com.garrobex.hybridagent.remoteContentObserver.uid",
					targetProfileId);

			bundle.putInt(
					"com.garrobex.hybridagent.callingApplication.uid",
					callingUid);

			// Unlike queries, this call goes to the bare provider URI, and the target profile id
			// also travels as the arg string.
			ctx.getContentResolver().call(providerUri,
					"com.garrobex.hybridagent.remoteContentObserver.method",
					Integer.toString(targetProfileId), bundle);

		} catch (InvocationTargetException | NoSuchMethodException
				| ClassNotFoundException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static void unregisterRemoteObserver(ContentObserver observer,
			Context ctx, int callingUid) {

		// Unregisters only through this profile's own resolver; no request goes to the agent.
		ctx.getContentResolver().unregisterContentObserver(observer);
	}

	public static AssetFileDescriptor openAssetFile(Context ctx, Uri uri,
			String mode, Bundle opts, int profileId, int callingUid)
			throws FileNotFoundException {

		// mode is passed as the MIME type argument of openTypedAssetFileDescriptor, and a
		// FileNotFoundException reaches the caller.
		Uri proxyUri = ProfileUris.buildProxyUri(uri, profileId, callingUid);

		ContentResolver resolver = ctx.getContentResolver();

		AssetFileDescriptor fileDescriptor = resolver.openTypedAssetFileDescriptor(
				proxyUri, mode, opts);
		

		return fileDescriptor;
	}

	/**
	 * close goes to both cursors. The observer methods go only to the proxy cursor, never to the
	 * wrapped adaptor.
	 */
	private static class RemoteCursor extends CursorWrapper {

		/**
		 * The proxy cursor from the resolver; it receives every observer and notification call,
		 * and it must be closed along with the adaptor.
		 */
		private Cursor innerCursor;

		public RemoteCursor(Cursor adaptorCursor, Cursor innerCursor) {
			super(adaptorCursor);
			this.innerCursor = innerCursor;
		}

		@Override
		public void close() {
			// Both cursors hold remote resources, so each is closed: the proxy cursor first, then
			// the wrapped adaptor.
			innerCursor.close();
			super.close();
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {
			innerCursor.registerContentObserver(observer);
		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {
			innerCursor.unregisterContentObserver(observer);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			innerCursor.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			innerCursor.unregisterDataSetObserver(observer);
		}

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) {
			// The notification URI is set on the proxy cursor, the same cursor that holds the
			// observers registered above.
			innerCursor.setNotificationUri(cr, uri);
		}

	}

}

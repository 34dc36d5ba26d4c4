package com.garrobex.profile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * {@link Cursor} wrapper that adds cross-profile support. It sets up the registerContentObserver
 * and unregisterContentObserver calls so that they use the multi-profile aware methods of
 * {@link ProfileManager}.
 */
public class ProfileCursor extends CrossProcessCursorWrapper {
    private static final String TAG = "ProfileCursor";

    private final ContentObservable observable = new ContentObservable();
    /**
     * Both observers hold this cursor weakly, so their registrations do not keep it alive and
     * finalize can still run.
     */
    private final ContentObserver selfObserver = new WeakCursorObserver(this);
    /**
     * This instance is registered per profile for the notification URI; selfObserver is the one
     * registered for the shared URI.
     */
    private final ContentObserver cursorObserver = new WeakCursorObserver(this);
    private final Object lock = new Object();

    private Context context = null;
    private Profile profile = null;
    private Profile[] profiles = null;
    private Uri notificationUri = null;

    public ProfileCursor(Context context, Cursor cursor, Profile profile) {
        super(cursor);
        this.context = context;
        Preconditions.checkNotNull(this.context);
        Preconditions.checkNotNull(cursor);
        this.profile = profile;
        Preconditions.checkNotNull(this.profile);
        // Must run after profile is set, because updateNotificationUri builds its profile list
        // from it.
        registerObservers();
    }

    private void registerObservers() {

        // Set up a specific notification URI if the wrapped cursor has one. It is null if the
        // content provider doesn't call setNotificationUri() on the cursor it returns; the
        // NoSuchMethodError covers platforms without getNotificationUri().
        try {
            notificationUri = getWrappedCursor().getNotificationUri();
            if (notificationUri != null) {
                updateNotificationUri(notificationUri);
            }
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "Problem retrieving notification uri for cursor", e);
        }

        // Also listen for the shared content-changed notification.
        context.getContentResolver().registerContentObserver(
                Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"), true, selfObserver);
    }

    @Override
    public void close() {
        super.close();
        // Drops the caller observers before the profile registrations are removed.
        observable.unregisterAll();
        unregisterObservers();
    }

    /**
     * Unregister the observers used to get notifications about the underlying cursor. Called when
     * the cursor is closed, deactivated or finalized.
     */
    private void unregisterObservers() {
        synchronized (lock) {
            if (profiles != null) {
                for (Profile profile : profiles) {
                    ProfileManager.unregisterContentObserver(context, profile.serialNumber, cursorObserver);
                }
            }
            context.getContentResolver().unregisterContentObserver(selfObserver);
            if (notificationUri != null) {
                notificationUri = null;
            }
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        unregisterObservers();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unregisterObservers();
    }

    private void notifyChange(boolean selfChange) {
        synchronized (lock) {
            // Sent with the URI current at the time, which may be null.
            observable.dispatchChange(selfChange, notificationUri);
        }
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        super.registerContentObserver(observer);
        // Kept in the local observable too, since changes from the profile registrations are
        // dispatched from there.
        observable.registerObserver(observer);
    }

    @Override
    public Bundle respond(Bundle extras) {

        boolean containsId = extras.containsKey("com.garrobex.extras.profile.id");
        Bundle bundle;
        // The second test runs only when the first fails, so bundle is assigned from super.respond
        // only then. Bundle.EMPTY is shared and immutable, so it is swapped for a new Bundle
        // before putLong.
        if ((extras.size() == 1 && containsId && profile != null) || (bundle = super.respond(extras)) == Bundle.EMPTY) {

            // If there is only 1 argument, and it is the profile id extra, and the profile is known,
            // then skip the call down to the wrapped cursor because the caller only wanted the
            // profile. Otherwise, if the call returns the special empty Bundle, then we have to
            // replace it with our own Bundle object.
            bundle = new Bundle();
        }
        // Answers the profile id request with this cursor's profile, overriding any value from the
        // wrapped cursor.
        if (containsId && (profile != null || !bundle.containsKey("com.garrobex.extras.profile.id"))) {
            Profile myProfile = profile;
            if (myProfile == null) {
                myProfile = ProfileManager.getCurrentProfile(context);
            }
            bundle.putLong("com.garrobex.extras.profile.id", myProfile.serialNumber);
        }
        return bundle;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri notificationUri) {
        super.setNotificationUri(cr, notificationUri);
        try {
            updateNotificationUri(notificationUri);
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "Problem updating the notification uri", e);
        }
    }

    private void updateNotificationUri(Uri notificationUri) {
        synchronized (lock) {
            // Compares by reference, so an equal Uri in a different object still drops and redoes
            // the registrations. Old ones are removed before profiles is replaced, so they are
            // removed for the old list.
            if (profiles != null && (notificationUri == null || this.notificationUri != notificationUri)) {
                unregisterObservers();
            }
            if (profile == null) {
                profiles = ProfileManager.getAccessibleProfiles(context);

            } else {
                profiles = new Profile[] {
                        profile
                };
            }
            this.notificationUri = notificationUri;
            if (notificationUri != null) {
                for (Profile profile : profiles) {

                    // One registration per profile, all with the same cursorObserver.
                    ProfileManager.registerContentObserver(context, profile.serialNumber, notificationUri, true, cursorObserver);
                }
            }
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        observable.unregisterObserver(observer);
    }

    private static class WeakCursorObserver extends ContentObserver {

        private final WeakReference<ProfileCursor> cursorRef;

        public WeakCursorObserver(ProfileCursor cursor) {
            // A null Handler makes onChange run on the thread that delivers the notification.
            super(null);
            cursorRef = new WeakReference<ProfileCursor>(cursor);
        }

        @Override
        public void onChange(boolean selfChange) {
            ProfileCursor cursor = cursorRef.get();
            if (cursor != null) {
                // Always passes false, whatever selfChange was received.
                cursor.notifyChange(false);
            }
        }
    }
}

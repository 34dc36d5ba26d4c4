/*
 * Answers profile questions from UserManager and routes each query, file open, content observer,
 * service start or activity start either to the caller's own resolver or context or, for another
 * profile, to the Hybrid Agent client. All state is static and shared: one agent binding per
 * application context, a cached cross-profile state, the last status sent, and the keyed observer
 * maps. connect builds the binding; its onConnected callback clears the cache and asks again,
 * which sends the first status to observers, while onDisconnected sends 2. Calls that need the
 * agent go through connectedAgent and throw until onConnected has run.
 */
package com.garrobex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.hybridagentclient.ConnectionListener;
import com.garrobex.hybridagentclient.CrossProfileContentResolver;
import com.garrobex.hybridagentclient.CrossProfileState;
import com.garrobex.hybridagentclient.HybridClientProxy;
import com.garrobex.inputmethod.core.ImeApplication;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-profile facade over UserManager. The profile of the calling context is served directly;
 * every other profile is reached through the Hybrid Agent (com.garrobex.infrastructure): its
 * service carries intents and activities, its provider answers queries and file opens.
 */
public final class ProfileManager {
    private static final String TAG = "ProfileManager";

    /**
     * Agent client of the current binding; null before connect, after a failed construction, and
     * while connect rebuilds it.
     */
    private static HybridClientProxy agent;
    /**
     * Application context the binding was made for; connect rebuilds everything when a different
     * one arrives.
     */
    private static Context agentContext;
    /**
     * Set only by the listener callbacks; volatile because it is read outside the class lock.
     */
    private static volatile boolean connected;
    /** Last state the agent reported for the other profile; null until asked again. */
    private static CrossProfileState crossProfileState;
    /** Last status sent to the communication observers: 0 none yet, 1 enabled, 2 disabled. */
    private static int communicationStatus;
    /**
     * Communication listeners by caller key, in insertion order, which is the order
     * notifyObservers calls them; a second registration under a key replaces the first.
     */
    private static final Map<String, ProfileListener> observers = new LinkedHashMap<>();
    /**
     * Handler per key, null for direct calls; always changed together with observers under the
     * class lock.
     */
    private static final Map<String, Handler> observerHandlers = new LinkedHashMap<>();

    private ProfileManager() {
    }

    private static UserManager userManager(Context context) {
        return (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    private static Profile profileOf(Context context, UserHandle user) {
        return new Profile(user, userManager(context).getSerialNumberForUser(user));
    }

    /**
     * The profiles of the caller's profile group, the caller's own included.
     */
    public static Profile[] getProfiles(Context context) {
        List<UserHandle> users = userManager(context).getUserProfiles();
        Profile[] profiles = new Profile[users.size()];
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = profileOf(context, users.get(i));
        }
        return profiles;
    }

    public static Profile getCurrentProfile(Context context) {
        return profileOf(context, context.getUser());
    }

    /**
     * The profile created first (lowest serial number): the owner of the group.
     */
    public static Profile getEarliestProfile(Context context) {
        // Example: serials 10, 0 and 11 give the profile with 0; with no profiles the result stays
        // null.
        Profile earliest = null;
        for (Profile profile : getProfiles(context)) {
            if (earliest == null || profile.serialNumber < earliest.serialNumber) {
                earliest = profile;
            }
        }
        return earliest;
    }

    public static boolean isManagedProfile(Context context, Profile profile) {
        return userManager(context).isManagedProfile(profile.user.getIdentifier());
    }

    /**
     * The own profile always is; another one only while the agent is connected, reports
     * cross-profile access enabled and the profile is not switched off (quiet mode).
     */
    public static boolean isProfileAccessible(Context context, Profile profile) {
        // The own profile needs neither the agent nor a cross-profile check.
        if (isCurrent(context, profile)) {
            return true;
        }
        // connect runs first so a binding exists; connected is checked before the agent query, so
        // nothing is asked until onConnected has run, and quiet mode is checked last.
        connect(context);
        return connected && isCrossProfileEnabled(context) && !userManager(context).isQuietModeEnabled(profile.user);
    }

    /**
     * Calls isProfileAccessible per profile, so each call may bind the agent, and the first one
     * with an empty cache queries it.
     */
    public static Profile[] getAccessibleProfiles(Context context) {
        List<Profile> accessible = new ArrayList<>();
        for (Profile profile : getProfiles(context)) {
            if (isProfileAccessible(context, profile)) {
                accessible.add(profile);
            }
        }
        return accessible.toArray(new Profile[0]);
    }

    /**
     * Compares handles, not serials, against the context's user.
     */
    private static boolean isCurrent(Context context, Profile profile) {
        return profile.user.equals(context.getUser());
    }

    /**
     * Turns a caller's serial back into a profile; an unknown serial throws
     * IllegalArgumentException rather than giving null, so the open and observer methods fail
     * before doing anything.
     */
    private static Profile profileForSerial(Context context, long serialNumber) {
        UserHandle user = userManager(context).getUserForSerialNumber(serialNumber);
        if (user == null) {
            throw new IllegalArgumentException("No profile with serial number " + serialNumber);
        }
        return new Profile(user, serialNumber);
    }

    /**
     * Queries the given profile's provider; the cursor is tagged with that profile. Null when the
     * provider or the agent gives no cursor.
     */
    public static Cursor queryProfile(Context context, Profile profile, Uri uri, String[] projection,
                                      String selection, String[] selectionArgs, String sortOrder) {
        // The own profile uses the context's resolver; any other goes through the agent's provider
        // with the target user id and this process's uid.
        Cursor cursor = isCurrent(context, profile)
                ? context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder)
                : CrossProfileContentResolver.queryForProfile(uri, projection, selection, selectionArgs, sortOrder,
                        profile.user.getIdentifier(), context, Process.myUid());
        // A null cursor is passed on as null instead of being wrapped.
        return cursor == null ? null : new ProfileCursor(context, cursor, profile);
    }

    /**
     * Runs the query in every accessible profile, one cursor each, in profile order.
     */
    public static Cursor[] queryProfiles(Context context, Uri uri, String[] projection, String selection,
                                         String[] selectionArgs, String sortOrder) {
        // Profiles whose query gives no cursor are left out, so the array can be shorter than the
        // accessible list and its indexes need not match profiles.
        List<Cursor> cursors = new ArrayList<>();
        for (Profile profile : getAccessibleProfiles(context)) {
            Cursor cursor = queryProfile(context, profile, uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                cursors.add(cursor);
            }
        }
        return cursors.toArray(new Cursor[0]);
    }

    public static AssetFileDescriptor openTypedAssetFile(Context context, long serialNumber, Uri uri,
                                                         String mimeType, Bundle opts) throws FileNotFoundException {
        // The profile comes by serial number here, resolved by profileForSerial, not as a Profile
        // object.
        Profile profile = profileForSerial(context, serialNumber);
        if (isCurrent(context, profile)) {
            return context.getContentResolver().openTypedAssetFileDescriptor(uri, mimeType, opts);
        }
        return CrossProfileContentResolver.openAssetFile(context, uri, mimeType, opts,
                profile.user.getIdentifier(), Process.myUid());
    }

    public static void registerContentObserver(Context context, long serialNumber, Uri uri,
                                                boolean notifyForDescendants, ContentObserver observer) {
        Profile profile = profileForSerial(context, serialNumber);
        if (isCurrent(context, profile)) {
            context.getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
        } else {
            CrossProfileContentResolver.registerRemoteObserverForUid(observer, uri, notifyForDescendants,
                    profile.user.getIdentifier(), context, Process.myUid());
        }
    }

    public static void unregisterContentObserver(Context context, long serialNumber, ContentObserver observer) {
        // The serial only chooses the path: the remote unregister takes the observer alone,
        // without a user id.
        if (isCurrent(context, profileForSerial(context, serialNumber))) {
            context.getContentResolver().unregisterContentObserver(observer);
        } else {
            CrossProfileContentResolver.unregisterRemoteObserver(observer, context, Process.myUid());
        }
    }

    /**
     * Starts the service in the given profile; in another profile the agent starts it there.
     */
    public static void startProfileForegroundService(Context context, Profile profile, Intent intent) {
        // The own profile starts the service directly, without the agent; otherwise connectedAgent
        // throws if the agent is not yet bound.
        if (isCurrent(context, profile)) {
            context.startForegroundService(intent);
        } else {
            connectedAgent(context).dispatchIntent(intent, profile.user.getIdentifier(), Process.myUid());
        }
    }

    /**
     * Starts the activity in the given profile through the agent; the result comes back to the
     * activity's own onActivityResult.
     */
    public static void startActivityForResult(Activity activity, Profile profile, Intent intent, int requestCode,
                                              Bundle options) {
        // There is no own-profile branch: every target goes through the agent, so this throws
        // IllegalStateException until the agent is connected.
        connectedAgent(activity).startRemoteActivity(new ActivityResultForwarder(activity), intent, requestCode,
                options, profile.user.getIdentifier(), Process.myUid());
    }

    private static HybridClientProxy connectedAgent(Context context) {
        // connected is set only by onConnected, so a call made before the binding completes throws
        // even though connect has just run.
        connect(context);
        if (!connected) {
            throw new IllegalStateException("Hybrid Agent is not connected");
        }
        return agent;
    }

    /**
     * Binds to the agent once per application instance; the binding completes later on the main
     * thread.
     */
    private static synchronized void connect(Context context) {
        // Keyed on the application context so all components of one app share one binding.
        final Context appContext = context.getApplicationContext();
        // Same application context and a built agent: nothing to do. A failed construction leaves
        // agent null, so the next call tries again.
        if (agent != null && agentContext == appContext) {
            return;
        }
        // Everything tied to the old binding is cleared first; communicationStatus back at 0 lets
        // the next status, even a repeat of the old one, reach the observers.
        agent = null;
        agentContext = appContext;
        connected = false;
        crossProfileState = null;
        communicationStatus = 0;
        try {
            agent = new HybridClientProxy(appContext, new ConnectionListener() {
                @Override
                public void onConnected() {
                    connected = true;
                    // Clears the cached answer so the new binding is asked afresh; the call after
                    // it reports the result to the observers.
                    resetCrossProfileState();
                    isCrossProfileEnabled(appContext);
                }

                @Override
                public void onDisconnected() {
                    connected = false;
                    // The cached state is kept; only the observers hear 2.
                    notifyObservers(2);
                }
            });
        } catch (RemoteException e) {
            // agent stays null and connected false, so connectedAgent throws and
            // isProfileAccessible is false for every other profile.
            Log.w(TAG, "Hybrid Agent not available: " + e.getMessage());
        }
    }

    public static synchronized void resetCrossProfileState() {
        // Forces the next isCrossProfileEnabled to ask the agent again.
        crossProfileState = null;
    }

    /**
     * Asks the agent, once until the next reset, whether the other profile may be reached, and
     * tells the communication observers when the answer changes.
     */
    public static boolean isCrossProfileEnabled(Context context) {
        CrossProfileState state;
        synchronized (ProfileManager.class) {
            // A cached answer is reused; otherwise UNKNOWN is stored first, so with no other
            // profile in the group the answer is false and stays cached until reset.
            if (crossProfileState == null) {
                crossProfileState = CrossProfileState.UNKNOWN;
                // Only the first profile other than the caller's is asked; its answer stands for
                // cross-profile access as a whole.
                for (Profile profile : getProfiles(context)) {
                    if (!isCurrent(context, profile)) {
                        // The agent is queried while the class lock is held, so callers of the
                        // locked methods wait for it.
                        crossProfileState = CrossProfileContentResolver.getCrossProfileState(
                                profile.user.getIdentifier(), context, Process.myUid());
                        break;
                    }
                }
            }
            state = crossProfileState;
        }
        // Reported only while connected; notifyObservers drops a status equal to the last one, so
        // ENABLED twice sends 1 once.
        if (connected) {
            notifyObservers(state == CrossProfileState.ENABLED ? 1 : 2);
        }
        return state == CrossProfileState.ENABLED;
    }

    /**
     * The listener hears 1 when communication with the other profile becomes possible and 2 when
     * it stops, on the handler if one is given. Registering binds to the agent.
     */
    public static void registerCommunicationObserver(String key, ProfileListener listener, Handler handler) {
        synchronized (ProfileManager.class) {
            observers.put(key, listener);
            observerHandlers.put(key, handler);
        }
        // Without an ImeApplication instance no binding is started here; the listener stays
        // registered all the same.
        if (ImeApplication.getInstance() != null) {
            connect(ImeApplication.getInstance());
        }
    }

    public static synchronized void unregisterCommunicationObserver(String key) {
        // Removing an unknown key does nothing; a notification already copied out may still reach
        // the removed listener.
        observers.remove(key);
        observerHandlers.remove(key);
    }

    private static void notifyObservers(final int status) {
        // Keyed by listener, so one listener stored under two keys is called once, with the later
        // key's handler.
        Map<ProfileListener, Handler> targets = new LinkedHashMap<>();
        synchronized (ProfileManager.class) {
            // Same status as last time: nothing is sent.
            if (status == communicationStatus) {
                return;
            }
            communicationStatus = status;
            // Targets are copied under the lock and called outside it, so listeners run without
            // holding it.
            for (String key : observers.keySet()) {
                targets.put(observers.get(key), observerHandlers.get(key));
            }
        }
        for (final Map.Entry<ProfileListener, Handler> target : targets.entrySet()) {
            if (target.getValue() == null) {
                // No handler: the listener runs on the notifying thread.
                target.getKey().onProfileStatusChanged(status, null);
            } else {
                target.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        target.getKey().onProfileStatusChanged(status, null);
                    }
                });
            }
        }
    }
}

/*
 * Entry point for callers that move files between the personal and work profiles and want to hear
 * when the work profile is enabled or disabled. saveFilesToWork and copyFilesFromWork store the
 * callback, register this object as a local receiver and start MainProfileFileProvider. The result
 * arrives as a local broadcast, goes to the callback, and the receiver then unregisters itself.
 * Profile state changes come from the ProfileManager observer registered in the constructor, which
 * unregister() removes.
 */
package com.garrobex.inputmethod.core.enterprise;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.profile.ProfileListener;
import com.garrobex.profile.ProfileManager;

import java.io.File;

public class ManagedProfileReceiver extends BroadcastReceiver implements ProfileListener {

    public interface ProfileStateListener {
        public void onStateChanged(ProfileState newState);
    }

    private static final String logTag = "b";

    private final ProfileStateListener profileListener;
    private final LocalBroadcastManager localBroadcastManager;

    /**
     * Only one callback is kept: each save or copy call replaces it, so overlapping requests all
     * report through the latest one.
     */
    private ShareResultCallback resultCallback;

    public ManagedProfileReceiver(Context context, ProfileStateListener listener) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        profileListener = listener;
        ProfileManager.registerCommunicationObserver("com.garrobex.inputmethod.core.enterprise.ManagedProfileHandler", this, null);
    }

    @Override
    public void onProfileStatusChanged(int status, Object extra) {
        // With no listener, or with any status other than the two mapped below, nothing is
        // reported.
        if (profileListener == null) return;

        // 1: profile enabled, 2: profile disabled
        switch (status) {
            case 1:
                profileListener.onStateChanged(ProfileState.ENABLED);
                break;
            case 2:
                profileListener.onStateChanged(ProfileState.DISABLED);
                break;
            default:
                break;
        }
    }

    /**
     * Delivers one result and then unregisters, so each registration made in
     * startMainProfileService yields at most one callback.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.garrobex.inputmethod.core.enterprise.ManagedProfileHandler")) {
            resultCallback.onResult(ShareResult.fromIntent(intent), intent.getStringExtra("enterprise.ManagedProfileHandler.file.share.action"));
        }
        localBroadcastManager.unregisterReceiver(this);
    }

    public void saveFilesToWork(Context context, String path, String[] filenames, ShareResultCallback callback) {
        resultCallback = callback;

        //Check directory exists and has files in it
        File filesDir = new File(context.getFilesDir(), path);
        // Failures found here are reported synchronously through the callback, before any receiver
        // is registered.
        if (!filesDir.isDirectory()){
            resultCallback.onResult(ShareResult.RESULT_ERROR, "com.garrobex.keyboard.file.share.save.to.work");
            return;
        }

        // Only checks that the directory holds at least one entry (list gives null on an I/O
        // error); whether the named files exist is settled later by MainProfileFileProvider, which
        // reports a missing one as RESULT_ERROR.
        String[] files = filesDir.list();
        if (files == null || files.length <= 0) {
            resultCallback.onResult(ShareResult.RESULT_ERROR, "com.garrobex.keyboard.file.share.save.to.work");
        } else {
            boolean requestStarted = startMainProfileService(context, "com.garrobex.keyboard.file.share.save.to.work", path, filenames);
            if (!requestStarted) {
                callback.onResult(ShareResult.RESULT_DISABLED, "com.garrobex.keyboard.file.share.save.to.work");
            }
        }
    }

    public void copyFilesFromWork(Context context, String path, String[] filenames, ShareResultCallback callback) {
        resultCallback = callback;
        boolean requestStarted = startMainProfileService(context, "com.garrobex.keyboard.file.share.copy.from.work", path, filenames);
        if (!requestStarted) {
            callback.onResult(ShareResult.RESULT_DISABLED, "com.garrobex.keyboard.file.share.copy.from.work");
        }
    }

    /**
     * Returns false without registering when there is no work profile or it isn't accessible, and
     * callers report that as RESULT_DISABLED. Registration comes before the service starts, so the
     * receiver is in place before any result can be broadcast.
     */
    private boolean startMainProfileService(Context context, String action, String path, String[] filenames) {
        if (!FileShareHelper.hasWorkProfile(context) || !FileShareHelper.isWorkProfileEnabled(context))
            return false;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrobex.inputmethod.core.enterprise.ManagedProfileHandler");
        localBroadcastManager.registerReceiver(this, filter);

        Intent mainProfileIntent = new Intent();
        mainProfileIntent.setComponent(new ComponentName("com.garrobex.keyboard",
                MainProfileFileProvider.class.getName()));
        mainProfileIntent.setAction(action);
        mainProfileIntent.putExtra("com.garrobex.keyboard.fileprovider.path", path);
        mainProfileIntent.putExtra("com.garrobex.keyboard.fileprovider.filename", filenames);
        try {
            context.startService(mainProfileIntent);
            return true;
        } catch (Exception e) {
            Logger2.errorWithThrowable(logTag, e, e.getMessage());
        }
        return false;
    }

    /**
     * Crosses the broadcast as its ordinal, and fromIntent maps the stored int back by position,
     * so reordering the constants changes what the values mean. A missing extra throws
     * IllegalStateException.
     */
    public enum ShareResult {
        RESULT_OK, RESULT_ERROR, RESULT_DISABLED, RESULT_FILE_NOT_FOUND;

        private static final String RESULT_EXTRA_KEY = ShareResult.class.getName();

        public void putResultExtra(Intent intent) {
            intent.putExtra(RESULT_EXTRA_KEY, ordinal());
        }

        public static ShareResult fromIntent(Intent intent) {
            if (!intent.hasExtra(RESULT_EXTRA_KEY)) throw new IllegalStateException();
            return ShareResult.values()[intent.getIntExtra(RESULT_EXTRA_KEY, -1)];
        }
    }

    public interface ShareResultCallback {
        public void onResult(ShareResult result, String action);
    }

    public enum ProfileState {
        ENABLED, DISABLED
    }

    public void unregister() {
        ProfileManager.unregisterCommunicationObserver("com.garrobex.inputmethod.core.enterprise.ManagedProfileHandler");
    }
}

/*
 * Keeps a static table of waiting callbacks keyed by a growing request id. requestPermission
 * either answers at once or stores the callback and starts PermissionActivity with the id in its
 * intent. PermissionActivity later calls deliver with that id, which takes the callback out of the
 * table and invokes it. The table is shared by all instances and guarded by locking on it.
 */
package com.garrobex.inputmethod.core.permissions;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Asks the user for a runtime permission from any context, the keyboard's included: the request
 * runs in PermissionActivity, and the outcome comes back to the callback.
 */
public class PermissionRequester {
    public enum PermissionState {
        PERMISSION_GRANTED,
        /** Refused this time; asking again shows the system dialog. */
        PERMISSION_DENIED,
        /** Refused for good; only the app's system settings can grant it now. */
        PERMISSION_BLOCKED
    }

    public interface PermissionCallback {
        void onPermissionResult(String permission, PermissionState state);
    }

    static final String EXTRA_PERMISSION = "permission";
    static final String EXTRA_RATIONALE = "rationale";
    static final String EXTRA_REQUEST_ID = "request_id";

    /** Callbacks waiting for PermissionActivity, by request id. */
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    /**
     * Read and changed only while holding the pending lock.
     */
    private static int nextRequestId;

    private final Context context;
    private final PermissionCallback callback;

    public PermissionRequester(final Context context, final PermissionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Reports at once when the permission is held; otherwise asks through PermissionActivity,
     * which first shows the rationale when the system says one is due.
     */
    public void requestPermission(final String permission, final String rationale) {
        // When the permission is already held, the callback runs on the caller's thread before
        // requestPermission returns.
        if (PermissionUtils.hasPermission(context, permission)) {
            callback.onPermissionResult(permission, PermissionState.PERMISSION_GRANTED);
            return;
        }
        final int requestId;
        synchronized (pending) {
            requestId = nextRequestId++;
            pending.put(requestId, callback);
        }
        // NEW_TASK is needed because the context may not be an activity, such as the input method
        // service.
        context.startActivity(new Intent(context, PermissionActivity.class)
                .putExtra(EXTRA_PERMISSION, permission)
                .putExtra(EXTRA_RATIONALE, rationale)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The entry is removed before the callback runs, so each request is answered once; an unknown
     * id, as after the process restarted with an empty table, is ignored.
     */
    static void deliver(final int requestId, final String permission, final PermissionState state) {
        final PermissionCallback waiting;
        synchronized (pending) {
            waiting = pending.get(requestId);
            pending.remove(requestId);
        }
        if (waiting != null) {
            waiting.onPermissionResult(permission, state);
        }
    }
}

/*
 * Checks PermissionRequester and PermissionHelper for the contacts permission under Robolectric.
 * requestAndAnswer has the requester start PermissionActivity and builds that activity from the
 * started intent. It then feeds the activity the given grant result under the request code the
 * activity used, and records the state passed to the callback in results. The second test checks
 * that PermissionHelper tells a permission never held apart from one that was granted and later
 * revoked.
 */
package com.garrobex.inputmethod.core.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every requester callback appends here, so indexes 0, 1 and 2 follow the order of the
     * requests made within one test.
     */
    private final List<PermissionRequester.PermissionState> results = new ArrayList<>();

    private void requestAndAnswer(final int answer) {
        new PermissionRequester(app, (permission, state) -> results.add(state)).requestPermission(CONTACTS, "why");
        final Intent intent = shadowOf(app).getNextStartedActivity();
        // Built from the exact intent the requester started, so the activity gets whatever the
        // requester put into it.
        final PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertEquals(CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is read back from the activity's own request, so the result is matched
        // to that request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {CONTACTS}, new int[] {answer});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void askThroughTheActivityFromAnyContext() {
        requestAndAnswer(PackageManager.PERMISSION_GRANTED);
        // Refused while the system offers no rationale: only the app settings can grant it.
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(PermissionRequester.PermissionState.PERMISSION_GRANTED, results.get(0));
        assertEquals(PermissionRequester.PermissionState.PERMISSION_BLOCKED, results.get(1));

        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(CONTACTS);
        // With the permission already held, the requester reports GRANTED at once and starts no
        // activity, as the null check below confirms.
        new PermissionRequester(app, (permission, state) -> results.add(state)).requestPermission(CONTACTS, "why");
        assertEquals(PermissionRequester.PermissionState.PERMISSION_GRANTED, results.get(2));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void helperReportsAPermissionTakenBack() {
        final boolean[] last = new boolean[2];
        final PermissionHelper.PermissionCheckListener listener = (authorized, wasReset) -> {
            last[0] = authorized;
            last[1] = wasReset;
        };
        // wasReset is expected only on the third check, after a grant followed by a denial, so the
        // helper must remember the earlier grant between calls to get.
        PermissionHelper.get(app).check(listener, null, CONTACTS);
        assertFalse(last[0] || last[1]);
        shadowOf(app).grantPermissions(CONTACTS);
        PermissionHelper.get(app).check(listener, null, CONTACTS);
        assertTrue(last[0] && !last[1]);
        shadowOf(app).denyPermissions(CONTACTS);
        PermissionHelper.get(app).check(listener, null, CONTACTS);
        assertTrue(!last[0] && last[1]);
    }
}

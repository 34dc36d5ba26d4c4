/*
 * Reads the permission and the request id from its intent, may show the rationale in a dialog, and
 * then asks the system. It maps the answer to a PermissionState, hands it to
 * PermissionRequester.deliver under the same id, and finishes.
 */
package com.garrobex.inputmethod.core.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * A see-through activity that asks for one permission on behalf of PermissionRequester and closes.
 */
public class PermissionActivity extends Activity {
    private String permission;
    private int requestId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permission = getIntent().getStringExtra(PermissionRequester.EXTRA_PERMISSION);
        // Read before the saved-state check, so a recreated activity still knows what to deliver
        // and under which id.
        requestId = getIntent().getIntExtra(PermissionRequester.EXTRA_REQUEST_ID, -1);
        // A recreated activity does not ask again; it only waits for the result of the request
        // already made.
        if (savedInstanceState != null) {
            return;
        }
        final String rationale = getIntent().getStringExtra(PermissionRequester.EXTRA_RATIONALE);
        // The rationale shows only when one was given and the system reports that the user refused
        // before; both OK and cancelling the dialog go on to ask.
        if (rationale != null && shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(this).setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ask())
                    .setOnCancelListener(dialog -> ask())
                    .show();
        } else {
            ask();
        }
    }

    private void ask() {
        requestPermissions(new String[] {permission}, requestId);
    }

    @Override
    public void onRequestPermissionsResult(final int code, final String[] permissions, final int[] results) {
        final PermissionRequester.PermissionState state;
        // An empty result array, as when the request is interrupted, counts as not granted.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            state = PermissionRequester.PermissionState.PERMISSION_GRANTED;
        } else if (shouldShowRequestPermissionRationale(permission)) {
            // A refusal after which the system still wants a rationale shown means it will ask
            // again.
            state = PermissionRequester.PermissionState.PERMISSION_DENIED;
        } else {
            // Refused without the system offering to ask again: "don't ask again" or a policy.
            state = PermissionRequester.PermissionState.PERMISSION_BLOCKED;
        }
        PermissionRequester.deliver(requestId, permission, state);
        finish();
    }
}

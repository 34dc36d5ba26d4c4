/*
 * Runs outside the managed profile and brokers file transfers with the ManagedFileProvider
 * activity in the work profile. After checking that the path and file name extras resolve inside
 * its own files directory, it either hands the work side a read-granted URI to a local file to
 * save (request code 10), or asks the work side for a URI to a file and copies it locally (request
 * code 11). onActivityResult maps the work side's reply to a ShareResult. sendResult broadcasts
 * that result within the app together with the original action, then finishes the activity.
 */
package com.garrobex.inputmethod.core.enterprise;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.profile.ProfileManager;

import java.io.File;
import java.io.IOException;

public class OwnerFileProvider extends Activity {

    private static final String TAG = OwnerFileProvider.class.getSimpleName();

    /**
     * Explicit target for both requests, so the intents reach only that activity class in that
     * package.
     */
    private static final ComponentName MANAGED_COMPONENT = new ComponentName(
            "com.garrobex.keyboard",
            "com.garrobex.inputmethod.core.enterprise.ManagedFileProvider");

    private String filePath;
    private String fileName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Owner file provider should not be responding in the
        // work profile
        if (ProfileManager.isManagedProfile(this, ProfileManager.getCurrentProfile(this))) {
            Log.e(TAG, "Called from the wrong profile " + ProfileManager.getCurrentProfile(this).serialNumber);
            finish();
        } else {
            final String action = getIntent().getAction();

            this.filePath = getIntent().getStringExtra("com.garrobex.keyboard.fileprovider.path");
            this.fileName = getIntent().getStringExtra("com.garrobex.keyboard.fileprovider.filename");

            // Path validation runs before the action is examined, so a rejected path reports
            // RESULT_ERROR whatever the action is.
            if (!isInFilesDir(this.filePath, this.fileName)) {
                Log.e(TAG, "File outside of the files directory " + this.filePath + File.separator
                        + this.fileName);
                sendResult(ManagedProfileReceiver.ShareResult.RESULT_ERROR);
            } else if (action.equals("com.garrobex.keyboard.file.share.save.to.work")) {
                saveToWork();
            } else if (action.equals("com.garrobex.keyboard.file.share.copy.from.work")) {
                copyFromWork();
            } else {
                // An unknown action finishes without a broadcast, so no receiver hears about it.
                finish();
            }
        }
    }

    /**
     * Same canonical containment test as the work side uses. For example, dir "sub" with name
     * "f.txt" resolves to base/sub/f.txt and passes, while name "../../f" escapes the base and
     * fails.
     */
    private boolean isInFilesDir(final String dir, final String name) {
        try {
            final File base = getFilesDir().getCanonicalFile();
            File file = base;
            if (dir != null) {
                file = new File(file, dir);
            }
            if (name != null) {
                file = new File(file, name);
            }
            final String target = file.getCanonicalPath();
            return target.equals(base.getPath())
                    || target.startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void saveToWork() {
        // A null URI means the local file cannot be shared, which is reported as an error without
        // contacting the work side.
        final Uri uri = FileShareHelper.getSharedFileUri(this, this.filePath, this.fileName);
        if (uri != null) {
            // Pass the information to the work profile side to copy
            final Intent intent = new Intent();
            intent.setAction("com.garrobex.keyboard.file.share.save.to.work");
            intent.setComponent(MANAGED_COMPONENT);
            // The read grant lets the activity in the work profile open this URI across the
            // profile boundary.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, getContentResolver().getType(uri));
            // Path and name are forwarded so the work side writes to the same relative location
            // and repeats its own containment check.
            intent.putExtra("com.garrobex.keyboard.fileprovider.path", this.filePath);
            intent.putExtra("com.garrobex.keyboard.fileprovider.filename", this.fileName);

            // Waiting for activity result so we can send the result back to the
            // (work) client
            ProfileManager.startActivityForResult(this, FileShareHelper.getWorkProfile(this), intent,
                    10, null);
        } else {
            Log.e(TAG, "File not found " + this.filePath + File.separator + this.fileName);
            sendResult(ManagedProfileReceiver.ShareResult.RESULT_ERROR);
        }
    }

    /**
     * Send request to work profile and wait for response to know it copied the
     * file over.
     */
    public void copyFromWork() {
        final Intent intent = new Intent();
        intent.setAction("com.garrobex.keyboard.file.share.copy.from.work");
        intent.setComponent(MANAGED_COMPONENT);
        intent.putExtra("com.garrobex.keyboard.fileprovider.path", this.filePath);
        intent.putExtra("com.garrobex.keyboard.fileprovider.filename", this.fileName);

        // Request code 11 marks the reply as a copy; on success the work side returns a
        // read-granted URI in the result data.
        ProfileManager.startActivityForResult(this, FileShareHelper.getWorkProfile(this), intent,
                11, null);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Rebuilt from the fields set in onCreate and used only in the failure log messages.
        final File file = new File(new File(this.getFilesDir(), this.filePath), this.fileName);

        if (requestCode == 10) {
            // Received the result from the work profile of save of client
            // shared file.
            if (resultCode != RESULT_OK) {
                Log.e(TAG, "Saving file to work profile failed " + file.getAbsolutePath());
                sendResult(ManagedProfileReceiver.ShareResult.RESULT_ERROR);
            } else {
                // The file was saved over in work profile directory
                sendResult(ManagedProfileReceiver.ShareResult.RESULT_OK);
            }
        } else if (requestCode == 11) {
            // Received the message as a result of the copy of a file from work
            // profile.
            if (resultCode != RESULT_OK) {
                Log.e(TAG, "Copying file from managed profile failed " + file.getAbsolutePath());
                sendResult(ManagedProfileReceiver.ShareResult.RESULT_ERROR);
            } else {
                // The URI comes from the work side's reply, which carries a read grant for it.
                copyUriToFile(data.getData());
            }
        }
    }

    /**
     * Copy over the file from work profile to owner profile
     * 
     * @param uri uri representing the file
     */
    private void copyUriToFile(final Uri uri) {
        // The descriptor is opened with the work profile as the source; a null descriptor or a
        // failed write both lead to RESULT_ERROR.
        final ParcelFileDescriptor parcelFileDescriptor = FileShareHelper.openSharedFileDescriptor(this,
                uri, FileShareHelper.getWorkProfile(this));
        boolean fileSaved = false;
        if (parcelFileDescriptor != null) {
            fileSaved = FileShareHelper.writeDescriptorToFile(this, parcelFileDescriptor, this.filePath,
                    this.fileName);
        }
        if (fileSaved) {
            sendResult(ManagedProfileReceiver.ShareResult.RESULT_OK);
        } else {
            sendResult(ManagedProfileReceiver.ShareResult.RESULT_ERROR);
        }
    }

    /**
     * Send result to the client of the Intent.
     * 
     * @param resultCode Result code to send to the client of the Intent
     */
    private void sendResult(final ManagedProfileReceiver.ShareResult resultCode) {
        // LocalBroadcastManager delivers only to receivers registered inside this app. The action
        // extra lets a receiver tell a save result from a copy result.
        final Intent i = new Intent("com.garrobex.inputmethod.core.enterprise.ManagedProfileHandler");
        resultCode.putResultExtra(i);
        i.putExtra("enterprise.ManagedProfileHandler.file.share.action", getIntent().getAction());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        // Finishing here ends the activity once the outcome is broadcast, whether the transfer
        // succeeded or failed.
        finish();
    }
}

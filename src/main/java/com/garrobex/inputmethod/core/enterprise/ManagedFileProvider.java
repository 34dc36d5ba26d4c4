/*
 * Runs in the managed profile as a short-lived activity that another profile starts for a result.
 * It turns away callers other than one fixed package and any current profile that is not managed.
 * It then checks that the requested path and file name resolve inside the app's files directory. A
 * save action copies the file behind the intent's data URI into that location, and a copy action
 * returns a read-granted URI for the local file.
 */
package com.garrobex.inputmethod.core.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.garrobex.profile.Profile;
import com.garrobex.profile.ProfileManager;

import java.io.File;
import java.io.IOException;

public class ManagedFileProvider extends Activity {

    private static final String TAG = ManagedFileProvider.class.getSimpleName();

    /**
     * Set from intent extras in onCreate before either action runs; both saveFile and shareFile
     * build the target location from these two fields.
     */
    private String path;
    private String fileName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Profile profile = ProfileManager.getCurrentProfile(this);

        // Are we called from the trusted source?
        String callingPackage = getCallingPackage();
        // getCallingPackage only returns a package when the activity was started for a result, so
        // a plain startActivity call arrives as null and is rejected here.
        if (callingPackage == null || !(callingPackage.equals("com.garrobex.infrastructure"))) {
            Log.e(TAG, "Invalid calling package " + callingPackage);
            finish();
            return;
        }

        // Check the profile ID
        if ( !ProfileManager.isManagedProfile(this, profile) ) {
            Log.e(TAG, "Called from the wrong profile " + ProfileManager.getCurrentProfile(this).serialNumber);
            finish();
            return;
        }

        final String action = getIntent().getAction();

        this.path = getIntent().getStringExtra("com.garrobex.keyboard.fileprovider.path");
        this.fileName = getIntent().getStringExtra("com.garrobex.keyboard.fileprovider.filename");
        // Both extras may be null; with neither present the check resolves to the files directory
        // itself and passes.
        if (!isInFilesDir(this.path, this.fileName)) {
            Log.e(TAG, "File outside of the files directory " + this.path + File.separator
                    + this.fileName);
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }
        // Any other action falls straight through to finish without setting a result, so the
        // caller sees RESULT_CANCELED.
        if (action.equals("com.garrobex.keyboard.file.share.save.to.work")) {
            saveFile(getIntent().getData());
        } else if (action.equals("com.garrobex.keyboard.file.share.copy.from.work")) {
            shareFile();
        }

        finish();
    }

    /**
     * Joins dir and then name under the canonical files directory and canonicalizes the result, so
     * ".." segments and symlinks are resolved before comparing. For example, base /data/files with
     * dir "a" and name "../../x" gives /data/x, which fails. Adding the separator also rejects a
     * sibling such as /data/files2.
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

    private void shareFile() {
        // Return the file for copying to owner profile
        final File file = new File(new File(this.getFilesDir(), this.path), this.fileName);
        // A null URI means the file cannot be shared, so the reply carries no data and
        // RESULT_CANCELED.
        final Uri uri = FileShareHelper.getSharedFileUri(this, this.path, this.fileName);

        final Intent reply = new Intent();
        if (uri != null) {
            // The read grant travels with the result intent so the activity receiving the result
            // can open the URI.
            reply.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            reply.setDataAndType(uri, getContentResolver().getType(uri));
            setResult(RESULT_OK, reply);
        } else {
            Log.e(TAG, "The selected file can't be shared: " + file.getAbsolutePath()
                    + " file not found");
            reply.setDataAndType(null, "");
            setResult(RESULT_CANCELED, reply);
        }
        finish();
    }

    private void saveFile(final Uri uri) {

        // The source descriptor is opened with the profile from getEarliestProfile; a null
        // descriptor skips the write and leaves fileSaved false.
        final ParcelFileDescriptor parcelFileDescriptor = FileShareHelper.openSharedFileDescriptor(this,
                uri, ProfileManager.getEarliestProfile(this));

        boolean fileSaved = false;
        if (parcelFileDescriptor != null) {
            fileSaved = FileShareHelper.writeDescriptorToFile(this, parcelFileDescriptor, this.path, this.fileName);
        }

        if (fileSaved) {
            setResult(RESULT_OK, null);
        } else {
            // Something has happened, just act like the save was cancelled.
            setResult(RESULT_CANCELED, null);
        }
        finish();
    }
}

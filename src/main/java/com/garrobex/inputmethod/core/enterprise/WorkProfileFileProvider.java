/*
 * Runs inside the managed work profile as the counterpart of MainProfileFileProvider. A copy
 * request turns the named local files into URIs and returns them in a reply Intent. A save request
 * reads the URIs sent from the personal side and writes them into this profile's files directory.
 * Replies go back through the Messenger carried in the request.
 */
package com.garrobex.inputmethod.core.enterprise;

import android.app.IntentService;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.profile.ProfileManager;

import java.io.File;
import java.io.IOException;

public class WorkProfileFileProvider extends IntentService {

    private static final String logTag = WorkProfileFileProvider.class.getSimpleName();

    /**
     * Set from each request before it is handled; since requests are handled one at a time,
     * sendReply answers the request currently being processed.
     */
    private Messenger replyMessenger;

    public WorkProfileFileProvider() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // On Android O and later the work runs in the foreground with the background notification
        // under id 2; stopForeground(false) at the end leaves that notification in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(2, FileShareHelper.buildBackgroundNotification(this));
        }

        // Outside a managed profile the request is logged and no reply is sent, so the personal
        // side's handler never broadcasts a result.
        if (!ProfileManager.isManagedProfile(this, ProfileManager.getCurrentProfile(this))) {
            Logger2.error(logTag, "Called from the wrong profile " + ProfileManager.getCurrentProfile(this).serialNumber);
        } else {
            replyMessenger = intent.getParcelableExtra("messenger");
            String action = intent.getAction();
            if (action.equals("com.garrobex.keyboard.file.share.save.to.work")) {
                saveImportedFiles(intent);
            } else if (action.equals("com.garrobex.keyboard.file.share.copy.from.work")) {
                prepareFilesForCopy(intent.getStringExtra("com.garrobex.keyboard.fileprovider.path"), intent.getStringArrayExtra("com.garrobex.keyboard.fileprovider.filename"));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(false);
        }
    }

    /**
     * Replies -1 when any file can't get a URI, and otherwise 0 with the path, the names and a
     * ClipData of URIs in name order, which the personal side pairs up by index.
     */
    private void prepareFilesForCopy(String path, String[] fileNames) {
        File sourcePath = new File(getFilesDir(), path);
        if (!sourcePath.exists()) {
            // -2: source directory not found
            sendReply(1, -2, null);
            return;
        }

        // Return URIs of the requested files to the main profile
        ClipData sharedFiles = null;
        boolean fileFound = true;
        //The source and dest filenames are the same

        for (String fileName : fileNames) {
            Uri uri = FileShareHelper.getSharedFileUri(this, path, fileName);
            if (sharedFiles == null) {
                sharedFiles = ClipData.newRawUri(null, uri);
            } else {
                sharedFiles.addItem(new ClipData.Item(uri));
            }
            fileFound &= (uri != null);
        }

        if (fileFound) {
            Intent data = new Intent();
            data.putExtra("com.garrobex.keyboard.fileprovider.path", path);
            data.putExtra("com.garrobex.keyboard.fileprovider.filename", fileNames);
            // The grant flag on the reply intent covers the URIs in its clip.
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data.setClipData(sharedFiles);
            sendReply(1, 0, data);
        } else {
            Logger2.error(logTag, "The selected file can't be shared: " + sourcePath.getAbsolutePath() + " file uri is null");
            sendReply(1, -1, null);
        }
    }

    /**
     * The path extra is a relative name that writeDescriptorToFile resolves under getFilesDir(),
     * and clip item n is written as sourceFilenames[n]. Each URI is opened as seen from
     * ProfileManager's earliest profile. A missing clip, or any file that can't be opened or
     * written, makes the reply -1.
     */
    private void saveImportedFiles(Intent intent) {

        ClipData shareClip = intent.getClipData();
        String[] sourceFilenames = intent.getStringArrayExtra("com.garrobex.keyboard.fileprovider.filename");

        // We have a result from the main profile, receive the shared file URIs

        File filesDir = new File(intent.getStringExtra("com.garrobex.keyboard.fileprovider.path"));

        boolean copyToEnterpriseSucceeded = false;
        if (shareClip == null) {
            copyToEnterpriseSucceeded = false;
        } else {
            copyToEnterpriseSucceeded = true; //Assume all will be copied okay until tested otherwise

            for (int n = 0; n < shareClip.getItemCount(); n++) {
                ClipData.Item item = shareClip.getItemAt(n);
                Uri fileUri = item.getUri();
                ParcelFileDescriptor fd = FileShareHelper.openSharedFileDescriptor(this, fileUri, ProfileManager.getEarliestProfile(this));
                if (fd != null) {
                    copyToEnterpriseSucceeded &= FileShareHelper.writeDescriptorToFile(this, fd, filesDir.getPath(), sourceFilenames[n]);
                    try {
                        fd.close();
                    } catch (IOException e) {
                        Logger2.error(logTag, "Error closing FD");
                    }
                } else {
                    copyToEnterpriseSucceeded = false;
                }
            }
        }

        if (copyToEnterpriseSucceeded) { //Only return okay if all files were copied over
            sendReply(2, 0, null);
        } else {
            sendReply(2, -1, null);
        }
    }

    // what: 1 for a copy request, 2 for a save request; resultCode: 0 ok, -1 error, -2 not found
    private void sendReply(int what, int resultCode, Intent data) {
        // With no messenger in the request there is nowhere to reply, and the result is dropped.
        if (replyMessenger != null) {
            try {
                replyMessenger.send(Message.obtain(null, what, resultCode, 0, data));
            } catch (RemoteException exception) {
                exception.printStackTrace();
            }
        }
    }
}

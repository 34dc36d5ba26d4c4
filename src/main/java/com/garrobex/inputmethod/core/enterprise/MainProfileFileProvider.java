/*
 * Does its work only outside a managed profile and drives both directions of a file share with
 * WorkProfileFileProvider in the work profile. For a save, it turns the named local files into
 * granted content URIs and sends them in a ClipData to the work-side service. For a copy, it asks
 * the work side for URIs and then reads them into local files. Each request creates a
 * ResultHandler on its own thread, whose Messenger travels with the intent; the work side replies
 * through it, and the handler publishes the outcome as a local broadcast that
 * ManagedProfileReceiver turns into a callback.
 */
package com.garrobex.inputmethod.core.enterprise;

import android.app.IntentService;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * As an IntentService it handles intents one at a time on a worker thread, but the replies arrive
 * later on each request's own HandlerThread, after onHandleIntent has returned.
 */
public class MainProfileFileProvider extends IntentService {

    private static final String logTag = MainProfileFileProvider.class.getSimpleName();

    public MainProfileFileProvider() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request that reaches this service inside a managed profile is logged and dropped
        // without any result broadcast.
        if (ProfileManager.isManagedProfile(this, ProfileManager.getCurrentProfile(this))) {
            Logger2.error(logTag, "Called from the wrong profile " + ProfileManager.getCurrentProfile(this).serialNumber);
            return;
        }

        // Only the two share actions are handled; any other action is ignored and nothing is
        // broadcast.
        String action = intent.getAction();
        if (action.equals("com.garrobex.keyboard.file.share.save.to.work")) {
            shareFilesToWork(intent.getStringExtra("com.garrobex.keyboard.fileprovider.path"),
                    intent.getStringArrayExtra("com.garrobex.keyboard.fileprovider.filename"));
        } else if (action.equals("com.garrobex.keyboard.file.share.copy.from.work")) {
            requestCopyFromWork(intent.getStringExtra("com.garrobex.keyboard.fileprovider.path"),
                    intent.getStringArrayExtra("com.garrobex.keyboard.fileprovider.filename"));
        }
    }

    public void requestCopyFromWork(String path, String[] fileName) {
        // Ask the work profile to share the given files back; the reply arrives through the messenger.

        Logger2.info(logTag, "Requesting file from work profile " + path + "/*");

        // Each request gets its own HandlerThread, which quits itself once the reply is handled.
        Messenger messenger = new Messenger(new ResultHandler(getApplicationContext()).getHandler());

        // The path and names pass through unchanged; the work side echoes them back in its reply,
        // and handleCopyResult uses them as the local destinations.
        Intent workProfileIntent = new Intent();
        workProfileIntent.setAction("com.garrobex.keyboard.file.share.copy.from.work");
        workProfileIntent.setComponent(new ComponentName("com.garrobex.keyboard",
                WorkProfileFileProvider.class.getName()));
        workProfileIntent.putExtra("com.garrobex.keyboard.fileprovider.path", path);
        workProfileIntent.putExtra("com.garrobex.keyboard.fileprovider.filename", fileName);
        workProfileIntent.putExtra("messenger", messenger);

        // ManagedProfileReceiver starts this service only after checking that a work profile
        // exists and is accessible.
        ProfileManager.startProfileForegroundService(this, FileShareHelper.getWorkProfile(this),
                workProfileIntent);
    }

    /**
     * Builds one ClipData holding a URI per file name, in the same order as fileNames, because the
     * work side pairs clip item n with fileNames[n]. A single null URI makes fileFound false, and
     * the whole save is reported as RESULT_ERROR without contacting the work profile. With an
     * empty fileNames array the clip stays null and fileFound stays true, so the request is still
     * sent and the work side answers -1 because the clip is missing.
     */
    private void shareFilesToWork(String path, String[] fileNames) {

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
            // Send an intent to the work profile to save the files identified by the given URIs.
            Logger2.info(logTag, "Saving file to work profile nuance/" + Arrays.toString(fileNames));

            Messenger messenger = new Messenger(new ResultHandler(getApplicationContext()).getHandler());

            Intent workProfileIntent = new Intent();
            workProfileIntent.setAction("com.garrobex.keyboard.file.share.save.to.work");
            workProfileIntent.setComponent(new ComponentName("com.garrobex.keyboard",
                    WorkProfileFileProvider.class.getName()));
            // The grant flag makes the URIs carried in the clip readable by the receiving service.
            workProfileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            workProfileIntent.setClipData(sharedFiles);
            // The work side always saves under this fixed directory name, not under the caller's
            // path, while keeping the original file names.
            workProfileIntent.putExtra("com.garrobex.keyboard.fileprovider.path", "nuance");
            workProfileIntent.putExtra("com.garrobex.keyboard.fileprovider.filename", fileNames);
            workProfileIntent.putExtra("messenger", messenger);
            ProfileManager.startProfileForegroundService(this, FileShareHelper.getWorkProfile(this),
                    workProfileIntent);
        } else {
            Log.e(logTag, "Files not found " + path + File.pathSeparator + Arrays.toString(fileNames));
            sendResultBroadcast(getApplicationContext(), ManagedProfileReceiver.ShareResult.RESULT_ERROR, "com.garrobex.keyboard.file.share.save.to.work");
        }
    }

    /**
     * Owns a HandlerThread started in its constructor and handles a single reply: whatever the
     * message, handleMessage quits the thread afterwards, so a Messenger built from this handler
     * serves one reply only.
     */
    private class ResultHandler implements Handler.Callback {

        private final HandlerThread handlerThread;
        private final Handler handler;
        private final Context context;

        public ResultHandler(Context context) {
            handlerThread = new HandlerThread(logTag);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
            this.context = context;
        }

        public Handler getHandler() {
            return handler;
        }

        public void quitThread() {
            handlerThread.quitSafely();
        }

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 1: // reply to a copy request
                    dispatchResult(msg.arg1, (Intent) msg.obj);
                    break;
                case 2: // reply to a save request
                    // A save reply with arg1 0 broadcasts RESULT_OK and -1 broadcasts
                    // RESULT_ERROR; any other arg1, or an unknown what, sends no broadcast, so the
                    // receiver's callback never fires.
                    switch (msg.arg1) {
                        case 0: {
                            Logger2.info(logTag, "Saving file to work profile completed");
                            sendResultBroadcast(context, ManagedProfileReceiver.ShareResult.RESULT_OK,
                                    "com.garrobex.keyboard.file.share.save.to.work");
                            break;
                        }
                        case -1: {
                            Logger2.info(logTag, "Saving file to work profile failed");
                            sendResultBroadcast(context, ManagedProfileReceiver.ShareResult.RESULT_ERROR,
                                    "com.garrobex.keyboard.file.share.save.to.work");
                            break;
                        }
                    }
                    break;
            }
            // quitSafely lets messages already queued finish before the looper stops.
            quitThread();
            return true;
        }

        private void dispatchResult(int resultCode, Intent data) {

            // The work side's codes map to broadcasts: -2, a missing source directory, becomes
            // RESULT_FILE_NOT_FOUND, and -1, a file without a URI, becomes RESULT_ERROR; other
            // codes send nothing.
            switch (resultCode) {
                case 0: {
                    // We have a result from the work profile, receive the shared files
                    handleCopyResult(data);
                    break;
                }
                case -2: {
                    sendResultBroadcast(context, ManagedProfileReceiver.ShareResult.RESULT_FILE_NOT_FOUND,
                            "com.garrobex.keyboard.file.share.copy.from.work");
                    break;
                }
                case -1: {
                    Logger2.info(logTag, "Copying file from managed profile failed");
                    sendResultBroadcast(context, ManagedProfileReceiver.ShareResult.RESULT_ERROR,
                            "com.garrobex.keyboard.file.share.copy.from.work");
                    break;
                }
            }
        }

        /**
         * Pairs clip item n with destFilenames[n], relying on the work side having built both from
         * the same name array in the same order, and writes each under destPath in this profile's
         * files directory. Each descriptor is opened as seen from the work profile and closed
         * after the copy. A failed file doesn't stop the loop, so later files are still copied,
         * but any failure makes the overall result RESULT_ERROR.
         */
        private void handleCopyResult(Intent data) {

            ClipData clipData = data.getClipData();
            String destPath = data.getStringExtra("com.garrobex.keyboard.fileprovider.path");
            String[] destFilenames = data.getStringArrayExtra("com.garrobex.keyboard.fileprovider.filename");

            Logger2.info(logTag, "Imported file from work profile " + destPath + "/*");

            boolean copyToEnterpriseSucceeded = true;
            for (int n = 0; n < clipData.getItemCount(); n++) {
                ClipData.Item item = clipData.getItemAt(n);
                Uri fileUri = item.getUri();

                ParcelFileDescriptor pd = FileShareHelper.openSharedFileDescriptor(context, fileUri, FileShareHelper.getWorkProfile(context));
                if (pd != null) {
                    copyToEnterpriseSucceeded &= FileShareHelper.writeDescriptorToFile(context, pd, destPath, destFilenames[n]);
                    try {
                        pd.close();
                    } catch (IOException e) {
                        Logger2.error(logTag, "Error closing FD");
                    }
                } else {
                    copyToEnterpriseSucceeded = false;
                }


            }

            if (copyToEnterpriseSucceeded) { //Check that all files were copied
                sendResultBroadcast(context, ManagedProfileReceiver.ShareResult.RESULT_OK, "com.garrobex.keyboard.file.share.copy.from.work");
            } else { //If they were not, notify failure wholesale
                sendResultBroadcast(context, ManagedProfileReceiver.ShareResult.RESULT_ERROR, "com.garrobex.keyboard.file.share.copy.from.work");
            }
        }
    }

    /**
     * Encodes the result as its ordinal and tags which operation finished; the broadcast stays
     * inside this process, and ManagedProfileReceiver registers for exactly this action before
     * starting the service.
     */
    private void sendResultBroadcast(Context context, ManagedProfileReceiver.ShareResult result, String action) {
        Intent intent = new Intent("com.garrobex.inputmethod.core.enterprise.ManagedProfileHandler");
        result.putResultExtra(intent);
        intent.putExtra("enterprise.ManagedProfileHandler.file.share.action", action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

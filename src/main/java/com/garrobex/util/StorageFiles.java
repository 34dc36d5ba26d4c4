/*
 * Resolves files under a fixed folder of the running app's data directory, found through
 * ActivityThread, and creates the folder on demand.
 */
package com.garrobex.util;

import android.app.ActivityThread;

import java.io.File;
import java.io.IOException;

/**
 * Files in the DDT storage folder, ss/storage in the data folder of the running app (for the DDT
 * app of the owner: ConfigConstants.DEFAULT_STRING_MESSAGE_FOLDER_NAME).
 */
public final class StorageFiles {

    private StorageFiles() {
    }

    /**
     * Creates the storage folder if needed and returns the file of that name in it.
     */
    public static File createStorageFile(String name) throws IOException {
        // The path sits under the app's own data folder, which differs per app and per user.
        File dir = new File(ActivityThread.currentApplication().getApplicationInfo().dataDir, "ss/storage");
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists; a failed creation throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Only the File object is returned; the file itself is not created here.
        return new File(dir, name);
    }
}

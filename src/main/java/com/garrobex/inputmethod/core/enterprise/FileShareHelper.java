/*
 * Static helpers for sharing files between the keyboard's own profile and a managed (work)
 * profile, used by the two file provider services. A sender turns files under its files directory
 * into content URIs and grants read access on them with getSharedFileUri. The receiving side opens
 * each URI in the other profile with openSharedFileDescriptor and copies it into its own files
 * directory with writeDescriptorToFile, which refuses destinations that resolve outside that
 * directory. The profile queries pick the first managed profile from ProfileManager, and
 * buildBackgroundNotification supplies the notification the work-side service shows while in the
 * foreground.
 */
package com.garrobex.inputmethod.core.enterprise;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.inputmethod.InputBinding;

import com.garrobex.keyboard.R;
import com.garrobex.profile.Profile;
import com.garrobex.profile.ProfileManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileShareHelper {

    private static final String logTag = "a";

    private FileShareHelper() {
    }

    /**
     * Masks bits 16 to 23 of each uid and treats a zero result as the primary user, returning true
     * only when this process is primary and the bound client is not. For example, a remote uid of
     * 1010123 (0xF69CB) masks to 0x0F0000, so with a local uid of 10123 the result is true, while
     * two uids both below 65536 give false.
     */
    public static boolean isExternalBinding(InputBinding binding) {
        int localUid = Process.myUid();
        int remoteUID = binding.getUid();

        boolean localIsPrimaryUser = ((localUid & 0xFF0000) == 0);
        boolean remoteIsPrimaryUser = ((remoteUID & 0xFF0000) == 0);

        return localIsPrimaryUser && !remoteIsPrimaryUser;
    }

    public static boolean hasWorkProfile(Context context) {
        return getWorkProfile(context) != null;
    }

    /**
     * With no managed profile this returns false without asking ProfileManager about
     * accessibility.
     */
    public static boolean isWorkProfileEnabled(Context context) {
        Profile profile = getWorkProfile(context);
        if (profile == null) {
            return false;
        }
        return ProfileManager.isProfileAccessible(context, profile);
    }

    /**
     * Returns the first profile in ProfileManager's list that is managed, or null when none is;
     * hasWorkProfile and isWorkProfileEnabled each rescan through it on every call.
     */
    public static Profile getWorkProfile(Context context) {
        for (Profile profile : ProfileManager.getProfiles(context)) {
            if (ProfileManager.isManagedProfile(context, profile)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Scans the profiles twice, once per helper, and turns any exception thrown along the way into
     * false with a log entry instead of passing it on.
     */
    public static boolean isHybridAgentAccessible(Context context) {
        try {
            return hasWorkProfile(context) && isWorkProfileEnabled(context);
        } catch (Exception e) {
            Log.e(logTag, "Hybrid Agent is not accessible " + e.getMessage());
            return false;
        }
    }


    /**
     * Opens the URI as seen from the given profile and hands back the underlying
     * ParcelFileDescriptor only when the asset descriptor spans the whole file, signalled by a
     * negative declared length. A rejected argument or a null result gives null. A descriptor with
     * a known length is closed before FileNotFoundException is thrown, so the caller never
     * receives it open.
     */
    private static ParcelFileDescriptor openFileDescriptor(Context context, Uri wordsUri, Profile profile) throws FileNotFoundException {

        AssetFileDescriptor fd;
        try {
            fd = ProfileManager.openTypedAssetFile(context, profile.serialNumber, wordsUri, "*/*", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(logTag, "File not found " + e.getMessage());
            return null;
        }
        if (fd == null) {
            return null;
        }
        if (fd.getDeclaredLength() < 0) {
            return fd.getParcelFileDescriptor();
        }
        // else the descriptor covers only part of a file, which is not supported
        try {
            fd.close();
        } catch (IOException e) {
            Log.e(logTag, "IOException: ", e);
        }

        throw new FileNotFoundException("Not a whole file");
    }

    /**
     * Resolves filesDir/path/fileName and converts it to a content URI through the keyboard's
     * FileProvider authority. FileProvider throws IllegalArgumentException for a file outside its
     * configured roots, which is logged and becomes a null return. Nothing here checks that the
     * file exists. On success, read permission on the URI is granted to the infrastructure package
     * through the application context.
     */
    public static Uri getSharedFileUri(Context context, String path, String fileName) {
        Uri wordsUri = null;
        File fileToShare = new File(new File(context.getFilesDir(), path), fileName);
        try {
            wordsUri = FileProvider.getUriForFile(context, "com.garrobex.keyboard.fileprovider", fileToShare);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "Profile:" + ProfileManager.getCurrentProfile(context).serialNumber
                    + " the selected file can't be shared: " + fileToShare.getAbsolutePath());
        }
        if (wordsUri != null) {
            context.getApplicationContext().grantUriPermission("com.garrobex.infrastructure", wordsUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }

        return wordsUri;
    }


    /**
     * Every failure, including the whole-file FileNotFoundException, becomes a null return plus a
     * log line; callers count null as a failed copy.
     */
    static ParcelFileDescriptor openSharedFileDescriptor(Context context, Uri fileUri, Profile profile) {
        ParcelFileDescriptor pd = null;
        try {
            pd = openFileDescriptor(context, fileUri, profile);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "Profile:" + ProfileManager.getCurrentProfile(context).serialNumber
                    + " the file specified by Uri:" + fileUri.toString() + " is not found.");
        }
        return pd;
    }

    /**
     * Returns false as soon as any profile of the user carries the cross-profile copy/paste
     * restriction, and true otherwise, including when the profile list is empty.
     */
    public static boolean isCrossProfileCopyPasteAllowed(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        for (UserHandle userHandle : userManager.getUserProfiles()) {
            Bundle restrictions = userManager.getUserRestrictions(userHandle);
            if (restrictions.getBoolean(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the low-importance background_service channel only if it is not there yet, then
     * builds a notification on it with a boolean hideable extra. The channel APIs need API 26, and
     * the shown caller invokes this only on Android O and later.
     */
    public static Notification buildBackgroundNotification(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager.getNotificationChannel("background_service") == null) {
            notificationManager.createNotificationChannel(new NotificationChannel("background_service", context.getString(R.string
                    .channel_name_background_service), NotificationManager.IMPORTANCE_LOW));
        }

        Bundle extras = new Bundle();
        extras.putBoolean("com.garrobex.hideable", true);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "background_service");
        notificationBuilder.setContentTitle(context.getString(R.string.background_service_notification_title))
                .setContentText(context.getString(R.string.background_service_notification_content))
                .setSmallIcon(R.drawable.ic_inputboard_keyboard_icon_24dp)
                .addExtras(extras);

        return notificationBuilder.build();
    }


    /**
     * Copies everything readable from the descriptor into filesDir/path/fileName, replacing any
     * existing file, and returns true only when the whole copy and close succeed. The containment
     * check runs before any directory is created, so a path or name using .. to climb out of the
     * files directory writes nothing and returns false.
     */
    static boolean writeDescriptorToFile(Context context, ParcelFileDescriptor fd, String path, String fileName) {
        FileDescriptor pfd = fd.getFileDescriptor();
        FileInputStream inputStream = new FileInputStream(pfd);

        //Create destination dir and then a new file and copy the data in
        File workSharedDirectory = new File(context.getFilesDir(), path);
        File workSharedFilename = new File(workSharedDirectory, fileName);

        boolean writeToEnterpriseSucceeded = false;
        try {
            if (!isInsideDirectory(context.getFilesDir(), workSharedFilename)) {
                Log.e(logTag, "Profile:" + ProfileManager.getCurrentProfile(context).serialNumber
                        + " destination is outside the files directory: " + workSharedFilename.getAbsolutePath());
                return false;
            }

            if (!workSharedDirectory.exists()) {
                // The result of mkdirs is only logged; if it fails, opening the output stream
                // below throws and the method returns false.
                boolean created = workSharedDirectory.mkdirs();
                Log.i(logTag, "Profile:" + ProfileManager.getCurrentProfile(context).serialNumber
                        + "create directory " + workSharedDirectory.getAbsolutePath() + " " + created);
            }

            OutputStream outputStream = new FileOutputStream(workSharedFilename);

            //Now copy the data
            int read;
            byte[] bytes = new byte[1024];

            // Reads in 1024-byte chunks until read returns -1 at end of stream; an empty source
            // produces an empty destination file.
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            outputStream.flush();
            outputStream.close();
            writeToEnterpriseSucceeded = true;
        } catch (IOException e) {
            Log.e(logTag, "Profile:" + ProfileManager.getCurrentProfile(context).serialNumber + "IO exception writing " + workSharedFilename.getAbsolutePath() + " to disk " + e.getMessage());
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(logTag, "Profile:" + ProfileManager.getCurrentProfile(context).serialNumber
                        + "IO exception, cleaning up resources " + workSharedFilename.getAbsolutePath() + e.getMessage());
            }
        }
        return writeToEnterpriseSucceeded;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and adds a trailing separator
     * to the base so a sibling such as files2 doesn't pass as inside files. With base
     * /data/app/files, files/dict/w.txt passes, while files/../shared_prefs/x resolves to
     * /data/app/shared_prefs/x and fails; the base directory itself also fails.
     */
    private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
        String basePath = baseDirectory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
}

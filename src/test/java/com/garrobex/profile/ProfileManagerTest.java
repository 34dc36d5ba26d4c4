/*
 * Checks through Robolectric how ProfileManager and FileShareHelper see profiles in three setups.
 * With only the owner, there is one unmanaged profile, queried in the app's own files. With
 * WorkProfileDevice, there is one cursor per profile, each tagged with its profile serial. With
 * the agent's service made unbindable, the managed work profile is listed but cannot be reached.
 * Each profile's files folder gets a zero-filled model of a distinct size, so a row's _size shows
 * which folder it was read from.
 */
package com.garrobex.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;

import com.garrobex.inputmethod.core.enterprise.FileShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    /**
     * Points at nuance/alphadlm.bin under the FILES authority, the same relative path that
     * writeModel creates inside a files folder.
     */
    private static final Uri MODEL = Uri.parse("content://" + WorkProfileDevice.FILES + "/nuance/alphadlm.bin");

    private static void writeModel(File filesDir, int size) throws IOException {
        File dir = new File(filesDir, "nuance");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "alphadlm.bin"))) {
            // Only the length matters: 5 bytes for the owner and 9 for work, so the _size column
            // alone tells the two rows apart.
            out.write(new byte[size]);
        }
    }

    /** Each cursor's profile serial number, and its first row's _size. */
    private static long[] profileAndSize(Cursor cursor) {
        // Asks the cursor through respond() with the profile-id extra; the reply bundle carries
        // the serial number of the profile whose rows it holds.
        Bundle ask = new Bundle();
        ask.putLong("com.garrobex.extras.profile.id", -1);
        long serial = cursor.respond(ask).getLong("com.garrobex.extras.profile.id");
        cursor.moveToFirst();
        long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
        // Closes the cursor, so each cursor can go through here only once.
        cursor.close();
        return new long[] {serial, size};
    }

    @Test
    public void ownerOnlyHasOneUnmanagedProfileQueriedLocally() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        writeModel(app.getFilesDir(), 5);

        Profile[] profiles = ProfileManager.getProfiles(app);
        assertEquals(1, profiles.length);
        assertFalse(ProfileManager.isManagedProfile(app, profiles[0]));
        Cursor[] cursors = ProfileManager.queryProfiles(app, MODEL, null, null, null, null);
        assertEquals(1, cursors.length);
        assertArrayEquals(new long[] {profiles[0].serialNumber, 5}, profileAndSize(cursors[0]));
        assertFalse(FileShareHelper.hasWorkProfile(app));
        assertFalse(FileShareHelper.isHybridAgentAccessible(app));
    }

    @Test
    public void queryAcrossProfilesReturnsRowsOfBothTaggedWithTheirProfile() throws IOException {
        WorkProfileDevice device = new WorkProfileDevice();
        writeModel(device.app.getFilesDir(), 5);
        writeModel(device.work.getFilesDir(), 9);
        // The result is ignored; this call, plus idling the main looper to run queued work such as
        // service connections, readies the work profile before the query.
        ProfileManager.isProfileAccessible(device.app, FileShareHelper.getWorkProfile(device.app));
        shadowOf(Looper.getMainLooper()).idle();

        Cursor[] cursors = ProfileManager.queryProfiles(device.app, MODEL, null, null, null, null);
        // Owner's cursor first, then work's, matching the sizes 5 and 9 written above.
        assertEquals(2, cursors.length);
        assertArrayEquals(new long[] {ProfileManager.getCurrentProfile(device.app).serialNumber, 5},
                profileAndSize(cursors[0]));
        assertArrayEquals(new long[] {FileShareHelper.getWorkProfile(device.app).serialNumber, 9},
                profileAndSize(cursors[1]));
    }

    @Test
    public void withoutTheAgentTheWorkProfileIsKnownButNotReached() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, 10, "Work",
                ShadowUserManager.FLAG_MANAGED_PROFILE);
        // Binding the agent's action fails, so UserManager knows the work profile but nothing can
        // reach it.
        shadowOf(app).declareActionUnbindable("com.garrobex.hybridagent.client.service");

        Profile work = FileShareHelper.getWorkProfile(app);
        assertTrue(ProfileManager.isManagedProfile(app, work));
        assertFalse(ProfileManager.isProfileAccessible(app, work));
        assertFalse(FileShareHelper.isHybridAgentAccessible(app));
        // Only the current profile remains accessible.
        assertEquals(1, ProfileManager.getAccessibleProfiles(app).length);
        try {
            // Starting a service in an unreachable profile has to throw IllegalStateException;
            // fail() catches the case where it returns normally.
            ProfileManager.startProfileForegroundService(app, work, new Intent());
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}

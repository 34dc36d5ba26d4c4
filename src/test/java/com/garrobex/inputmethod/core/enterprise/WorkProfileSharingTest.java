/*
 * Tests how the keyboard's managed-profile receiver reports the work profile's state and answers
 * file-sharing requests on a simulated device with a work user. A listener and a result callback
 * both append to one list, so each test asserts the exact order of states and results heard. The
 * device fixture switches the work profile's quiet mode and runs the file-share services in the
 * background; the helper for writing shared files is also checked for the paths it refuses.
 */
package com.garrobex.inputmethod.core.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.garrobex.profile.WorkProfileDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkProfileSharingTest {

    private final WorkProfileDevice device = new WorkProfileDevice();
    /**
     * States and results land in one list so the relative order of both kinds can be asserted.
     */
    private final List<Object> heard = new ArrayList<>();
    private final ManagedProfileReceiver receiver = new ManagedProfileReceiver(device.app,
            new ManagedProfileReceiver.ProfileStateListener() {
                @Override
                public void onStateChanged(ManagedProfileReceiver.ProfileState newState) {
                    heard.add(newState);
                }
            });
    private final ManagedProfileReceiver.ShareResultCallback callback =
            new ManagedProfileReceiver.ShareResultCallback() {
                @Override
                public void onResult(ManagedProfileReceiver.ShareResult result, String action) {
                    heard.add(result);
                }
            };

    @Test
    public void listenerHearsTheAgentDisableAndEnableTheWorkProfile() {
        // The first idle delivers the state the receiver starts with, ENABLED, which every
        // expected list begins with.
        shadowOf(Looper.getMainLooper()).idle();
        device.userManager.requestQuietModeEnabled(true, WorkProfileDevice.WORK_USER);
        shadowOf(Looper.getMainLooper()).idle();
        device.userManager.requestQuietModeEnabled(false, WorkProfileDevice.WORK_USER);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {ManagedProfileReceiver.ProfileState.ENABLED,
                ManagedProfileReceiver.ProfileState.DISABLED, ManagedProfileReceiver.ProfileState.ENABLED},
                heard.toArray());
    }

    @Test
    public void requestsThatCannotRunAnswerAtOnce() {
        shadowOf(Looper.getMainLooper()).idle();
        // The folder does not exist yet, so the first save answers with an error; the second,
        // after the folder is made, still answers with an error, and both arrive without the
        // looper running.
        receiver.saveFilesToWork(device.app, "nuance_tmp", new String[] {"alphadlm.bin"}, callback);
        new File(device.app.getFilesDir(), "nuance_tmp").mkdirs();
        receiver.saveFilesToWork(device.app, "nuance_tmp", new String[] {"alphadlm.bin"}, callback);
        device.userManager.requestQuietModeEnabled(true, WorkProfileDevice.WORK_USER);
        shadowOf(Looper.getMainLooper()).idle();
        // With quiet mode on the receiver has heard DISABLED, and a copy from the work profile
        // then answers RESULT_DISABLED at once.
        receiver.copyFilesFromWork(device.app, "nuance", new String[] {"alphadlm_work.bin"}, callback);
        assertArrayEquals(new Object[] {ManagedProfileReceiver.ProfileState.ENABLED,
                ManagedProfileReceiver.ShareResult.RESULT_ERROR, ManagedProfileReceiver.ShareResult.RESULT_ERROR,
                ManagedProfileReceiver.ProfileState.DISABLED, ManagedProfileReceiver.ShareResult.RESULT_DISABLED},
                heard.toArray());
    }

    @Test
    public void copyFromAMissingWorkFolderReportsFileNotFound() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        receiver.copyFilesFromWork(device.app, "nuance", new String[] {"alphadlm_work.bin"}, callback);
        // The file-share services run off the test thread, so the test waits until the second
        // entry, the copy's result, has arrived.
        device.runFileShareServices();
        WorkProfileDevice.await(() -> heard.size() == 2);
        assertArrayEquals(new Object[] {ManagedProfileReceiver.ProfileState.ENABLED,
                ManagedProfileReceiver.ShareResult.RESULT_FILE_NOT_FOUND}, heard.toArray());
    }

    @Test
    public void filesAreNotWrittenOutsideTheFilesFolder() throws Exception {
        File source = File.createTempFile("model", ".bin");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
        // A folder of ".." is refused: the write reports false and no file appears in the parent
        // of the files folder.
        assertFalse(FileShareHelper.writeDescriptorToFile(device.app, fd, "..", "escaped.bin"));
        assertFalse(new File(device.app.getFilesDir().getParentFile(), "escaped.bin").exists());
        // No shared URI is given for a file under the databases folder.
        assertNull(FileShareHelper.getSharedFileUri(device.app, "databases", "words.db"));
    }
}

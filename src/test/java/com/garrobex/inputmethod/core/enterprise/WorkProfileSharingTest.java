package com.garrobex.inputmethod.core.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garrobex.profile.WorkProfileDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkProfileSharingTest {

    private final WorkProfileDevice device = new WorkProfileDevice();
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

    private static File write(File filesDir, String path, String name, String text) throws IOException {
        File file = new File(new File(filesDir, path), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Plays the system: runs the owner's file service on the request the receiver started, then
     * the work profile's copy of the service on what the agent started there, and waits for the
     * result broadcast.
     */
    private void runServices() throws InterruptedException {
        int before = heard.size();
        Intent request = shadowOf(device.app).getNextStartedService();
        WorkProfileDevice.newFileProviderProcess();
        Robolectric.buildService(MainProfileFileProvider.class).get().onHandleIntent(request);
        Intent relayed = shadowOf(device.app).getNextStartedService();
        device.inWork(new WorkProfileFileProvider()).onHandleIntent(relayed);
        for (int i = 0; i < 500 && heard.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void modelIsSavedToTheWorkProfileAndCopiedBack() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(device.app).clearStartedServices();
        write(device.app.getFilesDir(), "nuance_tmp", "alphadlm.bin", "owner words");
        receiver.saveFilesToWork(device.app, "nuance_tmp", new String[] {"alphadlm.bin"}, callback);
        runServices();
        File saved = new File(device.work.getFilesDir(), "nuance/alphadlm.bin");
        assertEquals("owner words", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        write(device.work.getFilesDir(), "nuance", "alphadlm_work.bin", "work words");
        receiver.copyFilesFromWork(device.app, "nuance", new String[] {"alphadlm_work.bin"}, callback);
        runServices();
        File copied = new File(device.app.getFilesDir(), "nuance/alphadlm_work.bin");
        assertEquals("work words", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));
        assertArrayEquals(new Object[] {ManagedProfileReceiver.ProfileState.ENABLED,
                ManagedProfileReceiver.ShareResult.RESULT_OK, ManagedProfileReceiver.ShareResult.RESULT_OK},
                heard.toArray());
    }

    @Test
    public void listenerHearsTheAgentDisableAndEnableTheWorkProfile() {
        shadowOf(Looper.getMainLooper()).idle();
        device.userManager.requestQuietModeEnabled(true, WorkProfileDevice.WORK_USER);
        shadowOf(Looper.getMainLooper()).idle();
        device.userManager.requestQuietModeEnabled(false, WorkProfileDevice.WORK_USER);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {ManagedProfileReceiver.ProfileState.ENABLED,
                ManagedProfileReceiver.ProfileState.DISABLED, ManagedProfileReceiver.ProfileState.ENABLED},
                heard.toArray());
    }
}

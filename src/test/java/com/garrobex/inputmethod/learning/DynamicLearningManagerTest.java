/*
 * Checks that the work profile's learning model is mirrored into the keyboard's own files.
 * WorkProfileDevice supplies a work context and an app context, and runFileShareServices runs the
 * services that move files between them. The first test copies the model in, lets the engine learn
 * into it, and expects shutdown to copy it back out. The second test expects words from the work
 * model to be suggested, then dropped once the work profile goes into quiet mode. After each test
 * the engine and the static pending-file list are reset.
 */
package com.garrobex.inputmethod.learning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.garrobex.inputmethod.core.ImeHost;
import com.garrobex.inputmethod.core.NuanceSdkHolder;
import com.garrobex.profile.WorkProfileDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DynamicLearningManagerTest {

    private final WorkProfileDevice device = new WorkProfileDevice();

    /**
     * The engine holder and the static pendingFiles list outlive a test, so both are cleared to
     * keep one test's files and engine from reaching the next.
     */
    @After
    public void disposeEngine() {
        NuanceSdkHolder.disposeSdk();
        DynamicLearningManager.pendingFiles.clear();
    }

    @Test
    public void workModelIsCopiedFromTheWorkProfileAndLearningIsSavedBack() throws Exception {
        File workModel = new File(device.work.getFilesDir(), "nuance/alphadlm_work.bin");
        workModel.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(workModel)) {
            out.write("work words".getBytes("UTF-8"));
        }
        final DynamicLearningManager first = new DynamicLearningManager(device.app);
        // The copy is made while the file-share services run, so readiness is awaited after this
        // call rather than right after construction.
        device.runFileShareServices();
        WorkProfileDevice.await(first::isReady);
        assertTrue(first.isReady());
        File copied = new File(device.app.getFilesDir(), "nuance/alphadlm_work.bin");
        assertEquals("work words", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));
        first.shutdown();

        // Next start: the engine learns into the work model, and the keyboard's shutdown saves it to the
        // work profile.
        NuanceSdkHolder.disposeSdk();
        // The engine was disposed just before, so this manager starts against a fresh engine
        // instance, as on a new keyboard start.
        final DynamicLearningManager second = new DynamicLearningManager(device.app);
        device.runFileShareServices();
        WorkProfileDevice.await(second::isReady);
        // Scanning text into the engine is the learning step, and it adds "garrobex" to the work
        // model.
        NuanceSdkHolder.getSdk().scanBuffer("remember garrobex keyboards");
        second.shutdown();
        // Saving back needs the file-share services to run again. The wait ends once the work file
        // grows past its original 10 bytes, "work words".
        device.runFileShareServices();
        WorkProfileDevice.await(() -> workModel.length() > "work words".length());
        assertTrue(new String(Files.readAllBytes(workModel.toPath()), "UTF-8").contains("garrobex"));
        // After the save, the app's copy and the work profile's file match byte for byte.
        assertArrayEquals(Files.readAllBytes(copied.toPath()), Files.readAllBytes(workModel.toPath()));
    }

    @Test
    public void keyboardDropsTheWorkProfilesWordsWhenTheWorkProfileIsSwitchedOff() throws Exception {
        File workModel = new File(device.work.getFilesDir(), "nuance/alphadlm_work.bin");
        workModel.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(workModel)) {
            // The work model is written with content that includes the word zorblax, which the
            // engine should later suggest.
            out.write("w\tzorblax\t3\n".getBytes("UTF-8"));
        }
        final ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT);
        device.runFileShareServices();
        File copied = new File(device.app.getFilesDir(), "nuance/alphadlm_work.bin");
        // Typing waits until the copy exists, since before that the engine has no work words to
        // suggest.
        WorkProfileDevice.await(copied::exists);
        host.tapKeys("zorb");
        assertTrue(host.suggestions().toString(), host.suggestions().contains("zorblax"));

        // Turning on quiet mode for WORK_USER switches the work profile off, and the keyboard is
        // expected to delete its copy of the model.
        device.userManager.requestQuietModeEnabled(true, WorkProfileDevice.WORK_USER);
        WorkProfileDevice.await(() -> !copied.exists());
        assertFalse(copied.exists());
        // The leading space ends the earlier word, so "zorb" is typed again as a new word.
        host.tapKeys(" zorb");
        assertFalse(host.suggestions().toString(), host.suggestions().contains("zorblax"));
        host.close();
    }
}

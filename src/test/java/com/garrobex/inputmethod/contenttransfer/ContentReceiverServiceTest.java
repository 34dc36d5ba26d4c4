/*
 * Drives content transfer the way the migration app does it. transfer() builds an intent carrying
 * the file Uri and a ResultReceiver, starts ContentReceiverActivity with a calling package set,
 * takes the service that the activity started and runs its onHandleIntent directly. Result codes
 * collect in codes in the order they arrive, and result keeps the last bundle. Each substitution
 * is a JSON array of phrase, shortcut and a flag, and a valid transfer leaves the substitutions in
 * LearningService.
 */
package com.garrobex.inputmethod.contenttransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.inputmethod.learning.LearningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Word substitutions handed over by the content-transfer app. */
@RunWith(RobolectricTestRunner.class)
public class ContentReceiverServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every result code sent to the receiver, in order; a test clears it before starting a second
     * transfer.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Bundle result;

    @Test
    public void transferAddsTheSubstitutionsAndReportsTheirCount() throws Exception {
        transfer(file("{\"keyboardSubstitutions\":[[\"be right back\",\"brb\",true],[\"Garrobex\",\"gbx\",false]]}"));

        // A 1 first, then a 0 whose bundle carries the count of added substitutions.
        assertEquals(Arrays.asList(1, 0), codes);
        assertEquals(2, result.getInt("word_substitutions_count"));
        LearningService learning = LearningService.getInstance();
        // "Brb" with first-letter caps gives the phrase with its first letter capitalised.
        assertEquals("Be right back", learning.correct("Brb", LearningService.CapsType.FIRST_LETTER_CAPS, Locale.US));
        // Under ALL_CAPS, the entry whose flag is false still comes back as written, not
        // upper-cased.
        assertEquals("Garrobex", learning.correct("GBX", LearningService.CapsType.ALL_CAPS, Locale.US));
    }

    @Test
    public void malformedOrMissingDataReportsFailureOnce() throws Exception {
        // An entry without a shortcut still yields the leading 1, followed by -1 instead of 0.
        transfer(file("{\"keyboardSubstitutions\":[[\"no substitute\"]]}"));
        assertEquals(Arrays.asList(1, -1), codes);

        codes.clear();
        // A missing file gives only -1, with no leading 1.
        transfer(Uri.fromFile(new File(app.getFilesDir(), "missing.json")));
        assertEquals(Arrays.asList(-1), codes);
    }

    private Uri file(String json) throws Exception {
        File file = new File(app.getFilesDir(), "transfer.json");
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.getBytes("UTF-8"));
        out.close();
        return Uri.fromFile(file);
    }

    /** The migration app starts the receiver activity for a result; the service it starts runs the intent. */
    private void transfer(Uri data) {
        // A ResultReceiver with no handler runs onReceiveResult on the sending thread, so codes is
        // filled before transfer returns.
        Intent intent = new Intent().setData(data).putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                result = resultData;
            }
        });
        ActivityController<ContentReceiverActivity> activity =
                Robolectric.buildActivity(ContentReceiverActivity.class, intent);
        // Set before create, so the caller is in place when the activity's onCreate runs.
        shadowOf(activity.get()).setCallingPackage("com.mediamushroom.easymigrate");
        activity.create();
        Intent started = shadowOf(app).getNextStartedService();
        // Calling onHandleIntent directly runs the work on the test thread, so it has finished
        // before the assertions.
        Robolectric.buildService(ContentReceiverService.class, started).create().get().onHandleIntent(started);
    }
}

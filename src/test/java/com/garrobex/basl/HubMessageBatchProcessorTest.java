/*
 * Checks that processing a batch removes from preferences a stored not-downloaded message id that
 * cannot be parsed.
 */
package com.garrobex.basl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garrobex.inputmethod.core.NuanceSdkHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class HubMessageBatchProcessorTest {

    @Test
    public void storedIdsThatDoNotParseAreDropped() {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds preferences with the single id "primary:x", wrapped in a mutable HashSet; the
        // assertion below expects it to be gone.
        BASLSharedPreferences.setNotDownloadedMessageIds(app, new HashSet<>(Collections.singleton("primary:x")));
        new HubMessageBatchProcessor(app, NuanceSdkHolder.getSdk()).processBatch(50, 1000);
        assertEquals(Collections.emptySet(), BASLSharedPreferences.getNotDownloadedMessageIds(app));
    }
}

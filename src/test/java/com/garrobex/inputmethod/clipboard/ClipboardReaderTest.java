/*
 * Checks that ClipboardReader returns null while the clipboard holds no clip, and returns the text
 * of a plain text clip once one is set.
 */
package com.garrobex.inputmethod.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardReaderTest {

    @Test
    public void readsTheCopiedTextAndNullWithoutAClip() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been copied yet in this test, so getText gives null.
        assertNull(ClipboardReader.getText(context));

        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("label", "copied words"));
        // The result is compared through toString, so any CharSequence with the copied text
        // passes.
        assertEquals("copied words", ClipboardReader.getText(context).toString());
    }
}

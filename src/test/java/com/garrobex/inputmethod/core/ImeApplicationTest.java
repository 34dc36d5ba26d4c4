/*
 * Checks that Robolectric starts the app from its manifest: the application it creates is the
 * instance ImeApplication.getInstance returns, and its package name and string resources resolve.
 */
package com.garrobex.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.garrobex.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImeApplicationTest {

    @Test
    public void appStartsWithItsManifestAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, ImeApplication.getInstance());
        assertEquals("com.garrobex.keyboard", app.getPackageName());
        assertEquals("Keyboard", app.getString(R.string.english_ime_name));
    }
}

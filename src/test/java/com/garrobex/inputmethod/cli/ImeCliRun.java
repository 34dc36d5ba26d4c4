/*
 * A manual run rather than a check: it starts ImeHost, types the input property, and prints the
 * field text, the suggestions and the path of a PNG of the input view. NATIVE graphics mode lets
 * the view draw real pixels for that picture.
 */
package com.garrobex.inputmethod.cli;

import com.garrobex.inputmethod.core.ImeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start example (README "Start"): starts the keyboard service, types the text given in
 * -Dime.cli.input by touching keys, prints the field's text and the suggestions, and writes a
 * PNG of the input view. Surefire leaves cli/ out of the normal run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeCliRun {
    @Test
    public void run() throws Exception {
        final ImeHost host = new ImeHost();
        // With the property unset, the empty string is typed, and the run still prints and writes
        // the picture.
        host.type(System.getProperty("ime.cli.input", ""));
        System.out.println("field: " + host.text());
        System.out.println("suggestions: " + host.suggestions());
        System.out.println("picture: " + host.writePng(new File("target/input_view.png")).getAbsolutePath());
    }
}

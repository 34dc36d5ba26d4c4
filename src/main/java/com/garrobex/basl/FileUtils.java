/*
 * Reads everything behind a content URI into memory through the context's content resolver.
 */
package com.garrobex.basl;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the files the Hub hands out by URI.
 */
final class FileUtils {
    private FileUtils() {
    }

    /** The whole content behind the URI. */
    static byte[] readContentFromUri(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The resolver may return null instead of a stream; that case becomes a
        // FileNotFoundException naming the URI.
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies at most 8192 bytes per read until read returns -1, so a 20000-byte file takes
            // at least three reads.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}

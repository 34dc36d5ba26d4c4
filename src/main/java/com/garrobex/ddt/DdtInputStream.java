package com.garrobex.ddt;

import java.io.InputStream;

/**
 * Helper class to provide extra meta data about an attachment file.
 */
public class DdtInputStream {
    private InputStream stream;
    private String fileName;
    private String mimeType;

    /**
     * Creates new object with meta data
     * @param stream {@link #getInputStream()}
     * @param fileName {@link #getFileName()}
     */
    public DdtInputStream(InputStream stream, String fileName) {
        // The default MIME type is the same "plain/text" value CrashReporter passes to open.
        this(stream, fileName, "plain/text");
    }

    /**
     * Creates new object with meta data
     * @param stream - {@link #getInputStream()}
     * @param fileName - {@link #getFileName()}
     * @param mimeType - {@link #getMimeType()}
     */
    public DdtInputStream(InputStream stream, String fileName, String mimeType) {
        // Only the reference is stored. The stream is not read or closed here; the caller keeps
        // ownership of it.
        this.stream = stream;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    /**
     * Get attachment stream
     * @return {@link InputStream} object
     */
    public InputStream getInputStream() {
        return stream;
    }

    /**
     * Get attachment file name
     * @return String representation
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get attachment mime type
     * @return String representation
     */
    public String getMimeType() {
        return mimeType;
    }
    
    @Override
    public String toString() {
        // This shows the stream object, not its content, so the stream is left unread.
        return super.toString()
                + "\nstream: "
                + stream + "\nfileName: "
                + fileName
                + "\nmimeType: "
                + mimeType
                + "\n================\n"; 
    }
}

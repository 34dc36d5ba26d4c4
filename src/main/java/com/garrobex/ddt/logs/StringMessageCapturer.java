/*
 * Turns a "name/text" argument into a timestamped text file. The part before the first '/' gives
 * the base file name, the rest is written verbatim as the file's content, and the file's absolute
 * path becomes the capture result. Bad input or a failed write is only logged, and the result is
 * then left unset.
 */
package com.garrobex.ddt.logs;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads message from the string type URL, and stores it in a text file in the internal storage.
 * URL contains file name (w/o file extension) and message itself separated with '/'.
 */
public class StringMessageCapturer extends Capturer<String> {

    private static final String LOG_TAG = StringMessageCapturer.class.getName();

    public StringMessageCapturer(String schema){
        super(schema);
    }

    @Override
    public void run() {

        // Limit 2 keeps any further slashes inside the message, so "notes.log/a/b" gives the name
        // part "notes.log" and the content "a/b".
        String[] fileAndProperty = args.split("/", 2);
        // Everything from the first dot on is dropped, so "notes.log" becomes "notes". An argument
        // with no slash, an empty name or an empty message is rejected below.
        String fileName = fileAndProperty[0].split("\\.")[0];
        String fileContent = fileAndProperty.length > 1 ? fileAndProperty[1] : null;

        if ((fileName == null) || (fileName.isEmpty()) || (fileContent == null) || (fileContent.isEmpty())) {
            Log.e(LOG_TAG, "Incorrect usage; URI is string://<filename>/<string>");
            return;
        }

        try {
            Date d = new Date();
            SimpleDateFormat simpleTimeStampFormat = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss");
            // The name becomes "notes-" plus the dd-MM-yyyy-hh-mm-ss stamp plus ".txt". If
            // formatting throws, the name keeps neither the timestamp nor the extension.
            fileName = fileName + "-" + simpleTimeStampFormat.format(d) + ".txt";
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in date format: ", e);
        }

        BufferedWriter bufferedWriter = null;
        File file = new File("/data/data/com.garrobex.ddt/ss/storage" + File.separator + fileName);

        try {
            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(fileContent);
            // The buffered text reaches the file only when close runs in the finally block, which
            // happens after the result path has been set.
            setResult(file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write file: ", e);
        } finally {
            if (null != bufferedWriter) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Can't close file stream.", e);
                }
            }
        }
    }
}

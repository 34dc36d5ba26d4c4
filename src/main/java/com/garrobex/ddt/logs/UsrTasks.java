/*
 * Creates one instance of each user-level task in its static initializer and defines two simple
 * tasks. FileTask reports its argument as the result only when it names an existing file or
 * directory. ManifestTask always reports the fixed text "<manifest>". FileTask is created twice,
 * under "pkg" and "file", so both schemas share the same check.
 */
package com.garrobex.ddt.logs;

import com.garrobex.util.DiagnosticLog;

import java.io.File;

public class UsrTasks {

    public static final String LOG_TAG = "com.garrobex.ddt.logs.UsrTasks";

    static {
        // Some schemas are plain strings and others come from LogTypeURI.getURI. The instances are
        // not stored, so any lasting effect comes from the Capturer constructor.
        new ManifestTask("manifest");
        new FileTask("pkg");
        new FileTask("file");
        new CrashTask(LogTypeURI.getURI(4099));
        new CsoBugReportTask(LogTypeURI.getURI(4101));
        new ContentProviderCapturer(LogTypeURI.getURI(4100));
        new StringMessageCapturer(LogTypeURI.getURI(4102));
    }

    // file types tasks
    static public class FileTask extends Capturer<String>
    {
        public FileTask(String schema){
            super(schema);
        }

        @Override
        public void run() {
            DiagnosticLog.debug(LOG_TAG, "run task for " + schema);

            String path = args;

            File f = new File(path);

            // Any other path, including an empty one, gets an explicit null result.
            if(f.isFile() || f.isDirectory())
                setResult(path);
            else
            {
                DiagnosticLog.error(LOG_TAG, "file or directory doesn't exist " + path);
                setResult(null);
            }
        }
    };

    public static class ManifestTask extends Capturer<String>
    {

        public ManifestTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {

            DiagnosticLog.debug(LOG_TAG, "run task for " + schema);
            setResult("<manifest>");
        }
    }
}

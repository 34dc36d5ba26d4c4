package com.garrobex.ddt;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.garrobex.ddt.logs.LogTypeURI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CrashReporter class helps you to handle uncaught exceptions in your application.<br>
 * <br>
 * When instantiated, the CrashReporter registers itself as the default {@link Thread.UncaughtExceptionHandler}.<br>
 * When an uncaught exception occurs CrashReporter saves a crash report to a file and sends it to the Diagnostics Service.
 */
@SuppressWarnings("nls") 
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashReporter.class.getName();

    /**
     * One lock shared by every instance. It serializes sending, the background scan of pending
     * files and the process kill, so the kill waits for any copy that another thread is still
     * making.
     */
    private static final Object LOCK = new Object();

    /**
     * A no-op that keeps initializer non-null, so handleException can call it without a null
     * check.
     */
    private static final ExceptionHandlerInitializer DEFAULT_INITIALIZER = new ExceptionHandlerInitializer() {
        @Override
        public void initializeExceptionHandler(CrashReporter reporter) {
        }
    };
    
    private final Application application;
    private Time startTime;

    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Set by handleException just before generateCrashReport reads them.
     */
    private Throwable crashThrowable;
    private Thread crashedThread;

    /**
     * Insertion order is kept, so custom entries appear in the report in the order they were first
     * put.
     */
    private final Map<String, String> customData = new LinkedHashMap<String, String>();

    /**
     * The key order here is the order of sections in the saved file. It is rebuilt on every crash.
     */
    private final Map<String, String> reportData = new LinkedHashMap<String, String>();

    /**
     * Volatile so that a setter called on one thread is seen by the thread that crashes.
     */
    private volatile ExceptionHandlerInitializer initializer = DEFAULT_INITIALIZER;

    /**
     * Matches the names made by saveReport. sendReport checks the same prefix.
     */
    private static final FilenameFilter CRASH_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            if (filename == null || filename.isEmpty()) {
                return false;
            }
            return filename.startsWith("crash_report");
        }
    };

    /**
     * Records the start time, registers this instance as the default uncaught exception handler and sends outstanding crash reports.
     * 
     * @param application
     */
    public CrashReporter(Application application) {
        this.application = application;

        // Taken at construction and written to every report as START_COLLECT_TIME, so it marks
        // when this reporter started collecting, not when the crash happened.
        startTime = new Time();
        startTime.setToNow();

        // get the original default uncaught exception handler of the application.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // this instance is the default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        // schedule an asynchronous sending of previously unsent crash reports
        checkAndSendReports();
    }

    /**
     * The main call back overridden from Thread.UncaughtExceptionHandler.
     * 
     * @param t
     *            the thread that failed.
     * @param ex
     *            the exception that caused the Thread to fail.
     */
    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // handleException normally ends by killing the process and does not return. The default
        // handler runs only when handling throws, and it gets the original exception, not the
        // failure.
        try {
            handleException(t, ex);

        } catch (Throwable exNew) {
            // defaultHandler was read before this instance was registered, so it is never this
            // instance and cannot recurse. When it is null, the failure is dropped and the thread
            // just ends.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, ex);
            }
        }
    }

    /**
     * Set the initializer to use when handling exceptions. If not set it will be the {@link #DEFAULT_INITIALIZER}.
     * 
     * @param initializer
     *            the initializer you want to use when handling uncaught exceptions. This {@link CrashReporter} will be passed into
     *            {@link ExceptionHandlerInitializer#initializeExceptionHandler(CrashReporter)} method.
     */
    public void setExceptionHandlerInitializer(ExceptionHandlerInitializer initializer) {
        // Passing null restores the no-op, so initializer is never null.
        this.initializer = initializer != null ? initializer : DEFAULT_INITIALIZER;
    }

    /**
     * Set a custom value that will then be included in the crash report if uncaught exception occurs.
     * 
     * 
     * @param key
     *            the key of the Entry
     * @param value
     *            the value of the Entry
     * @return the previous value associated with key, or null if there was no value for key.
     */
    public String putCustomData(String key, String value) {
        // A null value is kept and appears as "null" in the report. Newlines in values are escaped
        // only when the report is built.
        return customData.put(key, value);
    }

    /**
     * Remove a previously set custom value from the crash report.
     * 
     * @param key
     *            the key of the entry that will be removed along with its value
     * @return the previous value associated with key, or null if there was no value for key.
     */
    public String removeCustomData(String key) {
        return customData.remove(key);
    }

    /**
     * Clear all custom values.
     */
    public void clearCustomData() {
        customData.clear();
    }

    /**
     * Get a previously set custom value.
     * 
     * @param key
     *            the key for which to return the value
     * @return the value to which this map maps the specified key, or null if the map contains no mapping for this key
     */
    public String getCustomData(String key) {
        return customData.get(key);
    }

    /**
     * Order matters. The initializer runs first so data it sets is in the report. The report is
     * saved before sending, so an unsent file stays on disk for the next CrashReporter to retry.
     * Closing comes last and always runs, because send failures are caught.
     */
    private void handleException(Thread t, Throwable ex) {
        Log.d(TAG, "handleException(Thread t, Throwable ex) invoked...");

        // Only Exception is caught here. An Error from the initializer reaches uncaughtException,
        // which skips the report and calls the default handler.
        try {
            initializer.initializeExceptionHandler(this);
        } catch (Exception exInerInit) {
            Log.e(TAG, "Failed to initlize " + initializer + " from #handleException");
        }

        this.crashedThread = t;
        this.crashThrowable = ex;
        
        // Generate the report.
        generateCrashReport();

        // Save the crash report to the file system.
        String crashFileName = saveReport();
        Log.d(TAG, "report saved. crashFileName = " + crashFileName);

        // Send the crash report to the Diagnostics Service.
        try {
            // On success the file is already deleted when this returns. The scan below starts
            // another thread that must wait for LOCK, so the kill may happen before that thread
            // runs.
            sendReport(crashFileName);
            
            // Send all other pending (unsent) crash reports.
            checkAndSendReports();

        } catch (Throwable exSend) {
            Log.d(TAG, "Can't send crash file to DDT. It will be try later. " + exSend.getMessage());
        }

        // Always end the crashing application in a controlled fashion by calling the following method.
        closeApplication();
    }

    /*
     * Sends the user to the home screen and kills the process.
     */
    private void closeApplication() {
        // Holding LOCK here makes the kill wait until any send in progress on another thread
        // finishes.
        synchronized (LOCK) {
            Log.d(TAG, "closeApplication() invoked...");

            // Go back to the home screen.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is required to start an activity from an Application context, which is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            application.startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private String saveReport() {
        Log.d(TAG, "saveReport() invoked ...");

        String result = null;

        // For example: crash_report_<package>_1700000000000.log, using milliseconds since the
        // epoch. The prefix must stay in line with CRASH_FILTER and the check in sendReport.
        String crashFileName = "crash_report_" + application.getPackageName() + "_" + System.currentTimeMillis() + ".log";

        FileOutputStream fos = null;

        try {
            fos = application.openFileOutput(crashFileName, Context.MODE_PRIVATE);

            // Each section is a banner line holding the key, then the value. A null or empty value
            // is written as "Value is EMPTY".
            for (String key : reportData.keySet()) {

                // mark the current section:
                fos.write(String.format("\n*******************\n%s\n*******************\n", key).getBytes());

                String data = reportData.get(key);
                if (data == null || data.isEmpty()) {
                    fos.write("Value is EMPTY".getBytes());
                    continue;
                }
                fos.write(data.getBytes());
            }
            result = crashFileName;

        } catch (Exception exWriteFile) {
            Log.e(TAG, "Can't save crash report file: " + exWriteFile.getMessage());
            // If a write fails partway, the partial file stays. It still matches CRASH_FILTER, so
            // it is picked up by a later scan.
            result = null;
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close file stream.", ex);
                }
            }
        }
        return result;
    }

    /**
     * The file is deleted only after all of its bytes were copied into the service's descriptor.
     * On any failure it stays on disk for a later retry.
     */
    private void sendReport(String crashFileName) {

        synchronized (LOCK) {

            // This rejects the null from a failed save and any name outside the crash_report
            // prefix.
            if (crashFileName == null || crashFileName.isEmpty() || !crashFileName.startsWith("crash_report")) {
                Log.e(TAG, "Can't send file to DS. [fileName]: " + crashFileName);
                return;
            }
            Log.d(TAG, "sendReport() invoked...");

            FileInputStream inputStream = null;
            try {
                inputStream = application.openFileInput(crashFileName);

            } catch (FileNotFoundException ex) {
                Log.e(TAG, String.format("File [%s] doesn't exist.", crashFileName));
                return;
            } catch (Exception ex) {
                Log.e(TAG, "Unexpected exception: " + ex.getMessage());
                return;
            }

            long eventId = -1;
            StringBuilder data = new StringBuilder();
            // This builds a one-element bracketed list holding a quoted URI, such as
            // ['<uri>://<package>/crash_report_....log'].
            data.append('[').append('\'').append(LogTypeURI.getURI(4099)).append("://").append(application.getPackageName()).append("/").append(crashFileName)
                    .append('\'').append(']');

            // the file is removed only after its content was fully written to the service
            boolean isSuccessfullyUnlinked = false;
            // The constructor stores the application context in a static field. sendEvent reads
            // that field for the creator id, so this must run before sendEvent.
            DiagnosticServiceManager manager = new DiagnosticServiceManager(application);

            try {
                // sendEvent returns -1 on failure and 0 when the service is missing. With 0, open
                // throws RemoteException from ensureBound; that is caught below and the file is
                // kept.
                eventId = DiagnosticServiceManager.sendEvent(257, null, data.toString());

                Log.d(TAG, "eventId = " + eventId);

                if (eventId != -1) {
                    ParcelFileDescriptor.AutoCloseOutputStream outFd = null;
                    try {
                        ParcelFileDescriptor fd = manager.open(eventId, crashFileName, "plain/text");

                        Log.d(TAG, "ParcelFileDescriptor fd = " + fd);

                        // Returning here still runs the outer finally, so the input stream is
                        // closed and the file is kept.
                        if (fd == null) {
                            return;
                        }
                        outFd = new ParcelFileDescriptor.AutoCloseOutputStream(fd);

                        byte[] bytes = new byte[2048];
                        int readLen = -1;

                        while ((readLen = inputStream.read(bytes)) != -1) {
                            outFd.write(bytes, 0, readLen);
                        }
                        outFd.flush();
                        Log.d(TAG, " completed save data to DS via fd: " + fd);
                        // This is set only after every chunk was written and flushed.
                        isSuccessfullyUnlinked = true;

                    } catch (RemoteException rex) {
                        Log.e(TAG, "Can not send crash log via open() API", rex);

                    } catch (IOException ioex) {
                        Log.e(TAG, "Can not send crash log via open() API", ioex);
                    } finally {
                        if (outFd != null) {
                            try {
                                outFd.close();
                            } catch (IOException ioex) {
                                Log.e(TAG, "Can not close outFD object.", ioex);
                            }
                        }
                    }
                }
            } catch (RuntimeException ex) {
                Log.e(TAG, "Can not send event to DiagnosticsService: " + ex.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        Log.e(TAG, "Can not close inputStream for file: " + crashFileName, ex);
                    }
                }
            }
            if (isSuccessfullyUnlinked) {
                Log.d(TAG, "try to remove file: " + crashFileName);
                application.deleteFile(crashFileName);
            }
        }
    }

    /**
     * The report holds only the data of the current crash, because reportData is cleared first.
     */
    private void generateCrashReport() {
        Log.d(TAG, "generateCrashReport() invoked...");

        reportData.clear();

        Time reportTime = new Time();
        reportTime.setToNow();

        reportData.put("START_COLLECT_TIME", startTime.format3339(false));
        reportData.put("FINGERPRINT", Build.FINGERPRINT);
        reportData.put("REPORT_TIME", reportTime.format3339(false));
        reportData.put("STACK_TRACE", stackTraceToString(crashThrowable));
        reportData.put("THREAD_INFO", threadInfoToString(crashedThread));
        reportData.put("CUSTOM_DATA", customDataToString());

    }

    private String customDataToString() {
        StringBuilder result = new StringBuilder();

        for (String key : customData.keySet()) {
            String value = customData.get(key);
            // Newlines become a literal backslash-n, so each entry stays on one line. For example,
            // "a\nb" is written as a\nb.
            result.append(key).append(" = ").append(value != null ? value.replaceAll("\n", "\\\\n") : value).append("\n");
        }
        return result.toString();
    }

    /**
     * A null thread yields a fixed note. The group name is skipped when getThreadGroup() is null,
     * which is the case for a thread that has ended.
     */
    private String threadInfoToString(Thread thread) {
        StringBuilder result = new StringBuilder();
        if (thread != null) {
            result.append("id=").append(thread.getId()).append("\n");
            result.append("name=").append(thread.getName()).append("\n");
            result.append("priority=").append(thread.getPriority()).append("\n");
            if (thread.getThreadGroup() != null) {
                result.append("groupName=").append(thread.getThreadGroup().getName()).append("\n");
            }
        } else {
            result.append("No broken thread, this might be a silent exception.");
        }
        return result.toString();
    }

    /**
     * The printStackTrace output of e already lists its causes. The loop then prints each cause
     * again as its own trace. A null e gives an empty string.
     */
    private String stackTraceToString(Throwable e) {

        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);

        Throwable iterator = e;
        while (iterator != null) {
            iterator.printStackTrace(printWriter);
            iterator = iterator.getCause();
        }
        String stacktraceAsString = result.toString();
        printWriter.close();

        return stacktraceAsString;
    }

    /**
     * The work runs on a new thread, so the constructor does not block on file I/O or service
     * calls. LOCK is held for the whole scan.
     */
    private void checkAndSendReports() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (CrashReporter.LOCK) {
                   
                    // list() returns null when the directory cannot be read.
                    String[] fileNameList = application.getFilesDir().list(CRASH_FILTER);
                    if (fileNameList == null || fileNameList.length <= 0) {
                        return;
                    }
                    for (String crashFileName : fileNameList) {
                        Log.d(TAG, "checkAndSendReports() try to send file: " + crashFileName);

                        // sendReport takes LOCK again on the same thread. Java monitors are
                        // reentrant, so this does not deadlock.
                        sendReport(crashFileName);
                    }
                }
            }
        };
        new Thread(task).start();
    }

}

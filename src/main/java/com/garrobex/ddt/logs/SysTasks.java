/*
 * Each nested task is a Capturer<String> that reads its argument from args, writes the captured
 * output to a file made by StorageFiles.createStorageFile, and reports that file's absolute path
 * through setResult. The file name is userDefinedFileName when it is not null, otherwise a name
 * derived from the arguments. Dumpsys, logcat and exec output come from the platform or a child
 * process, while tcpdump and kernel dumps are requested from the "diagnosticsd" binder service.
 * Failures are logged and usually leave the result unset; the static initializer creates one
 * instance of each task type.
 */
package com.garrobex.ddt.logs;

import android.os.Debug;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;

import com.garrobex.ddt.IDiagnosticsDaemon;
import com.garrobex.util.DiagnosticLog;
import com.garrobex.util.StorageFiles;
import com.garrobex.util.StringUtils2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SysTasks
{
    public static String LOG_TAG = SysTasks.class.getName();

    // Returns an empty array when there are no arguments or the first one is empty
    private static String[] normalizeArgs(String[] argList)
    {
        // Splitting an empty string on whitespace yields one empty element, so a dumpsys call with
        // no extra arguments arrives here as [""] and is passed on as no arguments at all.
        if (argList != null && argList.length != 0)
        {
            if (argList[0].isEmpty())
                return new String[0];
            return argList;
        }
        return new String[0];
    }

    /**
     *  The task which perform dumpsys command
     */
    public static class DumpsysTask extends Capturer<String>
    {
        public DumpsysTask(String schema)
        {
            super(schema);

        }

        @Override
        public void run()
        {

            DiagnosticLog.debug(LOG_TAG, "run task for " + schema);

            FileOutputStream fd = null;

            try
            {
                String service = null;
                String dumpsys_args = "";
                String cmdexec = args;

                // The argument is "<service>" or "<service>/<dumpsys args>". For "meminfo/-a x"
                // the service is "meminfo" and the argument string is "-a x"; with no '/' the
                // whole text is the service and the argument string stays empty.
                int j = cmdexec.indexOf('/');
                if (j != -1)
                {
                    service = cmdexec.substring(0, j);
                    dumpsys_args = cmdexec.substring(j + 1, cmdexec.length());
                }
                else
                {
                    service = cmdexec.substring(0, cmdexec.length());
                }

                DiagnosticLog.debug(LOG_TAG, "Service name: " + service);

                // Slashes in the dumpsys arguments become underscores before
                // replaceSpacesWithUnderscores runs, and the result sits between
                // "dumpsys_<service>_" and ".txt".
                String fileNameFromArgs = dumpsys_args.replace('/', '_');
                fileNameFromArgs = StringUtils2.replaceSpacesWithUnderscores(fileNameFromArgs);


                String defaultFileName = "dumpsys_" + service + "_" + fileNameFromArgs + ".txt";

                File dumpsysFile = StorageFiles.createStorageFile(StringUtils2.firstNonNull(userDefinedFileName, defaultFileName));

                fd = new FileOutputStream(dumpsysFile);

                FileDescriptor fileDescriptor = fd.getFD();

                // The service writes straight into the file's descriptor. A false return is only
                // logged, and the file, possibly empty, is still reported as the result below.
                if (!Debug.dumpService(service, fileDescriptor, normalizeArgs(dumpsys_args.split("\\s+"))))
                {
                    // Failed to dump the service
                    DiagnosticLog.error(LOG_TAG, "error while performing dumpsys " + service);
                }

                // sync forces the written bytes to storage before the stream is closed and the
                // path is handed on.
                fileDescriptor.sync();
                fd.flush();
                fd.close();

                setResult(dumpsysFile.getAbsolutePath());

            }
            catch (Exception ex)
            {
                // Any exception, whether from file creation or from the dump, ends the task
                // without a result. The stream is closed quietly here because the normal close was
                // skipped.
                DiagnosticLog.error(LOG_TAG, "Unable to perform dumpsys: ", ex);

                // In case of errors close the stream
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (Exception closeEx) {}
                }
            }
        }
    };

    /**
     *  The task which perform logcat command
     */
    public static class LogcatTask extends Capturer<String>
    {
        public LogcatTask(String schema)
        {
            super(schema);
        }

        @Override
        public void run()
        {
            DiagnosticLog.debug(LOG_TAG, "run task for " + schema);
            Process log = null;

            StringBuilder options = new StringBuilder();

            String filter = "";

            // The argument is "<buffers>/<logcat options>". For "main,system/-v time" the command
            // becomes "logcat -d -b main,system -v time".
            String[] param = args.split("/", 2);

            if (param.length == 2) filter = param[1].trim();

            String buf_names = param[0].trim();

            if("*".equals(buf_names))
                buf_names = "all"; // replaces * by all, which is valid input for logcat

            // An empty buffer part adds no -b option, so logcat uses its default buffers;
            // "default_buffers" then appears only in the file name.
            if(!buf_names.isEmpty()) {
                options.append("-b ");
                options.append(buf_names);
            }
            else buf_names = "default_buffers";

            if(!filter.isEmpty())
            {
                options.append(" ");
                options.append(filter);
            }

            DiagnosticLog.debug(LOG_TAG, "logcat params: " + options.toString());

            try
            {
                // -d makes logcat dump the current buffers and exit, so its output stream ends.
                // Runtime.exec splits this command on whitespace, so the filter text becomes
                // separate arguments.
                log = Runtime.getRuntime().exec("logcat -d " + options.toString());

                // The file name repeats the buffers and the filter. For example, "*" with no
                // filter gives "logcat_all.txt".
                StringBuilder logName = (new StringBuilder("logcat_"))
                        .append(buf_names);


                if(!filter.isEmpty()) {
                    logName.append("_");
                    logName.append(StringUtils2.replaceSpacesWithUnderscores(filter));
                }

                logName.append(".txt");

                File save = StorageFiles.createStorageFile(StringUtils2.firstNonNull(userDefinedFileName, logName.toString()));

                // The copy reads the process output until it ends. A failed copy is only logged,
                // and the path is still set as the result.
                if(!FileUtils.copyToFile(log.getInputStream(), save))
                {
                    DiagnosticLog.error(LOG_TAG, "copy failed!");
                }

                log.destroy();

                setResult(save.getAbsolutePath());

            }
            catch (Exception ex)
            {
                // Any exception here leaves the result unset.
                DiagnosticLog.error(LOG_TAG, "unable to exec logcat! " + ex.getMessage());
            }

        }
    };

    /**
     * Capture tcpdump data by getting instance of diagnostic daemon.
     * accept arguments as runtime to capture traffic for specific duration
     *
     */
    public static class TcpdumpTask extends Capturer<String> {

        public TcpdumpTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            // Capture length in seconds, kept when the argument cannot be parsed.
            int duration = 30;
            DiagnosticLog.debug(LOG_TAG,"run task for "+schema);
            // "".split("/") still yields one empty element, so this branch always runs. An empty
            // or non-numeric argument falls into the catch and keeps 30.
            String[] param = args.split("/");
            if(param.length > 0){
                // means we have argument
                try{
                    duration = Integer.parseInt(param[0].trim(), 10);
                    // Parsed values are clamped to the range 10 to 180 seconds, so "5" becomes 10
                    // and "600" becomes 180.
                    if(duration < 10)
                        duration = 10;
                    else if(duration > 180)
                        duration = 180;
                } catch (Exception e){
                    DiagnosticLog.error(LOG_TAG, "unable to parse interval " +e.getMessage());
                }
            }
            String resultPath;
            try{
                // The file name records the clamped duration, for example "tcpdump_30.bin". The
                // file is created before the daemon is looked up.
                String fName = "tcpdump_"+duration+".bin";
                File logFile = StorageFiles.createStorageFile(StringUtils2.firstNonNull(userDefinedFileName,fName));
                IDiagnosticsDaemon diag = IDiagnosticsDaemon.Stub
                        .asInterface(ServiceManager
                                .getService("diagnosticsd"));

                if (null == diag) {
                    //something is broken
                    DiagnosticLog.error(LOG_TAG, "diagnosticsd is not available..");
                    // A missing daemon ends the task without a result, even though the storage
                    // file was already created.
                    return;
                } else {
                    DiagnosticLog.debug(LOG_TAG,"diagnosticsd daemon instance created");
                    // starts to tcpdump logging
                    int tcpdumpId = diag.startShellLogging(1, logFile.getAbsolutePath());
                    // Seconds are converted to milliseconds, so 30 becomes 30000. The calling
                    // thread blocks for the whole capture before the session started above is
                    // stopped by its id.
                    long timeToSleep = (duration *1000);
                    // waits
                    Thread.sleep(timeToSleep);
                    diag.stopShellLogging(tcpdumpId);
                }

                resultPath = logFile.getAbsolutePath();
            } catch (Throwable e){
                // Any Throwable, including an interrupt during the sleep, ends the task without a
                // result and skips stopShellLogging.
                DiagnosticLog.critical(LOG_TAG, "unable to exec tcpdump task: ", e);
                return;
            }
            // Set only when the session was started, waited out and stopped without error.
            setResult(resultPath);
        }

    } ;

    /**
     * Runs one command from a fixed list and stores its standard output. For the pseudo-command
     * "bugreport_file_ls" it instead writes recursive ls listings of the two bin directories.
     */
    public static class ExecTask extends Capturer<String> {

        // Commands that may be executed
        private static final String[] ALLOWED_COMMANDS =
                { "dmesg", "df", "/system/bin/dmesg", "/system/bin/ps", "/system/bin/cat", "/system/bin/top",
                        "bugreport_file_ls"};
        // Directories listed for bugreport_file_ls
        private static final String[] ALLOWED_BIN_DIRS =
                { "/system/bin", "/system/xbin" };

        public ExecTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            DiagnosticLog.debug(LOG_TAG, "run task for " + schema);
            String cmdexec = args;
            try {
                // The check is delegated to the inherited isArgumentAllowed with the list. On
                // rejection the result is set to null explicitly rather than left unset.
                if (!isArgumentAllowed(ALLOWED_COMMANDS)) {
                    DiagnosticLog.error(LOG_TAG, "Command exec://" + args + " disallowed");
                    setResult(null);
                    return;
                }
                // "/system/bin/ps" becomes "_system_bin_ps", so its default file name is
                // "exec__system_bin_ps.txt".
                String fileNameFromArgs = cmdexec.replace('/', '_');
                fileNameFromArgs = StringUtils2.replaceSpacesWithUnderscores(fileNameFromArgs);

                String defaultFileName = "exec_" + fileNameFromArgs + ".txt";

                File logFile = StorageFiles.createStorageFile(StringUtils2.firstNonNull(userDefinedFileName, defaultFileName));

                // "bugreport_file_ls" is handled in-process and never passed to exec;
                // writeFileListing takes over the stream and closes it.
                if (cmdexec.equals("bugreport_file_ls")) {
                    File fileroot = new File("/");
                    FileOutputStream out = new FileOutputStream(logFile);
                    writeFileListing(out, fileroot, ALLOWED_BIN_DIRS);
                } else {
                    // Runtime.exec splits the command text on whitespace into program and
                    // arguments. Only standard output is copied to the file.
                    Process p = Runtime.getRuntime().exec(cmdexec);

                    // A failed copy is only logged, and the path is still reported.
                    if (!FileUtils.copyToFile(p.getInputStream(), logFile)) {
                        DiagnosticLog.error(LOG_TAG, "copy failed!");
                    }

                    p.destroy();
                }

                setResult(logFile.getAbsolutePath());

            } catch (Exception ex) {
                // An exception leaves the result unset.
                DiagnosticLog.error(LOG_TAG, "unable to perform exec " + cmdexec, ex.fillInStackTrace());
            }
        }

        /**
         * Runs "ls -laR" on each name with runroot as the working directory and appends each
         * listing's standard output to out in turn. Null or empty names are skipped, and a failure
         * stops the remaining names. out is closed on every path except a null files array.
         */
        private void writeFileListing(OutputStream out, File runroot, String[] files) {
            if (files == null) {
                DiagnosticLog.error(LOG_TAG, "lsFiles: null file list");
                return;
            }
            // Closing the buffered wrapper at the end of the try also closes out, so the close in
            // finally is a second close whose errors are only logged.
            try (BufferedOutputStream bos = new BufferedOutputStream(out);) {

                for (String fileName : files) {
                    if (fileName == null || fileName.isEmpty()) {
                        DiagnosticLog.debug(LOG_TAG, "lsFiles: Invalid file skipped");
                        continue;
                    }
                    // Standard error is kept separate and never read, so only the listing reaches
                    // the file. Relative names would resolve against runroot, here "/".
                    ProcessBuilder pb = new ProcessBuilder().command("ls", "-laR", fileName)
                            .redirectErrorStream(false)
                            .directory(runroot);
                    Process sub = pb.start();
                    InputStream is = new BufferedInputStream(sub.getInputStream());
                    int byteBlk = 4094; // adjust as need
                    int cnt;
                    byte[] data = new byte[byteBlk];
                    // Copies in 4094-byte chunks until read returns -1 at end of stream, so the
                    // child's output is drained before waitFor.
                    while ((cnt = is.read(data)) > -1) {
                        bos.write(data, 0, cnt);
                    }
                    is.close();
                    bos.flush();
                    // waitFor returns once the drained child has exited; destroy then releases it.
                    sub.waitFor();
                    sub.destroy();
                }
                bos.flush();

            }
            catch (Exception fex) {
                DiagnosticLog.error(LOG_TAG, "lsFiles(): failed to capture ", fex);
            }
            finally {
                try {
                    out.close();
                }
                catch (Exception fcx) {
                    DiagnosticLog.debug(LOG_TAG, "lsFiles(): can't close output stream", fcx);
                }
            }

        }

    };

    /**
     * Capture kerneldump data by getting instance of diagnosticdaemon
     *
     */
    public static class KerneldumpTask extends Capturer<String> {

        public KerneldumpTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            DiagnosticLog.debug(LOG_TAG,"run task for "+schema);

            IDiagnosticsDaemon diag;
            try {
                // The daemon is fetched first, so no file is created when it is missing. A null or
                // failing lookup ends the task without a result.
                diag = IDiagnosticsDaemon.Stub
                        .asInterface(ServiceManager
                                .getService("diagnosticsd"));

                if (null == diag) {
                    //something is broken
                    DiagnosticLog.error(LOG_TAG, "diagnosticsd is not available..");
                    return;
                }
            } catch (Throwable ex) {
                DiagnosticLog.critical(LOG_TAG, "Error reading data: ", ex);
                return;
            }

            String resultPath;
            try {
                String epochTime = Long.toString(System.currentTimeMillis());
                // The default name is "kerneldump_" plus the current epoch milliseconds plus
                // ".txt".
                String fName = "kerneldump_"+epochTime+".txt";
                File logFile = StorageFiles.createStorageFile(StringUtils2.firstNonNull(userDefinedFileName, fName));
                // PipeIOStream copies into logFile on its own thread. It is started before
                // dumpKernelLogs so that copying can proceed while the daemon writes to the
                // descriptor handed out below.
                PipeIOStream pipeIOStream = new PipeIOStream(logFile);
                Thread copyThread = new Thread(pipeIOStream);
                copyThread.start();
                ParcelFileDescriptor pFd = pipeIOStream.getParcelFileDescriptor();
                // A return of -1 means failure. The descriptor is closed, and the task returns
                // without joining the copy thread or setting a result.
                if (-1 == diag.dumpKernelLogs(pFd)) {
                    DiagnosticLog.error(LOG_TAG, "Error getting kernel dump logs");
                    pFd.close();
                    return;
                }
                pFd.close(); // if service has already closed this descriptor, this just decrements count
                copyThread.join(); // wait for copyThread to finish
                resultPath = logFile.getAbsolutePath();
            } catch(Exception ex) {
                DiagnosticLog.error(LOG_TAG, "Error during kernel dump task: ", ex);
                return;
            }
            // Reached only when dumpKernelLogs did not return -1 and the copy thread has finished.
            setResult(resultPath);
        }

    };

    /**
     * Both dmesg commands named here also appear in ExecTask's ALLOWED_COMMANDS.
     */
    public static String LEGACY_KERNEL_LOG_CMD = "dmesg";
    public static String LEGACY_FULL_KERNEL_LOG_CMD = "/system/bin/dmesg";

    static {
        // Each task type is instantiated once with a schema from LogTypeURI.getURI. The instances
        // are not kept here, so any lasting effect comes from the Capturer constructor.
        new DumpsysTask(LogTypeURI.getURI(3));
        new LogcatTask(LogTypeURI.getURI(2));
        new RamdumpTask(LogTypeURI.getURI(5));
        new TcpdumpTask(LogTypeURI.getURI(13));
        new ExecTask(LogTypeURI.getURI(11));
        new KerneldumpTask(LogTypeURI.getURI(14));
        new DropboxTask(LogTypeURI.getURI(4));
        new AppInstallUninstallTask(LogTypeURI.getURI(12));
    }
}

/*
 * Drains a pipe into a file. The constructor opens the output file and creates the pipe,
 * getParcelFileDescriptor hands the write end to whatever produces data, and run copies from the
 * read end until end of stream and then closes everything.
 */
package com.garrobex.ddt.logs;

import android.os.ParcelFileDescriptor;

import com.garrobex.util.DiagnosticLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class PipeIOStream implements Runnable {
	private static final String TAG = PipeIOStream.class.getName();
	private ParcelFileDescriptor[] pipes = null;
	private FileOutputStream outputStream = null;

	PipeIOStream(File outFile) throws IOException {
		outputStream = new FileOutputStream(outFile);
		pipes = ParcelFileDescriptor.createPipe();
	}

	public ParcelFileDescriptor getParcelFileDescriptor() {
		// Must be called before run finishes, since closeResources nulls pipes and this then
		// returns null.
		return (pipes != null) ? pipes[1] : null;
	}

	@Override
	public void run() {		
		try {
			ParcelFileDescriptor.AutoCloseInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pipes[0]);
			int len = 0;
			byte[] buf = new byte[2048];
			long total = 0;
			// read returns -1 only once the write end is closed; until then it blocks waiting for
			// more data.
			while ((len = is.read(buf)) != -1) {
				if (outputStream != null) {
					outputStream.write(buf, 0, len);
				}
				total += len;
			}
			is.close();
			DiagnosticLog.debug(TAG, "Total bytes received: " + total);
		} catch (IOException e) {
			DiagnosticLog.error(TAG, "IOException: " + e);
		} finally {
			// Runs on success and on IOException alike, so the file is flushed and both pipe ends
			// are released after a failed copy too.
			closeResources();
		}
	}

	private void closeResources() {
		if (outputStream != null) {
			try { outputStream.flush(); outputStream.close(); } catch (IOException closeErr) { DiagnosticLog.error(TAG, closeErr.getMessage()); }
			outputStream = null;
		}

		if (pipes != null) {
			try { pipes[0].close(); } catch (IOException closeErr) { DiagnosticLog.error(TAG, closeErr.getMessage()); }
			try { pipes[1].close(); } catch (IOException closeErr) { DiagnosticLog.error(TAG, closeErr.getMessage()); }
			pipes[0] = pipes[1] = null;
			pipes = null;
		}
	}

}

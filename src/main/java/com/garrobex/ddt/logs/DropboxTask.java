package com.garrobex.ddt.logs;

import android.app.ActivityThread;
import android.content.Context;
import android.os.DropBoxManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.format.Time;
import android.util.Log;

import com.android.internal.os.IDropBoxManagerService;
import com.garrobex.util.StringUtils2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DropboxTask extends Capturer<String> {

    private static final String logTag = DropboxTask.class.getCanonicalName();

	public DropboxTask(String schema) {
		super(schema);
	}

	private static synchronized IDropBoxManagerService getDropBoxService() {
		return IDropBoxManagerService.Stub
				.asInterface(ServiceManager.getService(Context.DROPBOX_SERVICE));
	}

	@Override
	public void run() {

		Log.d(logTag, "run task for " + this.schema);
		// A limit of 2 keeps everything after the first slash in the timestamp part and keeps a
		// trailing empty part, which the emptiness check then rejects.
		String args[] = this.args.split("/", 2);
		if (args.length != 2) {
			Log.e(logTag, "Incorrect parameters for dropbox capture.");
			return;
		}

		String tag = args[0];
		String timestampStr = args[1];
		if (tag == null || timestampStr == null || tag.isEmpty()
				|| timestampStr.isEmpty()) {
			Log.e(logTag, "Incorrect parameters for dropbox capture.");
			return;
		}
		StringBuilder ss = new StringBuilder();
		ss.append("{").append("dropbox").append("://").append(tag)
				.append("/").append(timestampStr).append("}");
		String result = ss.toString();
		this.setResult(result);

		IDropBoxManagerService dropbox = getDropBoxService();
		if (dropbox == null) {
			Log.e(logTag, "Can't capture dropbox. DropBoxManagerService is NULL.");
			return;
		}

		long currTime = System.currentTimeMillis();
		
		// Default path example: tag "system_app_crash" at millisecond time t gives
		// logsets_dropbox_system_app_crash_t.log under the app's ss folder.
		String filePath = StringUtils2.firstNonNull(userDefinedFileName,
				"/data/data/com.garrobex.ddt/ss/logsets_dropbox_" + tag + "_"
						+ currTime + ".log");
		
		FileOutputStream fos = null;
		try
		{
			fos=new FileOutputStream(filePath);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		if(fos==null)
		{
			Log.e(logTag, "Can not create file for save dropbox logs.");
			return;
		}
		
		Time time = new Time();
		try {
			// A non-numeric timestamp throws NumberFormatException here, which the Throwable
			// handler catches, so the result keeps the placeholder string.
			long lastTimestamp = Long.parseLong(timestampStr);
			// getNextEntry returns entries strictly after the given time, so starting one
			// millisecond earlier includes an entry stamped exactly at the requested time: "1000"
			// starts from 999. Zero or a negative value starts from 0.
			long nextTimestamp = lastTimestamp > 0 ? lastTimestamp - 1: 0;
			while (true) {
				DropBoxManager.Entry entry = dropbox.getNextEntry(tag, nextTimestamp, ActivityThread.currentOpPackageName());
				if (entry == null)
					break;
				StringBuilder string=new StringBuilder();
				string.append("Tag: ").append(tag).append("\n");
				// Each entry's time becomes the new cursor, so the loop walks forward until
				// getNextEntry returns null.
				nextTimestamp = entry.getTimeMillis();
				time.set(nextTimestamp);
				string.append("@").append(time.format2445()).append("\n");						

				
				// Reads at most 262144 characters of text per entry. Entries without text return
				// null, and nothing is written to the file for them.
				String text = entry.getText(1024 * 256);

				if (text == null) {
					string.append("Not text!");
				} else {
					
					string.append("Text: ").append(text).append("\n")
					.append("==============\n")
					;
					// A failed write is logged for that entry and the loop goes on to the next
					// one.
					try
					{
						fos.write(string.toString().getBytes());
						fos.flush();
					}
					catch(Exception e)
					{
						string=new StringBuilder();
						string.append("Can't write dropbox log to file [").append(filePath).append("] ")
						.append(e.getMessage());
						Log.e(logTag, string.toString());
					}
				}
				entry.close();
			}
			// Only a fully read dropbox reports the file as the result
			result = filePath;
		} catch (RemoteException e) {
			Log.e(logTag, "Error in IDropboxManagerService: ", e);
		} catch (Throwable e) {
			Log.e(logTag, "Unexpected exception in \"Dropbox logs\" processing: ", e);
		}
		finally
		{
			try
			{
				fos.close();
				// Reached only if close succeeds.
				this.setResult(result);
			}
			catch(Exception e)
			{
				Log.e(logTag, "Cannot close file for dropbox logs: ", e);
			}
		}
		return;
	}
}

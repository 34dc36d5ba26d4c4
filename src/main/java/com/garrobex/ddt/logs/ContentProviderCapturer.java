/*
 * Copies a file exposed by a content URI into the app's bugreports folder and returns the copy's
 * absolute path. The URI is built from schema and args and opened through the activity manager.
 * The destination name comes from the URI's last one or two path segments, and is refused if its
 * canonical path falls outside the folder. Failures are logged and leave the result unset.
 */
package com.garrobex.ddt.logs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class ContentProviderCapturer	extends Capturer<String>
{
	private static final String	logTag = ContentProviderCapturer.class.getCanonicalName();

	public ContentProviderCapturer(String schema) {
		super(schema);
	}

	@Override
	public void run() {
		Uri uri = Uri.parse(schema + "://" + args);
		Log.d(logTag, "URI: " + uri.toString());
		// try-with-resources closes the descriptor. A null descriptor from a failed open skips the
		// copy.
		try (ParcelFileDescriptor pfd = openFileDescriptor(uri)) {
				if (pfd != null) {
					String bugreportName;

					List<String> segments = uri.getPathSegments();
					// Example: path segments [a, b, c.zip] give "b/c.zip", while [x, y.zip] give
					// "y.zip". A URI with no path segments throws here and is caught by the outer
					// handler.
					String fileName = segments.get(segments.size() - 1);
					if (segments.size() > 2) {
						String subfolderName = segments.get(segments.size() - 2);
						bugreportName = subfolderName + '/' + fileName;
					} else
						bugreportName = fileName;

					File file = new File("/data/data/com.garrobex.ddt/ss/storage/bugreports");

					File bugreportFile = new File(file, bugreportName);
					if (!isInsideFolder(file, bugreportFile)) {
						Log.e(logTag, "Bugreport file name leaves the bugreports folder: " + bugreportName);
						return;
					}
					String filePath = bugreportFile.getAbsolutePath();

					File parentFile = bugreportFile.getParentFile();
					// Creates the subfolder needed by names taken from two segments.
					parentFile.mkdirs();

					Log.d(logTag,
							"Copying bugreport's " + uri.getLastPathSegment() + " file to " + filePath);

					try (FileOutputStream output = new FileOutputStream(bugreportFile);
							FileInputStream input = new FileInputStream(pfd.getFileDescriptor())) {
						FileChannel ouputChannel = output.getChannel();
						FileChannel sourceChannel = input.getChannel();
						// Copies size bytes from offset zero of the source to the destination. The
						// result is set only after the transfer returns without an exception.
						sourceChannel.transferTo(0, sourceChannel.size(), ouputChannel);
						Log.d(logTag, "write completed....");
						setResult(filePath);
					} catch (IOException e) {
						Log.e(logTag, "Cannot copy file.", e);
					}

				}
		} catch (Exception e) {
			Log.e(logTag, "Cannot copy URI.", e);
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links before the comparison. The appended
		// separator stops a sibling such as bugreports2 from matching bugreports, and the folder
		// itself does not count as inside.
		return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
	}

	private static ParcelFileDescriptor openFileDescriptor(Uri uri) {
		ParcelFileDescriptor pfd = null;
		try {
			// Any exception from the activity manager is logged and reported as a null descriptor.
			pfd = getActivityManager().openContentUri(uri.toString());
		} catch (Exception e) {
			Log.e(logTag, "Failed to get a file descriptor.", e);
		}
		return pfd;
	}

	private static IActivityManager getActivityManager() {
		return ActivityManagerNative.asInterface(ServiceManager.getService("activity"));
	}
}

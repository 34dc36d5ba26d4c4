/*
 * Builds a text report for one app package event from arguments of the form "package/action" and
 * returns it as a DdtInputStream fed by a pipe. A separate writer thread writes a two-line header
 * and, for any action except removed, the package's application info dump plus its version name
 * and code. The result is set before that thread finishes, so the consumer reads the report while
 * it is being produced.
 */
package com.garrobex.ddt.logs;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.util.Printer;

import com.garrobex.ddt.DdtInputStream;
import com.garrobex.util.StringUtils2;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class AppInstallUninstallTask extends Capturer<DdtInputStream> {

	private final String logTag = AppInstallUninstallTask.class.getName();

	public AppInstallUninstallTask(String schema) {
		super(schema);
	}

	@Override
	public void run() {
		Log.d(logTag, "run task for " + this.schema);
		// Plain split drops trailing empty strings, so "com.a/" gives one element and is rejected
		// here, while "/added" gives two and is rejected by the emptiness check below.
		String name_action[] = args.split("/");
		if (name_action.length != 2) {
			Log.e(logTag, "Incorrect parameters for capture.");
			return;
		}
		final String packageName = name_action[0];
		final String action = name_action[1];

		if (packageName == null || action == null || packageName.isEmpty()
				|| action.isEmpty()) {
			Log.e(logTag, "Incorrect parameters for capture.");
			return;
		}

		final StringBuilder builder = new StringBuilder()
				.append("PACKAGE NAME:").append(packageName).append("\n")
				.append("ACTION: ").append(action).append("\n");

		// This name is used only when no user-defined file name was given; action "added" at
		// millisecond time t gives package_action_added_t.log.
		StringBuilder fileName = new StringBuilder()
				.append("package_action_").append(action).append("_")
				.append(System.currentTimeMillis()).append(".log");

		PipedInputStream inputStream = new PipedInputStream();
		final PipedOutputStream outputStream;
		try {
			outputStream = new PipedOutputStream(inputStream);
		} catch (IOException e) {
			Log.e(logTag, "Can not create stream for save package actions logging.", e);
			return;
		}

		// Both ends of a pipe must not run on one thread, so the writer runs here while the caller
		// reads. The writer blocks whenever the pipe buffer is full until the reader drains it,
		// and closing the output stream gives the reader end of stream.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					outputStream.write(builder.toString().getBytes());
					outputStream.write(dumpPackageInfo(packageName, action)
							.getBytes());
				} catch (Throwable e) {
					Log.e(logTag,
							"Something wrong in stream writing: " + e.getMessage());
				}
				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					Log.e(logTag,
							"Can not close output stream for package actions logging."
									+ e.getMessage());
				}
			}
		}).start();

		this.setResult(new DdtInputStream(inputStream, StringUtils2
				.firstNonNull(userDefinedFileName, fileName.toString())));
	}

	private String dumpPackageInfo(String packageName, String action) {

		StringBuilder builder = new StringBuilder();

		// For the removed action nothing is queried and an empty string is returned, so the report
		// holds only the header. A failed lookup is logged and returns whatever was appended
		// before the failure.
		if (!action.equals(LogConstants.APP_PACKAGE_ACTION_REMOVED)) {
			try {
				IPackageManager pm = ActivityThread.getPackageManager();

				final ApplicationInfo applicationInfo = pm.getApplicationInfo(
						packageName, 0, 0);
				final PackageInfo packageInfo = pm.getPackageInfo(packageName,
						0, 0);

				// Dumped lines are appended with no newline between them, and each is prefixed
				// with ";".
				applicationInfo.dump(new Printer() {
					@Override
					public void println(String x) {
						builder.append(x);

					}
				}, ";");

				builder.append("\n").append("VersionName=")
						.append(packageInfo.versionName).append("\n")
						.append("VersionCode=").append(packageInfo.versionCode)
						.append("\n");

			} catch (Exception e) {
				Log.e(logTag, "Can't takes package info." + e.getMessage());
			}
		}
		return builder.toString();
	}

}

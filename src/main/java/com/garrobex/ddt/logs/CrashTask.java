/*
 * Checks crash arguments of the form "package/payload" and only logs the event. The result is set
 * to null when the arguments are accepted, and run returns without setting anything when they are
 * rejected.
 */
package com.garrobex.ddt.logs;

import android.util.Log;

public class CrashTask extends Capturer<String>
{
	private static final String	logTag = CrashTask.class.getCanonicalName();

	public CrashTask(String schema)
	{
		super(schema);
	}

	@Override
	public void run()
	{
		// Plain split drops trailing empty strings, so "pkg/" gives one element and is rejected.
		String packageName_payload[] = args.split("/");
		if(packageName_payload.length != 2)
		{
			Log.e(logTag, "Incorrect parameters for crash capture.");
			return;
		}
		String packageName = packageName_payload[0];
		String payloadFile = packageName_payload[1];
		if(packageName == null || packageName.isEmpty() || payloadFile == null || payloadFile.isEmpty())
		{
				Log.e(logTag, "Incorrect parameters for crash capture.");
				return;
		}
		this.setResult(null);
		Log.d(logTag, String.format("App Crash occured in package [%s].\nDetails will be provided later in file [%s]", packageName, payloadFile));
	}
}

/*
 * Wraps android.util.Log so that debug, error, warning, info and verbose messages pass through
 * isLoggable first, while the wtf variants always go straight to Log.wtf. isLoggable lets
 * everything through when DDT.isDebugBuild reports a debug build; otherwise it defers to the
 * platform's per-tag level check.
 */
package com.garrobex.ddt.uapi;

import android.util.Log;

/**
 * Simple logger class used by the API
 */
public class Logger
{
	/**	Constant for use when printing our log entries */
	public static final String LOG_TAG = "apiDDT";

	/**
	 * Send a debug log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 */
	public static void d(final String tag, final String msg)
	{
		// Each level-filtered method passes its own Log priority constant, so the per-tag
		// threshold decides separately for DEBUG, ERROR and the other levels. The tag given is
		// both checked and printed unchanged.
		if (isLoggable(tag, Log.DEBUG)) {
			Log.d(tag,msg);
		}
	}

	/**
	 * Send a debug log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 * @param tr An exception to log
	 */
	public static void d(final String tag, final String msg, final Throwable tr)
	{
		if (isLoggable(tag, Log.DEBUG)) {
			Log.d(tag,msg,tr);
		}
	}

	/**
	 * Send an error log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 */
	public static void e(final String tag, final String msg)
	{
		if (isLoggable(tag, Log.ERROR)) {
			Log.e(tag,msg);
		}
	}

	/**
	 * Send an error log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 * @param tr An exception to log
	 */
	public static void e(final String tag, final String msg, final Throwable tr)
	{
		if (isLoggable(tag, Log.ERROR)) {
			// The Throwable overloads filter exactly like the plain ones; the exception's stack
			// trace is written only when the message passes the check.
			Log.e(tag,msg,tr);
		}
	}

	/**
	 * Send a warning log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 */
	public static void w(final String tag, final String msg)
	{
		if (isLoggable(tag, Log.WARN)) {
			Log.w(tag,msg);
		}
	}

	/**
	 * Send a warning log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 * @param tr An exception to log
	 */
	public static void w(final String tag, final String msg, final Throwable tr)
	{
		if (isLoggable(tag, Log.WARN)) {
			Log.w(tag,msg,tr);
		}
	}

	/**
	 * Send an info log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 */
	public static void i(final String tag, final String msg)
	{
		if (isLoggable(tag, Log.INFO)) {
			Log.i(tag,msg);
		}
	}

	/**
	 * Send an info log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 * @param tr An exception to log
	 */
	public static void i(final String tag, final String msg, final Throwable tr)
	{
		if (isLoggable(tag, Log.INFO)) {
			Log.i(tag,msg,tr);
		}
	}

	/**
	 * Send a verbose log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 */
	public static void v(final String tag, final String msg)
	{
		if (isLoggable(tag, Log.VERBOSE)) {
			// VERBOSE is the lowest priority, so in release builds it is normally suppressed
			// unless the tag's level has been lowered.
			Log.v(tag,msg);
		}
	}

	/**
	 * Send a verbose log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 * @param tr An exception to log
	 */
	public static void v(final String tag, final String msg, final Throwable tr)
	{
		if (isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag,msg,tr);
		}
	}
	
	/**
	 * Send a 'What a Terrible Failure' log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 */
	public static void wtf(final String tag, final String msg)
	{
			// There is no isLoggable check here, so wtf messages are emitted in every build
			// whatever the tag's level.
			Log.wtf(tag,msg);
	}

	/**
	 * Send a 'What a Terrible Failure' log message
	 * @param tag Used to identify the source of a log message
	 * @param msg The message to send
	 * @param tr An exception to log
	 */
	public static void wtf(final String tag, final String msg, final Throwable tr)
	{
			Log.wtf(tag,msg,tr);
	}

	/**
	 * Send a 'What a Terrible Failure' log message
	 * @param tag Used to identify the source of a log message
	 * @param tr An exception to log (will output a stack trace)
	 */
	public static void wtf(final String tag, final Throwable tr)
	{
			Log.wtf(tag,tr);
	}

	/**
	 * Decides whether a message should be logged: always in debug builds,
	 * otherwise as Android's Log.isLoggable decides for the tag cut to 23 characters.
	 *
	 * @param tag Used to identify the source of a log message
	 * @param priority Is it an error or a debug event?
	 * @return Should we print this or not?
	 */
	public static boolean isLoggable(final String tag, final int priority) {

		boolean isLoggable = false;
		// In a debug build the tag is never inspected, so this branch accepts any tag, including a
		// null one.
		if (DDT.isDebugBuild()){
			// Always log for debug builds
			isLoggable = true;
		} else {
			// Android's Log.isLoggable throws IllegalArgumentException for tags longer than 23
			// characters on older releases, so only the first 23 are checked. A 30-character tag
			// is tested by its prefix, while the full tag is still printed. A null tag throws here
			// because its length is read.
			isLoggable = Log.isLoggable(tag.substring(0,Math.min(tag.length(), 23)), priority);
		}
		return isLoggable;
	}
}

/*
 * Closes streams and connections from finally blocks: a null argument is skipped, and any
 * Exception thrown by close() is caught and logged as a warning under TAG, so a failing close does
 * not throw to the caller.
 */
package com.cyvonix.common.utils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Quiet closing for finally blocks: null is ignored and failures are only logged.
 */
public class StreamHelper
{
	private static final String TAG = "StreamHelper";

	public static void closeStream(InputStream stream)
	{
		try
		{
			if (stream != null)
			{
				stream.close();
			}
		}
		catch (Exception e)
		{
			// The exception's text is appended to the message rather than passed as a Throwable,
			// so no stack trace is printed.
			Log.warning(TAG, "Failed to close input stream " + e);
		}
	}

	public static void closeStream(OutputStream stream)
	{
		try
		{
			if (stream != null)
			{
				stream.close();
			}
		}
		catch (Exception e)
		{
			Log.warning(TAG, "Failed to close output stream " + e);
		}
	}

	public static void closeConnection(WrappedConnection connection)
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
			Log.warning(TAG, "Failed to close connection " + e);
		}
	}
}

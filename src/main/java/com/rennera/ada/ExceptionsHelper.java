/*
 * Logs exceptions under the framework's tag instead of rethrowing them.
 */
package com.rennera.ada;

import android.util.Log;

/**
 * Handles the exceptions that the framework does not throw on to the caller.
 */
public class ExceptionsHelper
{
	public static void manageException(Exception e)
	{
		// Passing the exception keeps its stack trace in the log.
		Log.e("com.rennera.ada", e.getMessage(), e);
	}
}

/*
 * Turns an HTTP date string into a long through the subclass set in instance.
 */
package com.cyvonix.common.utils;

public abstract class DateParser
{
	protected static DateParser instance;

	public static long parseHttpDate(String date)
	{
		return instance._parseHttpDate(date);
	}

	protected abstract long _parseHttpDate(String date);
}

/*
 * Day checks on a timestamp. Both calls delegate to the subclass stored in instance, which must be
 * assigned first.
 */
package com.cyvonix.common.utils;

public abstract class DateHelper
{
	protected static DateHelper instance;

	public static boolean isToday(long timestamp)
	{
	    return instance._isToday(timestamp);
	}

	public static boolean isTomorrow(long timestamp)
	{
	    return instance._isTomorrow(timestamp);
	}

	protected abstract boolean _isToday(long timestamp);
	protected abstract boolean _isTomorrow(long timestamp);
}

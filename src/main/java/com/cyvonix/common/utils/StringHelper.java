package com.cyvonix.common.utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StringHelper
{
	/**
	 * Returns a string representing the time in minutes and seconds
	 */
	public static String getTimeAsString(int positionInSeconds)
	{
		// For example, 3725 gives "1:02:05" and 65 gives "1:05". Minutes are padded only when
		// hours are shown.
		int seconds = positionInSeconds % 60;
		int minutes = positionInSeconds / 60;
		int hours = (minutes / 60);
		minutes = minutes % 60;

		StringBuffer builder = new StringBuffer();

		if (hours > 0)
		{
			// Only display hours when we need to
			builder.append(hours);
			builder.append(":");

			if (minutes < 10)
			{
				// Need to pad with a zero
				builder.append("0");
			}
		}

		// minutes
		builder.append(minutes);
		builder.append(":");

		if (seconds < 10)
		{
			// Pad with zero
			builder.append("0");
		}

		// and finally, seconds

		builder.append(seconds);

		return builder.toString();
	}

	/**
	 * Splits a string into a collection of strings by delimiter
	 * 
	 * @param separator
	 */
	public static Vector splitString(String string, int separator)
	{
		Vector ret = new Vector();

		// An empty input gives an empty Vector. "a..b" gives "a", "", "b". A trailing separator
		// stays in the last token: "1.2." gives "1", "2.".
		while (string.length() > 0)
		{
			int index = string.indexOf(separator);

			String token = string;

			if (index >= 0 && index < string.length() - 1)
			{
				token = string.substring(0, index);
				string = string.substring(index + 1); // ignore delimiter
			} else
			{
				string = "";
			}

			ret.addElement(token);
		}

		return ret;
	}

	public static String pluralize(int count, String name)
	{
		String str = count + " " + name;

		if (count == 1)
			return str;

		return str + "s";
	}

	public static String toHex(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < bytes.length; i++)
		{
			// The mask maps negative bytes to 0..255, so -1 becomes "ff".
			String hex = Integer.toHexString(0xFF & bytes[i]);

			if (hex.length() == 1)
			{
				// always make each byte two chars long
				sb.append("0");
			}

			sb.append(hex);
		}

		return sb.toString();
	}

	/**
	 * Pulls out the parts of a URL and returns those pieces.
	 */
	public static Hashtable getUrlParts(String url)
	{
		Hashtable retVal = new Hashtable();
		final String protocolSeperator = "://";

		// protocol
		int start = url.indexOf(protocolSeperator)
				+ protocolSeperator.length();
		String protocol = url.substring(0, start);
		retVal.put("protocol", protocol);

		// domain
		int end = url.indexOf("/", start + 1);
		String domain = url.substring(start, end == -1 ? url.length() : end);
		retVal.put("domain", domain);

		// path
		String path;
		if (end == -1)
			path = "";
		else
		{
			start = end;
			// The path ends at the first ':' after the domain.
			end = url.indexOf(":", start);
			if (end == -1)
				end = url.length();

			path = url.substring(start, end);
		}
		retVal.put("path", path);

		return retVal;
	}

	/**
	 * Compare two typical A.B.C-type version strings. Returns negative number
	 * if versionA < versionB, a positive number if versionA > versionB, and
	 * zero if versionA == versionB.
	 */
	public static int versionComparator(String versionA, String versionB)
	{
		Enumeration a = tokenizeVersionString(versionA).elements();
		Enumeration b = tokenizeVersionString(versionB).elements();
		// Fields compare numerically, so "1.10" > "1.9". With an equal prefix, the longer version
		// wins: "1.2.0" > "1.2".
		while (a.hasMoreElements() && b.hasMoreElements())
		{
			int x = ((Integer) a.nextElement()).intValue();
			int y = ((Integer) b.nextElement()).intValue();
			if (x > y)
			{
				return 1;
			} else if (x < y)
			{
				return -1;
			}
		}
		if (a.hasMoreElements())
		{
			return 1;
		} else if (b.hasMoreElements())
		{
			return -1;
		}
		return 0;
	}

	/**
	 * Takes a version string such as "1.21.32" and "breaks it up" into a
	 * collection of Integers of the form 1,21,32...
	 */
	public static Vector tokenizeVersionString(final String VERSION_STRING)
	{
		final char DELIMITER = '.';
		final Vector VERSION_VECTOR = new Vector();
		String originalVersionString = new String(VERSION_STRING);

		try
		{
			Enumeration parts = splitString(VERSION_STRING, DELIMITER)
					.elements();

			while (parts.hasMoreElements())
			{
				// A non-numeric part throws. The catch keeps the fields parsed so far, so "1.2b.3"
				// yields just 1.
				VERSION_VECTOR.addElement(Integer.valueOf((String) parts
						.nextElement()));
			}
		} catch (Exception e)
		{
			Log.error("Updater", "ERROR, malformed version string '"
					+ originalVersionString + "'");
		}

		return VERSION_VECTOR;
	}

	/**
	 * Simple search and replace. Replaces the first occurance of target within
	 * source with replacement and returns the resulting string
	 */
	public static String replace(String source, String target, String replacement)
	{
		String retVal = source;

		// An empty target matches at 0, so replacement is prepended.
		int start = source.indexOf(target);
		if (start >= 0)
		{
			int stop = start + target.length();
			String start_str = source.substring(0, start);
			String end_str = source.substring(stop);
			retVal = start_str + replacement + end_str;
		}

		return retVal;
	}

}

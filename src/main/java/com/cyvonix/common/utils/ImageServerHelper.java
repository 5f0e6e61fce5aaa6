/*
 * Rewrites an image URL so it goes through the image server at SERVER_BASE, using query parameters
 * from params. A URL already on that server gets each parameter replaced or appended in place. For
 * other http URLs only the path is relayed, while non-http strings are used as they are; in both
 * cases the params are appended after ?m=.
 */
package com.cyvonix.common.utils;

import java.util.Enumeration;
import java.util.Hashtable;

public class ImageServerHelper
{
	public static final String SERVER_BASE = "http://m.imageserver.example/_is/";
	private static final String FILENAME_LARGE = "square-600";
	private static final String FILENAME_SMALL = "square-200";

	/**
	 * Replaces the value after &param= up to the next &, or appends &param=value if the marker is
	 * absent. For example, ...&w=200&h=5 with w set to 600 gives ...&w=600&h=5.
	 */
	private static String replaceParam(String url, String param, String newValue)
	{
		String marker = "&" + param + "=";
		String rest = "";
		int offset = url.indexOf(marker);
		if (offset >= 0)
		{
			rest = url.substring(offset + marker.length());
			url = url.substring(0, offset);
			offset = rest.indexOf("&");
			if (offset >= 0)
				rest = rest.substring(offset);
			else
				rest = "";
		}
	
		return url + marker + newValue + rest;
	}

	public static String toImageServerUrl(String url, Hashtable params)
	{
		String relayUrl;
		if (url.startsWith("http://"))
		{
			if (url.indexOf(SERVER_BASE) == 0)
			{
				for (Enumeration e = params.keys(); e.hasMoreElements();)
				{
					String key = (String)e.nextElement();
					url = replaceParam(url, key, params.get(key).toString());
				}
	
				return url;
			}
	
			relayUrl = (String)StringHelper.getUrlParts(url).get("path");
		}
		else
		{
			relayUrl = url;
		}
	
		Enumeration p = params.keys();
		String extraParams = "";
		while (p.hasMoreElements())
		{
			Object key = p.nextElement();
			extraParams += "&" + (String)key + "=" + params.get(key);
		}
		url = SERVER_BASE + "?m=" + relayUrl + extraParams;
	
		// A width above 200 swaps the small square filename for the large one: w "300" turns
		// square-200 into square-600. The value must be a numeric String, or the cast or parseInt
		// throws.
		String width = (String)params.get("w");
		if ((width != null) && (Integer.parseInt(width) > 200))
		{
			int index = url.indexOf(FILENAME_SMALL);
			if (index > 0)
				url = StringHelper.replace(url, FILENAME_SMALL, FILENAME_LARGE);
		}
	
		return url;
	}

}

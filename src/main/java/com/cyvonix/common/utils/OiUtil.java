/*
 * isOi always returns false. USER_AGENT_OI is a public static field that is not final.
 */
package com.cyvonix.common.utils;

public class OiUtil
{
	public static String USER_AGENT_OI = "brand:" + "oi";

	public static boolean isOi()
	{
		return false;
	}
}

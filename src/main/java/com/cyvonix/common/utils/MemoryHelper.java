/*
 * Returns free RAM by delegating to the platform subclass held in instance.
 */
package com.cyvonix.common.utils;

public abstract class MemoryHelper
{
	protected static MemoryHelper instance;

	public static long getFreeRAM()
	{
		return instance._getFreeRAM();
	}

	protected abstract long _getFreeRAM();
}

/*
 * Wraps a Hashtable so callers can use int keys, boxing each key as an Integer for get and put.
 */
package com.cyvonix.common.utils;

import java.util.Hashtable;

public class IntHashtable
{
	private static final long serialVersionUID = 4498943727498100721L;
	private Hashtable hashtable;

	public IntHashtable()
	{
		hashtable = new Hashtable();
	}

	public IntHashtable(int size)
	{
		hashtable = new Hashtable(size);
	}

	public Object get(int key)
	{
		// Returns null for an absent key, as Hashtable.get does.
		return hashtable.get(new Integer(key));
	}

	public void put(int key, Object value)
	{
		hashtable.put(new Integer(key), value);
	}

	public int size()
	{
		return hashtable.size();
	}

	public void clear()
	{
		hashtable.clear();
	}
}

/*
 * Static facade over a platform subclass kept in instance, which must be set before any call:
 * binarySearch and the three sort overloads forward to its protected abstract methods. shuffle
 * works on the array directly, in place.
 */
package com.cyvonix.common.utils;

import java.util.Date;
import java.util.Random;

public abstract class ArrayHelper
{
	protected static ArrayHelper instance;

	public static int binarySearch(long[] array, long entry)
	{
		return instance._binarySearch(array, entry);
	}

	public static void sort(long[] array)
	{
		instance._sort(array);
	}

	public static void sort(int[] array)
	{
		instance._sort(array);
	}

	public static void sort(Object[] array, Comparator comp)
	{
		instance._sort(array, comp);
	}

	public static void shuffle(long[] array)
	{
		// Seeded from the current time in milliseconds, so two shuffles started in the same
		// millisecond give the same order.
		Random random = new Random(new Date().getTime());
		// Fisher-Yates pass from the end: slot a swaps with a random index in 0..a. For length 3,
		// slot 2 picks from 0-2, then slot 1 from 0-1.
		for (int a = array.length - 1; a >= 0; a--)
		{
			int b = random.nextInt(a + 1);
			long t_a = array[a];
			long t_b = array[b];
			array[a] = t_b;
			array[b] = t_a;
		}
	}

	protected abstract int _binarySearch(long[] array, long entry);
	protected abstract void _sort(long[] array);
	protected abstract void _sort(int[] array);
	protected abstract void _sort(Object[] array, Comparator comp);
}

/*
 * Finds which values were added and removed between two ascending long arrays in one merge pass.
 */
package com.cyvonix.common.utils;

public class DiffHelper
{
	public static final class DiffResult
	{
		public long[] added;
		public long[] removed;
	}

	// Both arrays are expected to be sorted in ascending order.
	public static DiffResult diffArrays(long[] oldArray, long[] newArray)
	{
		// Scratch buffers sized for the worst case, where every element is added or removed. They
		// are trimmed into the result at the end.
		long[] addedArray = new long[newArray.length];
		long[] removedArray = new long[oldArray.length];
		int addedCount = 0;
		int removedCount = 0;

		int oldIndex = 0;
		int newIndex = 0;
		while ((oldIndex < oldArray.length) && (newIndex < newArray.length))
		{
			if (oldArray[oldIndex] == newArray[newIndex])
			{
				oldIndex++;
				newIndex++;
				continue;
			}
	
			// The smaller value cannot appear later in the other sorted array, so it is unmatched.
			// For old {1,3,5} and new {3,4}: 1 is removed, 3 matches, 4 is added, and 5 is removed
			// by the tail loop.
			if (oldArray[oldIndex] < newArray[newIndex])
			{
				removedArray[removedCount++] = oldArray[oldIndex++];
			}
			else
			{
				addedArray[addedCount++] = newArray[newIndex++];
			}
		}

		while (oldIndex < oldArray.length)
		{
			removedArray[removedCount++] = oldArray[oldIndex++];
		}

		while (newIndex < newArray.length)
		{
			addedArray[addedCount++] = newArray[newIndex++];
		}

		DiffResult result = new DiffResult();
		result.added = new long[addedCount];
		result.removed = new long[removedCount];
		for (int a = 0; a < result.added.length; a++)
			result.added[a] = addedArray[a];
		for (int a = 0; a < result.removed.length; a++)
			result.removed[a] = removedArray[a];

		return result;
	}
}

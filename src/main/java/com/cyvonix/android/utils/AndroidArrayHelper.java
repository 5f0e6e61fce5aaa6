/*
 * Android implementation of the shared array helper: init installs it as the shared instance, and
 * each method delegates to java.util.Arrays.
 */
package com.cyvonix.android.utils;

import com.cyvonix.common.utils.ArrayHelper;
import com.cyvonix.common.utils.Comparator;

import java.util.Arrays;

public class AndroidArrayHelper extends ArrayHelper {
    public static synchronized void init() {
	instance = new AndroidArrayHelper();
    }

    /**
     * The array must already be sorted ascending; a missing needle gives a negative result equal
     * to minus the insertion point, minus one.
     */
    protected int _binarySearch(long[] haystack, long needle) {
	return Arrays.binarySearch(haystack, needle);
    }

    protected void _sort(long[] array) {
	Arrays.sort(array);
    }
    
    protected void _sort(int[] array) {
	Arrays.sort(array);
    }
    
    protected void _sort(Object[] array, final Comparator comp) {
	Arrays.sort(array, new java.util.Comparator() {
		public int compare(Object o1, Object o2) {
		    return comp.compare(o1, o2);
		}
	    });
    }
}

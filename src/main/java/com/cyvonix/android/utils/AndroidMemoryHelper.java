/*
 * Reports free memory for the shared helper as the heap the runtime may still reserve: the maximum
 * heap minus the heap already reserved, not counting unused space inside it.
 */
package com.cyvonix.android.utils;

import com.cyvonix.common.utils.MemoryHelper;

public class AndroidMemoryHelper extends MemoryHelper {
    public static void init() {
	instance = new AndroidMemoryHelper();
    }

    protected long _getFreeRAM() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long alloc = rt.totalMemory();
        long realFree = max - alloc;
        return realFree;
    }
}

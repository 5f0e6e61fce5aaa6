package com.cyvonix.common.utils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Values are stored wrapped in WeakReference, and get unwraps them.
 */
public class WeakHashtable extends Hashtable {
    /**
     * Create a new Hashtable
     * @param size
     */
    public WeakHashtable(int size) {
        super(size);
    }

    /**
     * Get the object for the key
     * @param key
     * @return the object for the key
     */
    @Override
    public synchronized Object get(Object key) {
        Object obj = super.get(key);

        if (obj != null) {
            WeakReference ref = (WeakReference)obj;
            obj = ref.get();

            if (obj == null) {
                // Cleared entries are only dropped when looked up, so size() can still count them.
                remove(key);
            }
        }

        return obj;
    }

    /**
     * Put a new object at a key
     * @param key
     * @param val
     * @return the weak reference previously stored at this key, or null
     */
    @Override
    public synchronized Object put(Object key, Object val) {
        WeakReference ref = new WeakReference(val);
        // Returns the previous WeakReference, not the previous value.
        return super.put(key, ref);
    }

    /**
     * Check whether we contain the key
     * @param key
     * @return true if this hashtable contains the key
     */
    @Override
    public synchronized boolean containsKey(Object key) {
        // A key whose value was collected counts as absent and is removed by get.
        return get(key) != null;
    }
}

package com.cyvonix.common.utils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class VectorHelper {
    /**
     * Clone a vector
     * 
     * @param original
     * @return the cloned vector
     */
    public static Vector clone(Vector original) {
        if (original == null) {
            return null;
        }

        int size = original.size();
        Vector temp = new Vector(size);

        for (int i = 0; i < size; i++) {
            temp.addElement(original.elementAt(i));
        }

        return temp;
    }

    /**
     * Append the elements of source into intoB
     * 
     * @param source
     * @param intoB
     */
    public static void append(Vector source, Vector intoB) {
        // Appends in source order after whatever intoB already holds.
        for (int i = 0; i < source.size(); i++) {
            intoB.addElement(source.elementAt(i));
        }
    }

    /**
     * Sort a vector using a comparator
     * 
     * @param original
     * @param comp
     * @return sorted vector
     */
    public static Vector sort(Vector original, Comparator comp) {
        // Sorting works on an array copy, so the original vector keeps its order.
        Object[] array = new Object[original.size()];
        original.copyInto(array);
        ArrayHelper.sort(array, comp);

        return createFromArray(array);
    }

    /**
     * Create a Vector from an array
     * 
     * @param array
     * @return the vector
     */
    public static Vector createFromArray(Object[] array) {
        Vector vector = new Vector(array.length);

        for (int i = 0; i < array.length; i++) {
            vector.addElement(array[i]);
        }

        return vector;
    }

    /**
     * Shuffle the vector
     * 
     * @param original
     * @return the shuffled vector
     */
    public static Vector shuffle(Vector original) {
        if (original == null) {
            return null;
        }

        int size = original.size();

        Vector temp = clone(original);
        // Seeded from the clock, so two calls in the same millisecond give the same order.
        Random random = new Random(new Date().getTime());
        Vector shuffled = new Vector(size);

        for (int i = 0; i < size; i++) {
            // nextFloat is in [0, 1), so the index stays below the remaining size; e.g. 0.99 * 3
            // gives 2. Removing each pick keeps it from being chosen twice.
            int randomIndex = (int)(random.nextFloat() * temp.size());

            shuffled.addElement(temp.elementAt(randomIndex));
            temp.removeElementAt(randomIndex);
        }

        return shuffled;
    }

    /**
     * Remove any weak references that have been garbage collected. DANGER: this will wipe out all
     * nulls in the vector!
     * 
     * @param vector
     */
    public static void purgeDead(Vector vector) {
        // Walk backwards so removing index i never shifts an element not yet visited.
        for (int i = vector.size() - 1; i >= 0; i--) {
            Object obj = vector.elementAt(i);
            if (obj instanceof WeakReference) {
                WeakReference ref = (WeakReference)vector.elementAt(i);
                obj = ref.get();
            }

            // Both cleared references and plain null entries end up here and are removed.
            if (obj == null) {
                vector.removeElementAt(i);
            }
        }
    }

    /**
     * Emulate C# string.join
     * 
     * @param v
     * @param joiner
     * @return the joined string
     */
    public static String join(Vector v, String joiner) {
        StringBuffer result = new StringBuffer();

        Enumeration elements = v.elements();

        // The first element goes in without a joiner, so ["a","b"] with "," gives "a,b". A null
        // element throws NullPointerException on toString.
        if (elements.hasMoreElements()) {
            result.append(elements.nextElement().toString());
        }

        while (elements.hasMoreElements()) {
            result.append(joiner);
            result.append(elements.nextElement().toString());
        }

        return result.toString();
    }
}

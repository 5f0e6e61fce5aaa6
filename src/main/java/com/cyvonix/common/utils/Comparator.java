/*
 * Ordering callback that ArrayHelper.sort uses for object arrays.
 */
package com.cyvonix.common.utils;

public interface Comparator
{
	public int compare(Object o1, Object o2);
}

/*
 * Holds distinct listeners and applies an Action to each one, passing the listener and a data
 * object. Each add or remove builds a new clonedListeners array. A notification already in
 * progress keeps the array it started with, even if listeners change. An exception from an Action
 * is logged for that listener and does not stop the rest.
 */
package com.cyvonix.common.utils;

import java.util.Vector;

public class ListenerSet
{
	private Vector listeners;
	private Object[] clonedListeners;

	public static interface Action
	{
		abstract public void apply(Object o, Object u) throws Exception;
	}

	public ListenerSet()
	{
		listeners = new Vector(3);
	}

	public synchronized void addListener(Object listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.addElement(listener);
			clonedListeners = new Object[listeners.size()];
			listeners.copyInto(clonedListeners);
		}
	}

	public synchronized void removeListener(Object listener)
	{
		listeners.removeElement(listener);

		if (listeners.size() > 0)
		{
			clonedListeners = new Object[listeners.size()];
			listeners.copyInto(clonedListeners);
		}
		else
		{
			// null when no listeners remain, so apply does nothing.
			clonedListeners = null;
		}
	}

	public synchronized void apply(final Action a, final Object d)
	{
		// Off the event thread, notification is posted to EventQueue; on the event thread it runs
		// directly.
		apply(a, d, !EventQueue.isEventThread());
	}

	public synchronized void apply(final Action a, final Object d, boolean inBackground)
	{
		if (clonedListeners != null)
		{
			// The snapshot is captured now, so a posted runnable notifies the listeners as they
			// were at this call.
			final Object[] listeners = clonedListeners;
			if (inBackground)
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						for (int i = 0; i < listeners.length; i++)
						{
							Object l = listeners[i];
							apply(a, l, d);
						}
					}
				};
				EventQueue.invokeLater(r);
			}
			else
			{
				for (int loop = 0; loop < listeners.length; loop++)
				{
					Object l = listeners[loop];
					apply(a, l, d);
				}
			}
		}
	}

	private void apply(Action a, Object l, Object d)
	{
		try
		{
			a.apply(l, d);
		}
		catch (Exception e)
		{
			Log.error("ListenerSet", "exception in notifying listeners. action is " + a.getClass().getName(), e);
		}
	}
}

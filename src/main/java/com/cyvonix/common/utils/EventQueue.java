/*
 * Feeds Runnables to a platform event loop one at a time. The static calls forward to the subclass
 * in instance; when none is set they log and return -1, 0 or false. append adds to the shared
 * queue and asks the subclass, through addToRealEventQueue, to schedule this object. Each run call
 * takes one job, reschedules itself if more remain, and runs the job outside the lock.
 */
package com.cyvonix.common.utils;

import java.util.Vector;

public abstract class EventQueue implements Runnable
{
	private static final String TAG = "EventQueue";
	protected static EventQueue instance;

	protected Vector queue;
	protected volatile boolean isRunning;

	public static void invokeLater(Runnable r)
	{
		if (instance != null)
			instance.append(r);
		else
			Log.error(TAG, "No implementation!");
	}

	/**
	 * Timed variants return an id for cancelInvokeLater, or -1 when no implementation is set.
	 */
	public static int invokeLater(Runnable r, int time)
	{
		if (instance != null)
			return instance.append(r, time);
		else
		{
			Log.error(TAG, "No implementation!");
			return -1;
		}
	}

	public static int invokeLater(Runnable r, int time, boolean repeat)
	{
		if (instance != null)
			return instance.append(r, time, repeat);
		else
		{
			Log.error(TAG, "No implementation!");
			return -1;
		}
	}

	public static void cancelInvokeLater(int id)
	{
		if (instance != null)
			instance.cancel(id);
	}

	public static long getUserIdleTime()
	{
		if (instance != null)
			return instance.userIdleTime();
		else
		{
			Log.error(TAG, "No implementation!");
			return 0;
		}
	}

	public static boolean isEventThread()
	{
		if (instance != null)
			return instance.getIsEventThread();
		else
		{
			Log.error(TAG, "No implementation!");
			return false;
		}
	}

	protected EventQueue()
	{
		queue = new Vector(100);
		isRunning = false;
	}

	protected abstract void addToRealEventQueue();
	protected abstract int append(Runnable r, int time);
	protected abstract int append(Runnable r, int time, boolean repeat);
	protected abstract void cancel(int id);
	protected abstract boolean getIsEventThread();
	protected abstract long userIdleTime();

	public void append(Runnable r)
	{
		synchronized (queue)
		{
			queue.addElement(r);
			// Called under the queue lock on every append, so the subclass gets one scheduling
			// request per added job.
			addToRealEventQueue();
		}
	}

	public void run()
	{
		Runnable nextJob = null;
		synchronized (queue)
		{
			if (!queue.isEmpty())
			{
				nextJob = (Runnable)queue.firstElement();
				queue.removeElementAt(0);
			}

			// Cleared under the lock before rescheduling, so the flag and the queue contents
			// change together.
			isRunning = false;

			if (!queue.isEmpty())
			{
				if (queue.size() > 15)
					Log.info(TAG, "Processing. Currently " + queue.size() + " items pending!");

				addToRealEventQueue();
			}
		}

		if (nextJob != null)
		{
			try
			{
				// The job runs outside the lock, so it can append more work without blocking. Any
				// Throwable is caught, so one failing job does not stop later ones.
				nextJob.run();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				Log.error(TAG, "Exception in runnable" + e.toString());
			}
		}
	}
}

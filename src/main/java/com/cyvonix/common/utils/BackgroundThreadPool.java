/*
 * Runs submitted Runnables on four worker threads, one per priority queue, plus a watchdog that
 * interrupts tasks that run past their time limit. The static run methods create the single pool
 * on first use and append a Task to the queue for the given priority. All four queues share the
 * taskQueues array as their lock and their wait/notify monitor. Each worker takes from its
 * preferred queue first, then from its own queue, so the UI-extras worker also drains UI tasks.
 * shutdown clears keepRunning, then interrupts every worker and the watchdog.
 */
package com.cyvonix.common.utils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class BackgroundThreadPool
{
	private static final String TAG = "BackgroundThreadPool";
	/**
	 * Pause between stall checks, in milliseconds: 15 seconds.
	 */
	private static final int WATCHDOG_INTERVAL = 15 * 1000;
	private static BackgroundThreadPool instance;

	/**
	 * These values index taskQueues directly, so they must stay contiguous from 0 to 3. append
	 * rejects anything outside PRIORITY_UI..PRIORITY_BG_SLOW.
	 */
	public final static int PRIORITY_UI = 0;
	public final static int PRIORITY_UI_EXTRAS = 1;
	public final static int PRIORITY_BG_QUICK = 2;
	public final static int PRIORITY_BG_SLOW = 3;

	public static final int ENQUEUE_FRONT = 0;
	public static final int ENQUEUE_BACK = 1;

	/**
	 * One Vector per priority. The array object is the single monitor that guards all four queues,
	 * and workers and the watchdog wait on it.
	 */
	private Vector[] taskQueues;
	private Thread watchdog;
	/**
	 * Volatile so workers and the watchdog see shutdown in their loop tests without holding a
	 * lock.
	 */
	private volatile boolean keepRunning;
	private Vector threads;

	public static synchronized void run(Runnable runnable, int priority)
	{
		run(runnable, priority, ENQUEUE_BACK);
	}

	public static synchronized void run(Runnable runnable, int priority, int enqueueLocation)
	{
		run(runnable, priority, enqueueLocation, 0);
	}

	/**
	 * A maxRunTimeInSeconds of 0 means no time limit. The method synchronizes on the class, so the
	 * lazy creation below builds at most one pool even under concurrent first calls.
	 */
	public static synchronized void run(Runnable runnable, int priority, int enqueueLocation, int maxRunTimeInSeconds)
	{
		if (instance == null)
			instance = new BackgroundThreadPool();

		instance.append(runnable, priority, enqueueLocation, maxRunTimeInSeconds);
	}

	public static synchronized void shutdown()
	{
		Log.info(TAG, "Shutting down threads");
		if (instance != null)
		{
			instance.keepRunning = false;

			for (Enumeration e = instance.threads.elements(); e.hasMoreElements();)
			{
				TaskThread thread = (TaskThread) e.nextElement();
				synchronized (thread)
				{
					try
					{
						thread.interrupt();
					}
					catch (Exception ex)
					{
						Log.warning(TAG, "Could not interrupt bg thread on shutdown: " + ex);
					}
				}
			}

			instance.watchdog.interrupt();
		}
	}

	private BackgroundThreadPool()
	{
		taskQueues = new Vector[] { new Vector(10), new Vector(10),
				new Vector(10), new Vector(10) };
		keepRunning = true;
		threads = new Vector(3);

		// Workers are built in order 1 to 4. The UI-extras worker prefers the UI queue, which
		// gives UI tasks two threads. The two background workers serve only their own queue and
		// run at minimum thread priority.
		TaskThread primaryPriority1 = new TaskThread(taskQueues[PRIORITY_UI], taskQueues[PRIORITY_UI]);
		primaryPriority1.start();		
		threads.addElement(primaryPriority1);

		TaskThread primaryPriority2 = new TaskThread(taskQueues[PRIORITY_UI_EXTRAS], taskQueues[PRIORITY_UI]);
		primaryPriority2.start();		
		threads.addElement(primaryPriority2);

		TaskThread secondaryPriority1 = new TaskThread(taskQueues[PRIORITY_BG_QUICK], taskQueues[PRIORITY_BG_QUICK]);
		secondaryPriority1.setPriority(Thread.MIN_PRIORITY);
		secondaryPriority1.start();		
		threads.addElement(secondaryPriority1);

		TaskThread secondaryPriority2 = new TaskThread(taskQueues[PRIORITY_BG_SLOW], taskQueues[PRIORITY_BG_SLOW]);
		secondaryPriority2.setPriority(Thread.MIN_PRIORITY);
		secondaryPriority2.start();		
		threads.addElement(secondaryPriority2);

		watchdog = new Thread(new Runnable()
		{
			public void run()
			{
				runWatchdogLoop();
			}
		}, "BG Watchdog");
		watchdog.setPriority(Thread.MIN_PRIORITY);
		watchdog.start();
	}

	private void append(Runnable task, int priority, int enqueueLocation, int maxRunTimeInSeconds)
	{
		if ((priority < PRIORITY_UI) || (priority > PRIORITY_BG_SLOW))
		{
			Log.error(TAG, "Invalid priority " + priority);
			return;
		}

		if ((enqueueLocation < ENQUEUE_FRONT) || (enqueueLocation > ENQUEUE_BACK))
		{
			Log.error(TAG, "Invalid enqueueLocation " + enqueueLocation);
			return;
		}

		Log.info(TAG, "Appending task. Priority: " + priority);
		Vector taskQueue = taskQueues[priority];

		// notifyAll is needed because the monitor is shared: a single notify could wake a worker
		// for another queue, or the watchdog, and leave the right worker asleep.
		synchronized (taskQueues)
		{
			Task entry = new Task();
			entry.runnable = task;
			entry.maxRunTimeInSeconds = maxRunTimeInSeconds;
			// ENQUEUE_FRONT makes this task the next one taken from its queue; ENQUEUE_BACK keeps
			// FIFO order.
			if (enqueueLocation == ENQUEUE_FRONT)
				taskQueue.insertElementAt(entry, 0);
			else
				taskQueue.addElement(entry);

			taskQueues.notifyAll();
		}
	}

	private void runWatchdogLoop()
	{
		while (keepRunning)
		{
			boolean allEmpty = true;
			try
			{
				synchronized (taskQueues)
				{
					for (int a = 0; a < taskQueues.length; a++)
					{
						if (taskQueues[a].size() > 0)
						{
							allEmpty = false;
							break;
						}
					}

					// The loop condition stops scanning as soon as allEmpty turns false.
					for (Enumeration e = threads.elements(); allEmpty && e.hasMoreElements();)
					{
						TaskThread thread = (TaskThread) e.nextElement();
						synchronized (thread)
						{
							if (thread.interruptAfterTimestamp > 0)
								allEmpty = false;
						}
					}

					// With all queues empty and no timed task running, the watchdog blocks until
					// it is notified, so an idle pool does no polling.
					if (allEmpty)
					{
						Log.info(TAG, "Watchdog going to sleep");
						taskQueues.wait();
						Log.info(TAG, "Watchdog woke up");
					}
				}

				// After waking, the watchdog sleeps one interval before checking, so a fresh
				// deadline has time to pass. An interrupt from shutdown lands in the
				// InterruptedException catch, and the while test then ends the loop.
				if (keepRunning)
				{
					Thread.sleep(WATCHDOG_INTERVAL);

					interruptStalledThreads();
				}
			}
			catch (InterruptedException e)
			{
				Log.info(TAG, "Watchdog was interrupted");
			}
			catch (Exception e)
			{
				Log.warning(TAG, "Watchdog hit an exception " + e.toString());
			}
		}
    }

	private void interruptStalledThreads()
	{
		Log.info(TAG, "Checking dead tasks");
		long now = new Date().getTime();
		for (Enumeration e = threads.elements(); e.hasMoreElements();)
		{
			TaskThread thread = (TaskThread) e.nextElement();
			synchronized (thread)
			{
				// A stamp of 0 means no time-limited task is running. For example, a 30-second
				// task started at T is interrupted on the first check after T+30000 ms, which can
				// be up to one interval late.
				if ((thread.interruptAfterTimestamp > 0) && (thread.interruptAfterTimestamp < now))
				{
					try
					{
						Log.info(TAG, "Watchdog interrupting a thread");
						thread.interrupt();
					}
					catch (Exception ex)
					{
						Log.warning(TAG, "Unable to interrupt a thread!");
					}
				}
			}
		}
	}

	private final class TaskThread extends Thread
	{
		private Vector mainQueue;
		private Vector preferredQueue;
		public long interruptAfterTimestamp;

		public TaskThread(Vector mainQueue, Vector preferredQueue)
		{
			// The name comes from the thread count before this worker is added, so the workers are
			// named #1 to #4 in construction order.
			super("BG Task #" + (threads.size() + 1));
			this.mainQueue = mainQueue;
			this.preferredQueue = preferredQueue;
		}
	
		private Task getTask(Vector mainQueue, Vector preferredQueue)
		{
			Task runnable = null;
			synchronized (taskQueues)
			{
				// Waits while both queues are empty. An interrupt here is only logged and the wait
				// resumes. Once keepRunning is false the loop ends, the null branch below is
				// taken, and run's loop then exits.
				while (mainQueue.isEmpty() && preferredQueue.isEmpty() && keepRunning)
				{
					try
					{
						taskQueues.wait();
					}
					catch (InterruptedException e)
					{
						Log.info(TAG, "getRunnable interrupted?");
					}
				}

				// The preferred queue is always drained before the thread's own queue.
				if (!preferredQueue.isEmpty() && keepRunning)
				{
					runnable = (Task)preferredQueue.elementAt(0);
					preferredQueue.removeElementAt(0);
				}
				else if (!mainQueue.isEmpty() && keepRunning)
				{
					runnable = (Task)mainQueue.elementAt(0);
					mainQueue.removeElementAt(0);
				}
				else
				{
					runnable = null;
				}
			}

			return runnable;
		}
	
		public void run()
		{
	        Log.info(TAG, "Task thread started");
			while (keepRunning)
			{
				try
				{
					Task task = getTask(mainQueue, preferredQueue);
					if ((task != null) && (task.runnable != null))
					{
						if (task.maxRunTimeInSeconds > 0)
						{
							synchronized (this)
							{
								// Deadline in epoch milliseconds; 10 seconds gives now + 10000.
								// Notifying taskQueues wakes a sleeping watchdog so it starts
								// checking this deadline.
								interruptAfterTimestamp = new Date().getTime() + (task.maxRunTimeInSeconds * 1000);
							}
							synchronized (taskQueues)
							{
								taskQueues.notifyAll();
							}
						}

						Log.info(TAG, "Running task");
						// Thread.interrupt only takes effect if the task blocks in an
						// interruptible call or checks its interrupted status. The task is not
						// stopped by force.
						task.runnable.run();
					}
					Thread.yield();
				}
				catch (Exception e)
				{
					if (e instanceof InterruptedException)
						Log.info(TAG, "Task interrupted");
					else
					{
						Log.warning(TAG, "hit an exception in run loop." + e.toString());
						e.printStackTrace();
					}
				}
				finally
				{
					// Clearing the deadline in finally keeps the watchdog from interrupting this
					// thread once it is idle or running a task with no limit.
					synchronized (this)
					{
						interruptAfterTimestamp = 0;
					}
				}
	        }

			Log.info(TAG, "Thread exited");
		}
	}

	private static final class Task
	{
		public Runnable runnable;
		public int maxRunTimeInSeconds;
	}
}

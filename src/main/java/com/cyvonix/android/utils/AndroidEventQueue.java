/*
 * Runs the shared event queue on a Handler, posting immediate, delayed and repeating runnables and
 * returning integer ids that cancel looks up in eventMap. The constructor binds the Handler and
 * records the current thread, so init must run on the thread meant to execute events;
 * getIsEventThread compares against that thread.
 */
package com.cyvonix.android.utils;

import android.app.Application;
import android.os.Handler;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

import java.util.HashMap;

public class AndroidEventQueue extends EventQueue {
    /**
     * Ids start here and grow by one per delayed or repeating append; 0 is returned for immediate
     * posts, which cancel ignores.
     */
    private int idCounter = 1000000;
    private Handler mainThreadHandler;
    private Thread mainThread;
    private HashMap eventMap;

    private AndroidEventQueue() {
	mainThreadHandler = new Handler();
	mainThread = Thread.currentThread();
	eventMap = new HashMap();
    }
    
    public static void init(Application app) {
	instance = new AndroidEventQueue();
    }

    protected void addToRealEventQueue() {
	isRunning = true;
	mainThreadHandler.post(this);
    }

    protected int append(Runnable runnable, int time) {
	return append(runnable, time, false);
    }

    protected int append(final Runnable runnable, final int time, boolean repeat) {
	int id = idCounter;
	idCounter += 1;

	if (repeat) {
	    Runnable repeatingRunnable = new Runnable() {
		    public void run() {
			// Re-posting before running spaces each run from the previous start, and it posts this
			// same object, so cancel's removeCallbacks on the stored wrapper stops the cycle.
			mainThreadHandler.postDelayed(this, time);
			runnable.run();
		    }
		};
	    eventMap.put(id, repeatingRunnable);
	    mainThreadHandler.postDelayed(repeatingRunnable, time);
	    return id;
	} else if (time == 0) {
	    mainThreadHandler.post(runnable);
	    return 0;
	} else {
	    Runnable wrappedRunnable = new Runnable() {
		    public void run() {
			// One-shot entries drop their id when they fire, so a later cancel of that id logs an
			// error.
			eventMap.remove(id);
			runnable.run();
		    }
		};
	    eventMap.put(id, wrappedRunnable);
	    mainThreadHandler.postDelayed(wrappedRunnable, time);
	    return id;
	}
    }

    protected void cancel(int id) {
	if (id != 0) {
	    if (eventMap.containsKey(id)) {
		Runnable runnable = (Runnable)eventMap.get(id);
		eventMap.remove(id);
		mainThreadHandler.removeCallbacks(runnable);
	    } else {
		Log.error("Tried to cancel a Runnable that we don't have tracked: " + id);
	    }
	}
    }

    /**
     *  Get the idle time of the current user in seconds.
     */
    protected long userIdleTime() {
        // Returns fixed values instead of measuring idle time: low while the screen is on and the
        // app is in the foreground, high otherwise.
        if (RDIOApplication.getInstance().isScreenOn &&
            RDIOApplication.getInstance().isInForeground()) {
	    // return a recently active time
            return 1;
        } else {
	    // return a suspiciously inactive time
            return 601;
        }
    }

    protected boolean getIsEventThread() {
	return mainThread == Thread.currentThread();
    }
}

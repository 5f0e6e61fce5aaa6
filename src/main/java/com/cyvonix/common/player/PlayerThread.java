/*
 * Runs posted PlayerRunnable tasks one at a time, in posting order, on a single background thread
 * that the constructor starts. Posting first drops queued skippable tasks and may interrupt the
 * running one. The queue vector serves as the lock, as the wait/notify monitor and as the guard
 * for currentRunnable. After shutdown, new posts are refused, but tasks already queued still run
 * before the loop exits.
 */
package com.cyvonix.common.player;

import com.cyvonix.common.utils.Log;

import java.util.Vector;

/** Dispatches work to a dedicated player thread.
 */


public class PlayerThread {

    private static final String TAG = "PlayerThread";

    private PlayerRunnable currentRunnable;
    private Vector queue;
    private Thread thread;
    private volatile boolean shutdown;

    
    protected PlayerThread() {
        queue=new Vector(5);
        thread = new Thread(new Runnable() {
            public void run() {
                runLoop();
            }
        }, "Player");
        thread.start();
    }
    public void postRunnable(PlayerRunnable runnable) {
        synchronized (queue) {
            if (shutdown) {
                Log.warning(TAG,"Ignoring runnable. Shutdown");
            } else {
                // Purging before adding means the new task replaces pending skippable ones: a
                // queue of A (skippable), B, C (skippable) becomes B, then the new task.
                purgeQueue();
                queue.addElement(runnable);
                queue.notify();
            }
        }
    }
    public void shutdown() {
        synchronized (queue) {
            shutdown=true;
            queue.notify();
        }
    }
    private void purgeQueue() { 
        synchronized(queue) {
            // An interrupt is sent only while a task is current; because currentRunnable is
            // cleared under this same lock, it cannot reach a later task.
            if (currentRunnable != null && currentRunnable.skippable && currentRunnable.interruptible) {
                Log.info(TAG,"PURGEQUEUE interrupting a runnable");
                thread.interrupt();
            }
            // Walks backwards so that removing an element does not shift the indices still to be
            // visited.
            for (int k=queue.size()-1;k>=0;k--) {
                PlayerRunnable runnable = (PlayerRunnable)queue.elementAt(k);
                if (runnable.skippable) {
                    Log.info(TAG,"PURGEQUEUE skipping a runnable");
                    queue.removeElementAt(k);
                }
            }
        }
    }
    private void runLoop() {
        boolean keepRunning = !shutdown;
        for(;keepRunning;) {
            try {
                synchronized(queue) {
                    if (queue.isEmpty()) {
                        // Shutdown is checked only when the queue is empty, which lets queued work
                        // drain first.
                        keepRunning = shutdown ? false : true;
                        if (!keepRunning) {
                            // Shut down while idle: leave instead of waiting for a notify that never comes
                            continue;
                        }
                        try {
                            queue.wait();
                        } catch (InterruptedException e){
                            Log.info(TAG,"Wait interrupted");
                        } catch (Throwable t) {
                            t.printStackTrace();
                            Log.error(TAG,"Wait exception "+t.toString());
                        }
                        // Goes back to the emptiness check, because a wakeup may come from
                        // shutdown rather than a new task.
                        continue;
                    } else {
                        keepRunning = true;
                    }
                    currentRunnable =(PlayerRunnable)queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                if (currentRunnable != null) {
                    currentRunnable.run();
                    synchronized(queue) {
                        currentRunnable = null;
                        // Drops an interrupt aimed at the task that just finished.
                        Thread.interrupted();
                    }
                }
            } catch (InterruptedException e) {
                Log.info(TAG,"Thread interrupted");
            } catch (Throwable t) {
                t.printStackTrace();
                Log.info(TAG,"Exception in thread runloop "+t.toString());
                try {
                    // Pauses so that a task that keeps failing does not make the loop spin.
                    Thread.sleep(500);
                } catch (InterruptedException e){
                }
            }
        }

        Log.info(TAG,"Thread shutdown");
    }
    public static abstract class PlayerRunnable  {

        //Set when it is ok to drop a runnable when another one is posted after it
        protected volatile boolean skippable;

        //Set when it is ok to interrupt the thread when a skip is available
        protected volatile boolean interruptible;

        public PlayerRunnable(boolean canInterrupt,boolean canSkip) {
            interruptible = canInterrupt;
            skippable = canSkip;
        }


        public abstract void run() throws Exception; 
    }
}

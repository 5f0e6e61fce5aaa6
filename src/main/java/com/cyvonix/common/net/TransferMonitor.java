/*
 * Tracks progress and throughput for transfers that register through startMonitoring. A single
 * shared instance keeps one record per transfer in a Vector, and each record holds only a weak
 * reference to its transfer. While any record exists, a Timer calls update once a second, and
 * update asks each record to recompute its KB/s rate and percent complete. The timer starts when
 * the first record is added and stops when the list becomes empty, whether through stopMonitoring
 * or because a transfer was garbage collected. Every access to the list and the timer happens
 * under the lock on records.
 */
package com.cyvonix.common.net;

import com.cyvonix.common.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Keeps stats on transfers. Implemented as
 * a singleton to start a single timer and aggregate transfer information
 * 
 */
public class TransferMonitor {

    private static final String TAG = "TransferMonitor";

    private static TransferMonitor instance = null;

    /**
     * Lazily creates the instance; the method is synchronized so concurrent first calls cannot
     * create two monitors.
     */
    public static synchronized TransferMonitor getInstance() {
        if (instance == null) {
            instance = new TransferMonitor();
        }
        return instance;
    }

    protected TransferMonitor() {
    }

    /**
     * One TransferRecord per monitored transfer; this object also serves as the lock for the list,
     * the timer and the log counter.
     */
    private Vector records = new Vector(5);

    /**
     * Non-null only while at least one record exists; updateTimer creates and cancels it.
     */
    private Timer timer;
    /**
     * Counts timer ticks between debug log lines written by update.
     */
    private int logStatsCounter;

    /**
     * Byte counts that calculateStats samples on each tick: bytes read so far and the expected
     * total length.
     */
    public interface TransferStatsProvider {
        public int getTotalRead();
        public int getLength();
    }

    private class TransferRecord {

        /**
         * Volatile so that values written on the timer thread are visible to callers reading rate
         * or percent from other threads.
         */
        private volatile long statsBytesAtLastTime = 0;
        private volatile long statsLastReportTime = 0;
        private volatile long statsCurrentBytesRead = 0;
        private volatile long statsCurrentBytesTotal = 0;

        private volatile int rate = 0;
        private volatile int percent = 0;

        /**
         * Weak, so monitoring never keeps a transfer alive; a cleared reference makes
         * calculateStats drop this record.
         */
        WeakReference transferRef = null;

        public TransferRecord(TransferStatsProvider t) {
            transferRef = new WeakReference(t);
        }

        public TransferStatsProvider getTransfer() {
            return (TransferStatsProvider)transferRef.get();
        }

        public int getRate() {
            return rate;
        }

        public int getPercent() {
            return percent;
        }

        /**
         * Samples the provider and derives rate from the bytes read since the previous sample. For
         * example, 2,097,152 new bytes over 2.0 seconds gives 2097152 / 2 / 1024 = 1024 KB/s.
         */
        private void calculateStats() {
            TransferStatsProvider transfer = getTransfer();
            if (transfer != null) {
                statsCurrentBytesRead = transfer.getTotalRead();
                statsCurrentBytesTotal = transfer.getLength();

                // Time since the last report, in seconds.
                long lastInterval = statsLastReportTime;
                statsLastReportTime = new Date().getTime();
                double seconds = (statsLastReportTime - lastInterval) / 1000.0;

                // Determine bytes read since last time.
                long bytesRead = statsCurrentBytesRead - statsBytesAtLastTime;
                statsBytesAtLastTime = statsCurrentBytesRead;

                // Store KB/s and current percentage complete.
                rate = (int) (bytesRead / seconds / 1024.0);
                // Integer percent; 512 of 2048 bytes gives 51200 / 2048 = 25. A total of zero or
                // less yields 0 instead of dividing.
                percent = (statsCurrentBytesTotal > 0) ? (int) (statsCurrentBytesRead * 100 / statsCurrentBytesTotal) : 0;

                // Just in case we get a neg value, for whatever reason.
                if (rate < 0) {
                    rate = 0;
                }
            } else {
                // The transfer was collected, so remove this record and let updateTimer stop the
                // timer if the list is now empty.
                Log.warning(TAG, "Weak ref expired. Removing stats provider from list");
                records.removeElement(this);
                updateTimer();
            }
        }
    }

    /**
     * Will start monitoring a transfer if it is not already monitored
     */
    public boolean startMonitoring(TransferStatsProvider t) {
        // Adds a record only when none already refers to this exact provider, so duplicate calls
        // are ignored. Returns true in every case, including when an exception was logged.
        try {
            synchronized (records) {
                TransferRecord r = findRecord(t);
                if (r == null) {
                    r = new TransferRecord(t);
                    records.addElement(r);
                    //Need to start timer
                    updateTimer();
                }
            }

        }
        catch (Exception ex) {
            Log.error(TAG, "Error starting monitor", ex);
        }
        return true;
    }

    /**
     * Removes the first record whose provider is the same object as t and may stop the timer;
     * returns false when no record matches.
     */
    public boolean stopMonitoring(TransferStatsProvider t) {
        synchronized (records) {
            for (int i = 0; i < records.size(); i++) {
                TransferRecord record = (TransferRecord) records.elementAt(i);
                if (record.getTransfer() == t) {
                    records.removeElementAt(i);
                    updateTimer();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the last computed KB/s, or 0 for a transfer that is not monitored.
     */
    public int getRate(TransferStatsProvider t) {
        synchronized (records) {
            // If this transfer is found, just return its rate.
            TransferRecord r = findRecord(t);
            return (r != null) ? r.getRate() : 0;
        }
    }

    //Starts or stops the tracking timer to update stats depending on whethere there are any records in list
    private void updateTimer() {
        // Called after each add or remove so the timer runs exactly while records are non-empty.
        synchronized (records) {
            if (records.isEmpty()) {
                if (timer != null) {
                    Log.info(TAG, "Shutting down timer");
                    timer.cancel();
                    timer = null;
                }
            }
            else {
                if (timer == null) {
                    Log.info(TAG, "Starting timer");
                    timer = new Timer();
                    // First run happens immediately, then one run every 1000 ms.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            update();
                        }
                    }, 0, 1000);//once every second
                }
            }
        }
    }

    /**
     * Recomputes every record's stats on the timer thread and logs a summary now and then.
     */
    private void update() {
        synchronized (records) {
            // For debugging.
            StringBuffer status = null;

            if (records != null) {
                // Log the stats every 30 or so updates.
                if (logStatsCounter++ > 30) {
                    // The counter is compared before it is incremented, so a summary is built when
                    // it reaches 31, which is every 32nd tick.
                    logStatsCounter = 0;
                    status = new StringBuffer();
                    status.append("Transfers: ");
                }

                // Iterates backwards because calculateStats may remove the current record, and
                // removing it then does not shift the entries still to be visited.
                for (int i = records.size() - 1; i >= 0; --i) {
                    TransferRecord record = (TransferRecord) records.elementAt(i);

                    // Update stats first,
                    record.calculateStats();

                    // this is only for debugging.
                    if (status != null) {
                        status.append("(");
                        status.append(record.getPercent());
                        status.append("%, ");
                        status.append(record.getRate());
                        status.append("KB/s");
                        status.append(") ");
                    }
                }

                if (status != null) {
                    Log.info(TAG, status.toString());
                }
            }
        }
    }

    /**
     * Matches by reference identity, not equals; callers hold the records lock.
     */
    private TransferRecord findRecord(TransferStatsProvider t) {
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                if (((TransferRecord)records.elementAt(i)).getTransfer() == t) {
                    return ((TransferRecord)records.elementAt(i));
                }
            }
            return null;
        }

        return null;
    }
}

/*
 * Keeps one shared, platform-supplied factory that hands out named FileStore instances, tracks
 * out-of-space flags and throttles space checks. Subclasses install themselves through
 * setImplementation and supply the abstract file access and space-check methods, and the static
 * get helper routes through the installed instance. The allFileStores table is the shared registry
 * of stores, and every access to it is synchronized on the table itself.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.utils.Log;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Factory class for all file stores.
 */
public abstract class FileStoreFactory {

    protected static String TAG = "FileStoreFactory";
        
    protected Hashtable allFileStores;
    protected String basePath;

    /**
     * Minimum gap in milliseconds between two space checks run by maybeCheckAvailableSpace.
     */
    protected int msUntilNextSpaceCheck = 30000;
    protected long lastSpaceCheckTime;

    protected boolean hasRunNormalCleanup;
    protected boolean hasRunHardcoreCleanup;

    protected boolean almostOutOfSpace;
    protected boolean outOfSpace;
    
    private static FileStoreFactory instance;

    public static void setImplementation(FileStoreFactory newInstance) {
	instance = newInstance;
    }

    /**
     * Only logs when no implementation is installed and still returns null, so get and other
     * callers depend on setImplementation having run first.
     */
    public static FileStoreFactory getInstance() {
	if (instance == null) {
	    Log.info(TAG, "No implementation set!");
	}
	return instance;
    }
    
    public static FileStore get(String name) {
	return getInstance().getFileStoreNamed(name);
    }

    protected FileStoreFactory() {
	allFileStores = new Hashtable(5);
    }

    public boolean isOutOfSpace() {
	return outOfSpace;
    }

    public boolean isAlmostOutOfSpace() {
	// Also true when fully out of space, so a caller checking this one flag covers both levels.
	return almostOutOfSpace || outOfSpace;
    }
    
    public String getBasePath() {
	return basePath;
    }
    
    /**
     * Creates a store on the first request for a name and returns that same instance afterwards;
     * holding the lock across the check and the insert means two threads asking for one name get
     * one store.
     */
    public FileStore getFileStoreNamed(String name) {
	synchronized (allFileStores) {
            FileStore fs;
            if (allFileStores.containsKey(name)) {
                fs = (FileStore) allFileStores.get(name);
            } else {
                fs = new FileStore(name);
                allFileStores.put(name, fs);
            }
            return fs;
        }
    }

    /**
     * Drops the name from the registry only; the store is not shut down here, and the next
     * getFileStoreNamed call with that name builds a fresh one.
     */
    public void unregisterFileStore(String name) throws Exception {
	synchronized (allFileStores) {
            allFileStores.remove(name);
        }
    }
    
    public void shutdownAll() {
	synchronized (allFileStores) {
            Enumeration stores = allFileStores.elements();
            while (stores.hasMoreElements()) {
                // The try wraps each store separately, so one failing shutdown is logged and the
                // remaining stores are still shut down.
                try {
		    FileStore fs = (FileStore) stores.nextElement();
		    fs.shutdown();
                } catch (Exception e) {
		    Log.error(TAG, "Exception shutting down stores.", e);
                }
            }
        }
    }

    protected void cleanupAll(boolean hardcore) {
        synchronized (allFileStores) {
            Enumeration stores = allFileStores.elements();
            while (stores.hasMoreElements()) {
                try {
		    FileStore fs = (FileStore) stores.nextElement();
		    fs.cleanup(hardcore);
                } catch (Exception e) {
		    Log.error(TAG, "Exception cleaning stores.", e);
                }
            }
        }
    }
    
    public void maybeCheckAvailableSpace() {
        if (basePath != null) {
            long now = (new Date()).getTime();
            // lastSpaceCheckTime starts at zero, so the first call always checks; after a check at
            // time t, a call at t+10000 is skipped and one at t+30000 checks again. A null
            // basePath skips checking entirely.
            if (now - lastSpaceCheckTime >= msUntilNextSpaceCheck) {
                lastSpaceCheckTime = now;
                checkAvailableSpace();
            }
        }
    }

    public abstract void checkAvailableSpace();
    
    protected abstract WrappedFile getFile(String path) throws Exception;

    protected abstract String[] getFileList(String path) throws Exception;
    
} // class FileStoreFactory

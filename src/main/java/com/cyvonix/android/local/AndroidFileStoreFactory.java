/*
 * Resolves where file stores keep their data on external storage, and keeps that location current
 * as media is mounted or ejected. The constructor registers a broadcast receiver and then computes
 * the base path. Each mount or eject broadcast recomputes the path, and when the result differs
 * from the previous one, free space is checked and every registered file store is re-initialised
 * under a lock on the shared store list. checkAvailableSpace sets the inherited outOfSpace and
 * almostOutOfSpace flags and escalates from a gentle cleanup, to a hard cleanup, to an
 * out-of-space warning. Warnings reach the user as long toasts posted through EventQueue.
 */
package com.cyvonix.android.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.android.ui.R;
import com.cyvonix.common.local.FileStore;
import com.cyvonix.common.local.FileStoreFactory;
import com.cyvonix.common.local.WrappedFile;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public class AndroidFileStoreFactory extends FileStoreFactory
{
    private static final String TAG = "AndroidFileStoreFactory";
    private static final String OLD_RDIO_BASE_PATH = "/Android/data/com.cyvonix.android.ui/files/";
    private static final String RDIO_BASE_PATH = "/rdio/";

    /**
     * Receiver for media mount and eject broadcasts; it is null while unregistered, so
     * registration and shutdownAll each act at most once per registration.
     */
    private BroadcastReceiver unmountReceiver = null;
    /**
     * Set after the first no-storage toast so that later path checks stay silent.
     */
    protected boolean hasShownSDCardAlert = false;
    /**
     * Set after the first out-of-space toast so that later space checks do not repeat it.
     */
    protected boolean hasShownOutOfSpaceAlert = false;

    private AndroidFileStoreFactory()
    {
        // Both steps run on construction, so creating the factory through init is enough to start
        // tracking storage and to get an initial base path.
        registerExternalStorageListener();
        findStoragePath();
    }

    public static void init()
    {
       // Installs this Android factory as the FileStoreFactory implementation; constructing it
       // registers the receiver and resolves the storage path.
       setImplementation(new AndroidFileStoreFactory());
    }

    private void registerExternalStorageListener() 
    {
        if (unmountReceiver == null) {
            unmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        Log.info(TAG, "EJECTO!");
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        Log.info(TAG, "MOUNTED!");
                    }

                    // Both actions lead to the same full recomputation, and findStoragePath
                    // re-reads the storage state itself rather than relying on the intent.
                    findStoragePath();
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file: URI as data, and an IntentFilter with no data scheme
            // does not match intents that have data, so without this line the receiver would never
            // fire.
            iFilter.addDataScheme("file");
            RDIOApplication.getInstance().registerReceiver(unmountReceiver, iFilter);
        }
    }

    @Override
    public void shutdownAll()
    {
        // Unregisters only when registered and then clears the field, so a second shutdownAll does
        // not unregister twice.
        if (unmountReceiver != null) {
            RDIOApplication.getInstance().unregisterReceiver(unmountReceiver);
            unmountReceiver = null;
        }
        super.shutdownAll();
    }

    /*
     * Recursively deletes a file or directory, depth first.
     */
    private void delete(File f) throws IOException {
      if (f.isDirectory()) {
        for (File c : f.listFiles())
          delete(c);
      }
      if (!f.delete())
        throw new IOException("Failed to delete file: " + f);
    }

    private void findStoragePath()
    {
        // The previous path is kept so the end of the method can tell whether the location
        // changed; basePath stays null unless the steps below succeed.
        String oldBasePath = basePath;
        basePath = null;
        // state is either not avail, removed, bad removal, shared, mounted, mounted_ro, nofs
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            try {
                String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
                // log availability for posterity
                StatFs stats = new StatFs(externalStoragePath);
                // Widened to long before multiplying: 1,000,000 available blocks of 4096 bytes is
                // 4,096,000,000 bytes, which overflows an int.
                long availableBytes = ((long) stats.getAvailableBlocks()) * stats.getBlockSize();
                Log.info(TAG, "findStoragePath(): external storage is " + externalStoragePath 
                        + " available: " + availableBytes);

                basePath = externalStoragePath + RDIO_BASE_PATH;
                File file = new File(basePath);
                // move files from the old location if they still exist
                String oldExternalStoragePath = externalStoragePath + OLD_RDIO_BASE_PATH;
                try {
                    File oldFile = new File(oldExternalStoragePath);
                    if (oldFile.exists()) {
                        // The old directory is moved before the existence check below, so migrated
                        // data counts as an existing directory there; renameTo reports failure
                        // only through its return value, which is not read.
                        oldFile.renameTo(file);
                    }
                } catch (Exception e) {
                    Log.error(TAG, "failed to cleanup old rdio path: " + e);
                }
                // Read and write access is only tested when the directory had to be created here;
                // an existing directory is accepted as it is.
                if (!file.exists()) {
                    // we don't exist yet--create a directory
                    if (!file.mkdirs()) {
                        Log.warning(TAG, "Unable to create rdio directory!");
                    }
                    boolean readWorks = file.canRead();
                    boolean writeWorks = file.canWrite();
                    String path = file.getAbsolutePath();
                    Log.info(TAG, path + " canread " + readWorks + " canwrite " + writeWorks);
                    if (!readWorks || !writeWorks) {
                        Log.warning(TAG, "Basepath is no good");
                        // A directory that cannot be both read and written is treated the same as
                        // having no storage.
                        basePath = null;
                    }
                }
                Log.info(TAG, "FileStoreFactory is ready to go");
            } catch (Exception e) {
                Log.error(TAG, "Exception setting up filestore path. Filestores will not work.", e);
                basePath = null;
            }
        }

        // Storage in the "shared" state gets the mass-storage toast on every check, while any
        // other failure gets the no-storage toast only once.
        if (basePath == null) {
            Log.warning(TAG, "Storage state is not mounted. Filestores will not work. state=" + storageState);
            if ("shared".equals(storageState)) {
                warnMassStorageMode();
            } else {
                warnNoStorage();
            }
        }

        // Re-initialisation runs when the path is lost (a path to null) or gains a new value (null
        // to a path, or one path to another); null to null and an unchanged path do nothing.
        if (basePath == null && oldBasePath != null 
                || basePath != null && !basePath.equals(oldBasePath)) {
            /* we just switched paths, so check the storage space and re-init all file stores
             */
            checkAvailableSpace();
            // The store list is locked while it is enumerated; an exception from one store's init
            // is logged, and the remaining stores are still re-initialised.
            synchronized (allFileStores) {
                Enumeration stores = allFileStores.elements();
                while (stores.hasMoreElements()) {
                    try {
                        FileStore store = (FileStore) stores.nextElement();
                        store.init();
                    } catch (Exception e) {
                        Log.error(TAG, "Exception notifying stores of base path change.", e);
                    }
                }
            }
        }
    }

    @Override
    public void checkAvailableSpace()
    {
        // Without a base path there is no storage to measure, and both flags keep their previous
        // values.
        if (basePath == null) {
            // no storage, nothing to check
            return;
        }
        long availableSize;
        long totalSize;
        try {
            String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            StatFs stats = new StatFs(externalStoragePath);
            availableSize = ((long) stats.getAvailableBlocks()) * stats.getBlockSize();
            totalSize = ((long) stats.getBlockCount()) * stats.getBlockSize();
        } catch (Exception e) {
            Log.error(TAG, "Unable to check available space", e);
            // A failed StatFs also leaves outOfSpace and almostOutOfSpace untouched.
            return;
        }
        // Both flags are cleared before the thresholds are applied, so they reflect only this
        // check.
        outOfSpace = false;
        almostOutOfSpace = false;
        final long safetyMargin = 30000000;
        final long dangerZone = 7000000;
        // Thresholds are in bytes; a filesystem reporting zero total is never flagged. Example:
        // 20,000,000 free is below 30,000,000 and above 15,000,000, so with no normal cleanup yet
        // it runs cleanupAll(false). A later 10,000,000 is above 7,000,000, so it runs
        // cleanupAll(true) once. At 5,000,000 free, or once both cleanups have run, outOfSpace is
        // set.
        if (totalSize > 0 && availableSize < safetyMargin) {
            almostOutOfSpace = true;
            if (availableSize > safetyMargin / 2 && !hasRunNormalCleanup) {
                Log.info(TAG, "Somewhat low on space: " + availableSize + " of " + totalSize);
                cleanupAll(false);
                hasRunNormalCleanup = true;
            } else if (availableSize > dangerZone && !hasRunHardcoreCleanup) {
                Log.info(TAG, "Low on space: " + availableSize + " of " + totalSize);
                warnAlmostOutOfSpace();
                cleanupAll(true);
                hasRunHardcoreCleanup = true;
            } else {
                Log.info(TAG, "Pretty much out of space: " + availableSize + " of " + totalSize);
                outOfSpace = true;
                warnOutOfSpace();
            }
        }
    }

    protected WrappedFile getFile(String fullPath) throws Exception
    {
        // Each call wraps the path in a new AndroidWrappedFile; nothing is cached.
        return new AndroidWrappedFile(fullPath);
    }

    protected String[] getFileList(String fullPath) throws Exception
    {
        File file = new File(fullPath);
        // File.list returns null, not an empty array, when the path is not a readable directory.
        return file.list();
    }

    private void showToast(final int resid)
    {
        // The toast is built and shown inside a Runnable queued on EventQueue, so callers such as
        // the broadcast receiver or the space check never show it directly.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                Context ctx = RDIOApplication.getInstance().getApplicationContext();
                Toast.makeText(ctx, ctx.getText(resid), Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void warnMassStorageMode()
    {
        // Unlike warnNoStorage, this toast appears on every path check that finds shared storage.
        showToast(R.string.filestore_Unmounted);
    }

    protected void warnNoStorage()
    {
        if (!hasShownSDCardAlert) {
            showToast(R.string.filestore_NoStorage);
            hasShownSDCardAlert = true;
        }
    }

    protected void warnAlmostOutOfSpace()
    {
        // Shown each time the hard-cleanup branch runs, which the inherited hardcore-cleanup flag
        // limits.
        showToast(R.string.filestore_AlmostFull);
    }

    protected void warnOutOfSpace()
    {
        if (!hasShownOutOfSpaceAlert) {

            showToast(R.string.filestore_Full);
            hasShownOutOfSpaceAlert = true;
        }
    }
}

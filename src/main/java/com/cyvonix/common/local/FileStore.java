/*
 * Keeps small keyed payloads as files under one directory per store, with an in-memory Hashtable
 * of FileRecord entries keyed by an int taken from the key's hashCode and saved to an index file
 * in that directory. init makes the directory and reads the index on the background pool;
 * onReadTableCompleted then runs on the event queue, marks the store ready and notifies listeners,
 * and until then most lookups and writes return null or false or do nothing. Payload and index
 * file I/O runs under the static connectionLock, except index writes made on the event thread.
 * Each table change marks the store dirty, and recordUpdated schedules a delayed background
 * rewrite of the index. Reads and writes come in blocking forms and in callback forms that do the
 * work on the background pool and deliver the result on the event queue.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.utils.BackgroundThreadPool;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public class FileStore {

    public static final String TAG = "FileStore";

    /**
     * Static, so one lock is shared by every store instance. File I/O in readTable, getBytes,
     * getStringFromFileRecord, put with a payload, and writeTable off the event thread holds it,
     * so that work never interleaves across stores.
     */
    private static final Object connectionLock = new Object();

    public static Object getConnectionLock() {
        return connectionLock;
    }

    protected static final String INDEX_FILE_NAME   = "index";
    protected static final String UTF_8             = "UTF-8";
    /**
     * Written with writeUTF ahead of each non-byte[] payload; getStringFromFileRecord checks for
     * it to know that a length-prefixed UTF-8 body follows.
     */
    private static final String BYTE_STRING_MARKER  = "STR";
    
    private String        name;
    private ListenerSet   listeners;
    private String        storePath;
        
    /**
     * Maps Integer record ID to FileRecord. It is replaced as a whole by init and by
     * onReadTableCompleted, so holders of an older reference keep the old table.
     */
    protected Hashtable table;
    /**
     * True when the table differs from the saved index. recordUpdated sets it, writeTable clears
     * it when it takes its snapshot, and a failed write sets it again.
     */
    private volatile boolean isDirty = false;
    /**
     * False from init until onReadTableCompleted; has, put, remove, cleanup, clear and filter
     * check it.
     */
    private volatile boolean isReady = false;

    /* -- Implementation -- */

    protected FileStore(String name) {
        // The constructor runs init at once, so the background index read starts before the caller
        // gets the store.
        this.name = name;
        listeners = new ListenerSet();

        init();
    }

    /**
     * Calling init again drops the in-memory table and makes the store not ready until a fresh
     * index read completes.
     */
    public void init() {
        Log.info(TAG, "Initing " + name);

        // used to populate all new/existing (non-secure) stores
        table = new Hashtable();

        // until we successfully read a table from disk or construct
        // a new one, we'll be in a not-ready state
        isReady = false;

        // Without a base path no readTable is scheduled, so isReady stays false and listeners are
        // never told the store is initialized.
        String base = FileStoreFactory.getInstance().getBasePath();
        if(base == null) {
            Log.info(TAG + name, "Init() skipped. No path.");
            return;
        }
        
        // The path is plain concatenation, e.g. base "/data/" and name "images" give
        // "/data/images/", and record file names are appended straight after it.
        storePath = base + name + "/";

        // Check if this folder exists. If not, create it.
        WrappedFile tempFileConn = null;
        try {
        
            tempFileConn = FileStoreFactory.getInstance().getFile(storePath);
            // A path that exists but is not a directory also reaches mkdir.
            if (!tempFileConn.exists() ||
                !tempFileConn.isDirectory()) {
                tempFileConn.mkdir();
            }
            
            Log.info(TAG + " " + name, "Initializing " + storePath);
            // Closed and nulled here so the finally block does not close the same connection
            // again.
            tempFileConn.close(); tempFileConn = null;
            
            // now that we for sure have the directory in place, read the index
            // file from our backing store in a background thread. we'll notify
            // our listeners when we're ready for business
            Runnable r = new Runnable() {
              public void run() {
                synchronized (connectionLock) {
                    readTable();
                }
              }
            };
            
            // The read holds connectionLock, so index loading cannot interleave with other file
            // I/O on the same lock.
            BackgroundThreadPool.run(r, BackgroundThreadPool.PRIORITY_BG_QUICK, BackgroundThreadPool.ENQUEUE_BACK);

        } catch(Exception e) {
            // If this is reached before the background task is queued, the store stays not ready
            // with an empty table.
            Log.error(TAG + " " + name, "Exception initializing file store.", e);
            this.isReady = false;
        } finally {
            if (tempFileConn != null) {
                try { tempFileConn.close(); } catch (IOException ioe) { }
            }
        }
    }

    /**
     * Empty marker type; get with a callback picks what to load by testing it against the four
     * subtypes in a fixed order, so an object that implements more than one is handled as the
     * first match: bytes, then JSON object, JSON array, string.
     */
    public static interface ReadCallback { }
    public static interface WriteCallback {
        public void onWrite(boolean status);
    }
    public static interface ByteReadCallback extends ReadCallback {
        public void loadedFromFileStore(byte[] bytes);
    }
    public static interface StringReadCallback extends ReadCallback {
        public void loadedFromFileStore(String result);
    }
    public static interface JSONObjectReadCallback extends ReadCallback {
        public void loadedFromFileStore(JSONObject result);
    }
    public static interface JSONArrayReadCallback extends ReadCallback {
        public void loadedFromFileStore(JSONArray result);
    }

    /**
     * onFileStoreInitialized is called on the event queue once the index has been read or replaced
     * by an empty table; onFileStoreShutdown is called from shutdown before the final index write.
     */
    public static interface Listener {
        public void onFileStoreInitialized(FileStore store);
        public void onFileStoreShutdown   (FileStore store);
    }

    /**
     * Read the contents of an entire file into memory. Note this is only for reading
     * small files. Returns null if the file is missing, empty or unreadable.
     */
    private DataInputStream bufferFetchFileContents(String path) {
        // The whole file is read into one array and wrapped in an in-memory stream, so the file
        // connection is closed before the caller parses anything. The size is cast to int, and a
        // size of zero yields null just like a missing file.
        WrappedFile tempFileConn = null;
        DataInputStream tempDIS = null;
        DataInputStream byteStream = null;
        try {
            tempFileConn = FileStoreFactory.getInstance().getFile(path);
            if (tempFileConn.exists()) {
                int fileSize = (int) tempFileConn.fileSize();
                if (fileSize > 0) {
                    byte[] contents = new byte[fileSize];

                    tempDIS = tempFileConn.getDataInputStream();
                    tempDIS.readFully(contents);
                    byteStream = new DataInputStream(new ByteArrayInputStream(contents));
                }
            }
        } catch (Exception e) {
            Log.error(TAG + " " + name, "Unable to buffer load file " + path, e);
        } finally {
            StreamHelper.closeStream(tempDIS);
            StreamHelper.closeConnection(tempFileConn);
        }

        return byteStream;
    }
    
    /**
     * Expects an int version, an int record count, then that many FileRecord entries, each parsed
     * by the FileRecord constructor for that version. Any Throwable leaves newTable null, so a
     * damaged index makes the store start empty.
     */
    private void readTable() {
      
        Log.info(TAG + " " + name, "running readTable in background");
        // read the index file from the root
        DataInputStream inputStream = null;
        int version = 0;
        Hashtable newTable = null;
        try {
            inputStream = bufferFetchFileContents(storePath + INDEX_FILE_NAME);
            if(inputStream != null) {
                version = inputStream.readInt();
                int tableSize = inputStream.readInt();
                Log.info(TAG + " " + name, "Reading version:" + version + " length:" + tableSize);
                // Rejects headers that cannot be real, e.g. version 7 with 3 records passes, but a
                // negative count or a count above one million throws and the index is ignored.
                if(version < 0 || version > 100000 ||
                   tableSize < 0 || tableSize > 1000000) {
                    throw new Exception("Unexpected values. version:"+version+" length:"+tableSize);
                }
                // Sized to the record count plus 50 entries of headroom for records added later.
                newTable = new Hashtable(tableSize + 50);
                for(int i = 0; i < tableSize; i++) {
                    FileRecord record = new FileRecord(version, inputStream, this);
                    // Entries are keyed by record ID, so a later entry with the same ID replaces
                    // an earlier one.
                    newTable.put(new Integer(record.getID()), record);
                }
            }
        } catch(Throwable t) {
            Log.error(TAG + " " + name, "readTable ERROR! Failed to read cache index. Abandoning existing files.", t);
        } finally {
            StreamHelper.closeStream(inputStream);

            // Completion is posted from finally, so the store becomes ready whether the read
            // succeeded, failed or found no index.
            final Hashtable finalTable = newTable;
            final int finalVersion = version;
            EventQueue.invokeLater(new Runnable() {
              public void run() {
                onReadTableCompleted(finalTable, finalVersion);
              }
            });
        }
    }
    
    /**
     * Runs on the event queue. isReady is set before the version check because clear does nothing
     * unless the store is ready.
     */
    private synchronized void onReadTableCompleted(Hashtable newTable, int version) {
      
        // we have data from disk or else we are ready to create a new, empty store
        isReady = true;
        isDirty = false; // Table is now in deterministic state, no need to write.
        
        if(newTable != null) {
            table = newTable;
            Log.info(TAG + " " + name, " onReadTableCompleted loaded " + table.size() + " FileRecords. Data version " + version + ".");

            // data written in an older format is discarded
            if(version < 7) {
                Log.info(TAG, "Wiping existing store.");
                clear();
            }
        } else {
            Log.info(TAG + " " + name, "onReadTableCompleted: creating new empty table.");
            // Used when no index was found or it could not be parsed.
            table = new Hashtable(200);
        }

        // notify our listeners that this store is now ready for business

        listeners.apply(new ListenerSet.Action() {
            public void apply(Object obj, Object v) throws Exception {
                Listener l = (Listener) obj;
                l.onFileStoreInitialized(FileStore.this);
            }
        }, null);
    }
    
    public boolean isReady() {
        return isReady;
    }    
    
    
    /**
     * The records are copied under the instance lock, and the file is written outside it, so
     * callers of synchronized methods are not blocked by disk I/O.
     */
    private void writeTable() {
    
        Vector allRecords = new Vector(table.size());
        Log.info(TAG, "writeTable started: " + name + " (" + storePath + ")");
        
        synchronized (this) {
            // Returns without writing when nothing changed since the last snapshot or the index
            // has not been loaded yet.
            if(!isDirty || !isReady) {
                Log.info(TAG, "neither dirty nor ready, returning");
                return;
            }
            
            // create a snapshot of our entire table including non-ready records
            Enumeration e = table.elements();
            while(e.hasMoreElements()) {
                FileRecord record = (FileRecord) e.nextElement();
                allRecords.addElement(record);
            }
            // Cleared with the snapshot, so a change made while it is written schedules another write.
            isDirty = false;
        }
        
        // On the event thread the records are written without taking connectionLock; on any other
        // thread the write waits for connectionLock.
        if(EventQueue.isEventThread()) {
        
            writeTableElements(allRecords);
        }
        
        else {
        
            // reads hold this lock, ensure our file store isn't modified
            // in the background while reading the backing store
            synchronized (getConnectionLock()) {
                writeTableElements(allRecords);
            }
        }
        
        Log.info(TAG, "table " + name + " (" + storePath + ") written successfully");
    }
    
    /**
     * Writes the format readTable expects: the current DATA_VERSION, the record count, then each
     * record in order.
     */
    private void writeTableElements(Vector v) {
    
        DataOutputStream fileStream = null;
        WrappedFile file = null;
        
        try {
        
            file = FileStoreFactory.getInstance().getFile(storePath + "index");
            // An existing index is truncated first, so bytes from a longer earlier index are not
            // left after the new data.
            if (!file.exists())  {
                file.create();
            } else {
                file.truncate();
            }
            
            fileStream = file.getDataOutputStream();
            fileStream.writeInt(FileRecord.DATA_VERSION);
            fileStream.writeInt(v.size());

            Enumeration enu = v.elements();
            while(enu.hasMoreElements()) {
                FileRecord fr = (FileRecord)enu.nextElement();

                // access to change the record contents should be synchronized
                // as well, we sync on the instance here.
                synchronized (fr) {
                    fr.writeToStream(fileStream);
                }
            }
            fileStream.flush(); // push bytes out
            
            Log.info(TAG + " " + name, "writeTable committed " + v.size() + " FileRecords.");
        }
        catch(Throwable t) {
            // On an exception the store stays marked dirty.
            isDirty = true;
            // Because isDirty is set back to true, the next recordUpdated call does not schedule a
            // write, but the next writeTable call that finds the store ready will try again.
            t.printStackTrace();
            Log.error(TAG + " " + name, "writeTable ERROR! Failed to write index. Abandoning existing files. " + t.toString());
        } finally {
            StreamHelper.closeStream(fileStream);
            StreamHelper.closeConnection(file);
        }
    }

    /**
     * filter returns a value to keep for a record or null to skip it; complete receives the kept
     * values in snapshot order.
     */
    public abstract static class Filter {
        public abstract Object filter(FileRecord fr);
        public abstract void   complete(Vector results);

        /**
         * Runs on the background pool at slow priority, and complete is called on that same
         * background thread, not on the event queue.
         */
        private void run(final String name, final Vector records) {
            Runnable filterTask = new Runnable() {
                public void run() {
                    // inside background thread now, run the filter and
                    // hand the results to complete() on this thread
                    Log.info(TAG + " " + name, "Running background filter");
                    Vector results = new Vector(records.size());
                    Enumeration in = records.elements();
                    while(in.hasMoreElements()) {
                        FileRecord fr = (FileRecord)in.nextElement();
                        Object result = filter(fr);
                        if(result != null) {
                            results.addElement(result);
                        }
                    }
                    complete(results);
                }
            };
            BackgroundThreadPool.run(filterTask, BackgroundThreadPool.PRIORITY_BG_SLOW, BackgroundThreadPool.ENQUEUE_BACK);
        }
    }
    
    /**
     * Does nothing before the store is ready. The record references are copied under the instance
     * lock so the background pass does not walk the live table while other threads change it, but
     * the FileRecord objects themselves are shared.
     */
    public void filter(Filter filter) {
        
        if(!isReady()) {
            Log.warning(TAG, "Filter called before store was ready");
            return;
        }
        
        Vector snapshot = new Vector(100);
        synchronized (this) {
            Enumeration e = getAll();
            while(e.hasMoreElements()) {
                FileRecord fr = (FileRecord)e.nextElement();
                snapshot.addElement(fr);
            }
        }

        filter.run(name, snapshot);
    }
    
    /**
     * Keys with equal hash codes map to the same ID and so to the same record and file, e.g. "Aa"
     * and "BB" both hash to 2112.
     */
    private int getID(String key) {
        return key.hashCode();
    }
    
    /**
     * Base 36 uses digits and lower-case letters, e.g. ID 100 becomes "2s" and ID -100 becomes
     * "-2s".
     */
    private String getFileName(int id) {
        // give us an alpha-numeric filename that is different from the java hashcode
        return Integer.toString(id, 36);
    }

    /**
     * Returns null if getting the file throws; callers check for null before using it.
     */
    public WrappedFile openFileForRecord(FileRecord record) {
        WrappedFile returnConn = null;

        try {
            String hashFileName = getFileName(record.getID());
            Log.info(TAG + " " + name, "openFileConnectionForRecord " + hashFileName);
            returnConn = FileStoreFactory.getInstance().getFile(storePath + hashFileName);
        } catch(Exception e) {
            Log.error(TAG + " " + name, "getFileForKey() hit an exception", e);
        }
        
        return returnConn;
    }
    
    // construction/retrieval methods -------------------------------------------------------
    
    public synchronized boolean has(String key) {
        return has(getID(key));
    }
    
    /**
     * Before the store is ready this returns false even for keys that were saved earlier.
     */
    public synchronized boolean has(int key) {
        if(isReady) {
            return table.containsKey(new Integer(key));
        } else {
            Log.warning(TAG, "has() returning false, store not ready");
            return false;
        }
    }
    
    public synchronized FileRecord get(String key) {
        return get(getID(key));
    }
    
    /**
     * No ready check: before the index is loaded the table is the empty one from init, so this
     * returns null.
     */
    public synchronized FileRecord get(int key) {
        return (FileRecord)table.get(new Integer(key));
    }
    
    public byte[] getBytes(String key) {
        return getBytes(getID(key));
    }
    
    /**
     * Returns null when there is no record, when the record is not ready (its payload is being
     * written), when the file is missing, on a read error, or when the file is larger than one
     * million bytes.
     */
    public byte[] getBytes(int key) {
        FileRecord fileRecord = null;

        byte[] returnArray = null;

        // make sure we are not waiting on the connectionLock and holding up others.
        fileRecord = get(key);

        // The record is looked up before this lock is taken, so the instance lock is not held
        // while waiting for connectionLock.
        synchronized(connectionLock) {
            if (fileRecord != null && fileRecord.isReady()) {
                WrappedFile connection = fileRecord.openConnection();
                if (connection.exists()) {
                    DataInputStream cacheDataInputStream = null;
                    try {
                        if (connection.fileSize() <= 1000000) {
                            returnArray = new byte[(int) connection.fileSize()];
                            cacheDataInputStream = connection.getDataInputStream();
                            cacheDataInputStream.readFully(returnArray);
                        } else {
                            Log.error(TAG, "GetBytes() is only appropriate for small files!");
                            // The finally block still runs on this return, closing the stream and
                            // the connection.
                            return null;
                        }
                    } catch(Exception e) {
                        Log.error(TAG, "Failure in getBytes.", e);
                        returnArray = null;
                    } finally {
                        StreamHelper.closeStream(cacheDataInputStream);
                        StreamHelper.closeConnection(connection);
                    }
                } else {
                    returnArray = null;
                }
            }
        }
        return returnArray;
    }

    public String getString(String key) throws Exception {
        return getString(getID(key));
    }

    /**
     * Returns null when no record exists; errors while reading or decoding are thrown to the
     * caller.
     */
    public String getString(int key) throws Exception {

        FileRecord record = get(key);
        if(record != null) {
            return getStringFromFileRecord(record);
        } else {
            return null;
        }
    }

    public JSONObject getJSONObject(String key) throws Exception {
        return getJSONObject(getID(key));
    }

    public JSONObject getJSONObject(int key) throws Exception {

        FileRecord record = get(key);
        if(record != null) {
            return getJSONObjectFromFileRecord(record);
        } else {
            return null;
        }
    }

    public JSONArray getJSONArray(String key) throws Exception {
        return getJSONArray(getID(key));
    }

    public JSONArray getJSONArray(int key) throws Exception {

        FileRecord record = get(key);
        if(record != null) {
            return getJSONArrayFromFileRecord(record);
        } else {
            return null;
        }
    }

    /**
     * Reads a writeUTF string first. If it equals the marker, an int length and that many UTF-8
     * bytes follow and are decoded; otherwise the first string is returned as the value. The
     * record's ready flag is not checked here.
     */
    public String getStringFromFileRecord(FileRecord record) throws Exception {
        String returnString = null;
        DataInputStream reader2 = null;
        WrappedFile connection = null;


        try {

            synchronized (connectionLock) {
                connection = record.openConnection();

                reader2 = connection.getDataInputStream();
                returnString = reader2.readUTF();
                if(BYTE_STRING_MARKER.equals(returnString)) {
                    int length = reader2.readInt();
                    byte[] strBytes = new byte[length];
                    reader2.read(strBytes);
                    returnString = new String(strBytes, UTF_8);
                }
            }

        } finally {
            // If closing the reader throws, the connection is still closed before the error is
            // thrown again.
            if (reader2 != null) {
                try {
                    reader2.close();
                } catch (Throwable t) {
                    if(connection != null) {
                        connection.close();
                    }
                    throw t;
                }
            }
            if(connection != null) {
                connection.close();
            }
        }

        return returnString;
    }

    /**
     * Parses the string stored by put, which for a JSONObject payload is its toString text.
     */
    public JSONObject getJSONObjectFromFileRecord(FileRecord record) throws Exception {

        String object = getStringFromFileRecord(record);
        if(object != null) {
            return new JSONObject(object);
        } else {
            return null;
        }
    }

    public JSONArray getJSONArrayFromFileRecord(FileRecord record) throws Exception {

        String object = getStringFromFileRecord(record);
        if(object != null) {
            return new JSONArray(object);
        } else {
            return null;
        }
    }

    /**
     * The instance lock is held only while the task is queued; the load runs later on the
     * background pool.
     */
    public synchronized void get(String key, final ReadCallback callback) {
        get(getID(key), callback);
    }

    public synchronized void get(int key, final ReadCallback callback) {

        final int id = key;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Stays null when loading throws or finds nothing, and the callback then receives
                // null.
                Object theResult = null;
                try {
                    if (callback instanceof ByteReadCallback) {
                        theResult = getBytes(id);
                    } else if (callback instanceof JSONObjectReadCallback) {
                        theResult = getJSONObject(id);
                    } else if (callback instanceof JSONArrayReadCallback) {
                        theResult = getJSONArray(id);
                    } else if (callback instanceof StringReadCallback) {
                        theResult = getString(id);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.error(TAG, "Unable to async load from file, " + t.toString());
                }

                final Object finalResult = theResult;
                Runnable onEvent = new Runnable() {
                    public void run() {

                        // Runs on the event queue. Each callback type is tested in the same order
                        // as the load above, so the cast always matches the value that was loaded.
                        if (callback instanceof ByteReadCallback) {
                            ((ByteReadCallback) callback).loadedFromFileStore((byte[]) finalResult);
                        } else if (callback instanceof JSONObjectReadCallback) {
                            ((JSONObjectReadCallback) callback).loadedFromFileStore((JSONObject) finalResult);
                        } else if (callback instanceof JSONArrayReadCallback) {
                            ((JSONArrayReadCallback) callback).loadedFromFileStore((JSONArray) finalResult);
                        } else if (callback instanceof StringReadCallback) {
                            ((StringReadCallback) callback).loadedFromFileStore((String) finalResult);
                        } else {
                            Log.error(TAG, "Uhhh, filestore.get() called with unknown readcallback");
                        }
                    }
                };
                EventQueue.invokeLater(onEvent);
            }
        };
        BackgroundThreadPool.run(runnable, BackgroundThreadPool.PRIORITY_BG_QUICK);
    }
    
    /**
     * Returns an enumeration over the live table; filter holds the instance lock while it walks
     * it.
     */
    public synchronized Enumeration getAll() {
        return table.elements();
    }
    
    /**
     * Registers the key and returns its record marked not ready, or null if the store is not
     * ready; no payload is written.
     */
    public synchronized FileRecord put(String key) {
        Log.info(TAG + " " + name, "put(" + key + ")");
        return put(getID(key), key);
    }
    
    public synchronized FileRecord put(int key, String keyStr) {
    
        if(!isReady) {
            return null;
        }
        
        FileRecord record = null;
        
        // A null key string is stored as "".
        if(keyStr == null) {
            keyStr = "";
        }
        
        Log.info(TAG + " " + name, "put(" + key + ", " + keyStr + ")");
        // make sure we haven't exceeded the maximum allowable files
        FileStoreFactory.getInstance().maybeCheckAvailableSpace();
        
        // An existing record is reused, so putting the same key again overwrites its single file.
        if (has(key)) {
            record = get(key);
        } else {
            record = new FileRecord(key, keyStr, this);
            Integer val = new Integer(record.getID());
            table.put(val, record);
        }
        // Marking the record not ready makes getBytes skip it until a payload write finishes and
        // sets it ready again.
        record.setReady(false);
        return record;
    }

    public FileRecord put(String key, Object object) {
        return put(getID(key), key, object);
    }

    /**
     * Not synchronized on the instance; the instance lock is held only inside the inner put, and
     * the file write holds connectionLock.
     */
    public FileRecord put(int key, String keyStr, Object object) {

        if (!isReady) {
            return null;
        }

        FileRecord fileRecord = put(key, keyStr);

        // now put the object
        synchronized(connectionLock) {
            WrappedFile connection = fileRecord.openConnection();
            DataOutputStream dos = null;
            try {
                // An existing file is truncated so a shorter payload does not leave old bytes
                // after it.
                if(!connection.exists()) {
                    connection.create();
                } else {
                    connection.truncate();
                }
                dos = connection.getDataOutputStream();

                // A byte[] is written raw, with no marker. Any other object is stored as its
                // toString text, e.g. "hi" becomes the writeUTF marker (2-byte length plus 3
                // bytes), an int 2 and 2 bytes, 11 bytes in all.
                if(object instanceof byte[]) {
                    dos.write((byte[]) object);
                } else {
                    String objString = object.toString();
                    dos.writeUTF(BYTE_STRING_MARKER);
                    byte[] bytes = objString.getBytes(UTF_8);
                    dos.writeInt(bytes.length);
                    dos.write(bytes);
                }

                dos.flush();
                // Set only after a full flush; if the write throws, the record stays in the table
                // marked not ready and is still returned.
                fileRecord.setReady(true);

            } catch (Exception e) {

                Log.error(TAG + " " + name, "failed to write " + key, e);

            } finally {
                StreamHelper.closeStream(dos);
                StreamHelper.closeConnection(connection);
            }
        }

        return fileRecord;
    }
    
    public synchronized void put(String key, Object object, final WriteCallback callback) {
        put(getID(key), key, object, callback);
    }

    /**
     * Status is false only when the inner put returned null, which happens when the store is not
     * ready; the callback runs on the event queue.
     */
    public synchronized void put(final int key, final String keyStr, final Object object, final WriteCallback callback) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FileRecord record = put(key, keyStr, object);

                if(callback != null) {
                    final boolean status = record != null;
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            callback.onWrite(status);
                        }
                    });
                }
            }
        };

        BackgroundThreadPool.run(runnable, BackgroundThreadPool.PRIORITY_BG_QUICK);
    }

    public synchronized void remove(String key) {
        remove(get(key));
    }
 
    public synchronized void remove(int key) {
        remove(get(key));
    }
    
    /**
     * Hashtable.contains checks values, so a record is removed only if this very instance is in
     * the table. The entry is dropped, its file deleted, and an index write scheduled.
     */
    public synchronized void remove(FileRecord record) {
        if(isReady) {
            if (record == null || !table.contains(record)) {
                Log.error(TAG + " " + name, "remove called for unknown record");
            } else {

                Log.info(TAG + " " + name, "removing " + record.getID());

                Integer keyInt = new Integer(record.getID());
                table.remove(keyInt);

                WrappedFile file = openFileForRecord(record);
                if((file != null) && file.exists() && !file.isDirectory()) {
                    try {
                        file.delete();
                    } catch(IOException e) {
                        Log.error(TAG + " " + name, "failed to delete " + file.getName(), e);
                    }
                }
                recordUpdated(null);
          }
        }
    }

    // Should be called after record state change to ensure table is written. table may not be written
    // synchronously, writes may be delayed.
    public synchronized void recordUpdated(FileRecord record) {
        // Only the first change in a quiet period schedules work: after 5000 ms on the event queue
        // a background task runs writeTable, which clears isDirty when it snapshots, so later
        // changes schedule another write.
        if (!isDirty) {
            isDirty = true;
            Runnable invoke = new Runnable() {
                @Override
                public void run() {
                    Runnable runner = new Runnable() {
                        @Override
                        public void run() {
                            writeTable();
                        }
                    };
                    BackgroundThreadPool.run(runner, BackgroundThreadPool.PRIORITY_BG_QUICK, BackgroundThreadPool.ENQUEUE_BACK);
                }
            };
            
            // give the user 5 seconds to possibly make more changes
            EventQueue.invokeLater(invoke, 5000);
        }
    }

    public synchronized void cleanup() {
        cleanup(false);
    }

    /**
     * Records to drop are collected first and removed afterwards, so the table is not changed
     * while it is being enumerated. A normal pass uses shouldBeRemoved; a deep pass removes every
     * record whose retain count is zero or less.
     */
    public synchronized void cleanup(boolean deepCleanup) {
        if(isReady) {
            Vector toRemove = new Vector(10);
            Enumeration keys = table.elements();
            while (keys.hasMoreElements()) {
                FileRecord record = (FileRecord)keys.nextElement();

                if (!deepCleanup) {
                    if (record.shouldBeRemoved()) {
                        toRemove.addElement(record);
                    }
                } else {
                    // only remove records which have no retained object
                    if(record.getRetainCount() <= 0) {
                        toRemove.addElement(record);
                    }
                }
            }
            keys = toRemove.elements();
            while (keys.hasMoreElements()) {
                FileRecord record = (FileRecord)keys.nextElement();
                remove(record);
            }
            Log.info(TAG + " " + name, "cleanup deleted " + toRemove.size() + " records");
            recordUpdated(null);
        }
    }

    /**
     * Deletes each record's file, empties the table and schedules an index write; it does nothing
     * before the store is ready.
     */
    public synchronized void clear() {
        if(isReady) {
            
            Enumeration records = table.elements();
            while(records.hasMoreElements()) {
                FileRecord record = (FileRecord) records.nextElement();

                WrappedFile file = openFileForRecord(record);
                if((file != null) && file.exists() && !file.isDirectory()) {
                    try {
                        file.delete();
                    } catch(IOException e) {
                        Log.error(TAG + " " + name, "failed to delete " + file.getName(), e);
                    }
                }
            }

            // nuke the hashtable, that's it
            table.clear();
            Log.info(TAG + " " + name, "cleared all data.");
            recordUpdated(null);
        }
    }

    /**
     * Listeners are told first, then a pending change is written at once on the calling thread
     * instead of waiting for the delayed write.
     */
    public synchronized void shutdown() {
    
        listeners.apply(new ListenerSet.Action() {
            public void apply(Object item, Object value) throws Exception {
                Listener l = (Listener) item;
                l.onFileStoreShutdown(FileStore.this);
            }
        }, null, false);

        if (isReady) {
            if (isDirty) {
                writeTable();
            }
            
            Log.info("FileStore: " + name + ": shut down ok");
        }
    }
    
    // listeners
    
    public void addListener(Listener listener)
    {
        // Listeners added after the index has loaded do not receive onFileStoreInitialized;
        // isReady shows whether that event already happened.
        listeners.addListener(listener);
    }
    
    public void removeListener(Listener listener)
    {
        listeners.removeListener(listener);
    }
}

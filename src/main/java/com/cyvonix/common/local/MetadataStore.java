/*
 * Keeps one shared cache of song source models, saved as records in a "metadata" file store, and
 * downloads missing details from the server in small batches. Callers add keys with put and drop
 * them with release or remove. A new or incomplete record is queued in fetches and pendingFetches,
 * sent by fetchPendingSources, and stored by onSourcesFetched, which notifies listeners and
 * schedules a list rebuild. Rebuilds are merged by updateListModels and run later on the event
 * queue to fill registered, name-sorted list models. Nothing is fetched until
 * setFetchingPaused(false) is called.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.ArrayHelper;
import com.cyvonix.common.utils.BackgroundThreadPool;
import com.cyvonix.common.utils.Comparator;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.VectorHelper;
import com.cyvonix.common.utils.WeakHashtable;
import com.sun.me.web.request.Response;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

/**
 * Several monitors guard shared state: this object for the public methods, store for record
 * lookups, fetches for both fetch collections, listModelsByFilter for list registrations, and
 * cachedModelsForRecords for the model cache.
 */
public class MetadataStore
{
    private static final String TAG = "MetadataStore";

    private static MetadataStore s_instance;

    /**
     * Delay in ms before retrying a failed batch. retryFetch doubles it after each failure, up to
     * MAX_TIME_RETRY: 1000, 2000, 4000, 8000, 16000, 32000, then 60000. A successful response
     * resets it.
     */
    private static final int INITIAL_TIME_RETRY = 1000;
    private static final int MAX_TIME_RETRY = 60 * 1000;
    /**
     * Delay in ms used both for the first fetch run after the queue fills and for list rebuilds,
     * so requests that arrive close together are served by one run.
     */
    private static final int LIST_UPDATE_DEFER_TIME = 500;
    /**
     * Largest number of keys sent in one getSources request; it also scales the threshold in
     * isLargeFetchQueue.
     */
    private static final int BATCH_FETCH_SIZE = 3;

    /**
     * Volatile because it is set from the file store's filter callback and read by isReady on
     * other threads.
     */
    private volatile boolean initComplete;

    /**
     * True while a list rebuild is scheduled but not yet started; updateListModels returns early
     * while it is set, so many changes lead to one rebuild.
     */
    private boolean updatingListModels;

    private FileStore store;

    /**
     * Created on first use; the method is synchronized so concurrent first calls still produce one
     * instance.
     */
    public static synchronized MetadataStore getInstance()
    {
        if (s_instance == null) s_instance = new MetadataStore();
        return s_instance;
    }

    protected ListenerSet listeners;

    /**
     * Maps each filter to a Vector of WeakReferences to the ListModels registered for it, so
     * registration does not keep a list alive.
     */
    private Hashtable listModelsByFilter;
    private Hashtable cachedListsByFilter; // filter -> Vector of SongSourceModel
    private WeakHashtable cachedModelsForRecords; // FileRecord --> SongSourceModel
    /**
     * A key stays in fetches from the moment it is queued until its data arrives or it is dropped,
     * while pendingFetches holds only keys not yet sent; fetches.size() therefore counts both
     * queued and in-flight keys.
     */
    private Hashtable fetches; // key -> key
    private Vector pendingFetches; // key

    /**
     * Current retry delay in ms, doubled by retryFetch and reset after a successful response.
     */
    int timeRetry = INITIAL_TIME_RETRY;

    public interface Listener
    {
        void onMetadataStoreReady();

        void onMetadataStoreModelAvailable(SongSourceModel model);
    }

    /**
     * Used for every write of fetched data; it only logs the outcome, so a failed write triggers
     * no retry here.
     */
    private FileStore.WriteCallback ignoreCallback = new FileStore.WriteCallback() {
        public void onWrite(boolean success) {
            Log.info(TAG, success ? "Write complete" : "Write failed");
        }
    };

    /**
     * Three paths lead into init: file store initialization (which also schedules a list rebuild),
     * session readiness, and a direct call when the session is already logged in or offline. Calls
     * made too early return through init's own guards.
     */
    private MetadataStore()
    {
        store = FileStoreFactory.get("metadata");
        store.addListener(new FileStore.Listener() {
            public void onFileStoreInitialized(FileStore inStore)
            {
                init();
                updateListModels();
            }

            public void onFileStoreShutdown(FileStore store)
            {
                shutdown();
            }
        });
        listeners = new ListenerSet();

        listModelsByFilter = new Hashtable(10);
        cachedListsByFilter = new Hashtable(10);
        cachedModelsForRecords = new WeakHashtable(100);

        fetches = new Hashtable(10);
        pendingFetches = new Vector(10);

        Session session = Session.getInstance();
        session.addListener(new Session.SessionListener() {
            public void onSessionReady()
            {
                init();
            }

            public void onSessionError(final Exception ex)
            { }

            public void onSessionConnecting()
            { }
        });

        if (session.isLoggedIn() || session.isOffline())
        {
            init();
        }
    }

    /**
     * Needs a logged-in session and a ready file store, otherwise it returns and waits for the
     * next trigger. Offline there is nothing to download, so it is ready at once; online,
     * readiness is set only after restartIncomplete has scanned the store.
     */
    public void init()
    {
        if (!Session.getInstance().isLoggedIn()) return;

        Log.info(TAG, "Initializing");

        if (store == null || !store.isReady())
        {
            Log.info(TAG, "Store is not ready. Ignoring init.");
            return;
        }

        if (Session.getInstance().isOffline())
        {
            // offline: nothing to fetch, just notify listeners that we're ready
            initComplete = true;
            notifyReady();
        }
        else
        {
            restartIncomplete();
        }
    }

    /**
     * The filter returns null for every record, so it collects nothing and serves only to visit
     * each record; complete runs once the scan ends.
     */
    protected void restartIncomplete()
    {
        // Queue records that were not marked complete so their details get redownloaded
        store.filter(new FileStore.Filter() {
            public Object filter(FileRecord record)
            {
                if (!record.isReady())
                {
                    String key = record.getKey();
                    Log.info(TAG, "Redownloading model details for " + key);
                    addToFetchList(key);
                }
                return null;
            }

            public void complete(Vector results)
            {
                Log.info(TAG, "Checking done checking incomplete stored sources");

                // Sorting replaces pendingFetches with a sorted vector, so keys go out in key
                // order. It runs under the fetches lock because fetchSourceWithDetails and
                // fetchPendingSources read and replace the same field.
                synchronized (fetches)
                {
                    if (pendingFetches.size() > 0)
                    {
                        pendingFetches = VectorHelper.sort(pendingFetches, new Comparator() {
                            public int compare(Object a, Object b)
                            {
                                // order by key
                                return ((String) a).compareTo((String) b);
                            }
                        });
                    }
                }

                // Deferred to the event queue. If fetching is still paused, that run returns at
                // once and the queue waits for setFetchingPaused(false).
                EventQueue.invokeLater(new Runnable() {
                    public void run()
                    {
                        fetchPendingSources();
                    }
                });

                // Ready is signalled as soon as the scan ends, while the queued downloads may
                // still be pending.
                initComplete = true;
                notifyReady();
            }
        });
    }

    protected void notifyReady()
    {
        listeners.apply(new ListenerSet.Action() {
            public void apply(Object listener, Object data) throws Exception
            {
                ((Listener) listener).onMetadataStoreReady();
            }
        }, null);
    }

    protected void shutdown()
    {
    }

    /**
     * Both conditions must hold; listModelUpdateTask skips its work until this is true.
     */
    public boolean isReady()
    {
        return store.isReady() && initComplete;
    }

    public boolean needsFetching()
    {
        return fetches.size() > 0;
    }
    
    /**
     * Integer division makes this true from 33 outstanding keys: 32 / 3 = 10 is not above 10,
     * while 33 / 3 = 11 is. The count includes keys already sent and awaiting a response.
     */
    public boolean isLargeFetchQueue()
    {
    	return fetches.size() / BATCH_FETCH_SIZE > 10;
    }

    /**
     * Starts paused, so keys build up in pendingFetches until a caller unpauses.
     */
    private volatile boolean fetchingPaused = true;

    public boolean isFetchingPaused()
    {
        return fetchingPaused;
    }

    /**
     * Unpausing schedules a run because fetchSourceWithDetails does not dispatch one while paused;
     * pausing does not cancel a request already sent.
     */
    public void setFetchingPaused(boolean pause)
    {
        fetchingPaused = pause;

        if (!pause)
        {
            EventQueue.invokeLater(new Runnable() {
                public void run()
                {
                    fetchPendingSources();
                }
            });
        }
    }

    public void addListener(Listener l)
    {
        listeners.addListener(l);
    }

    public void removeListener(Listener l)
    {
        listeners.removeListener(l);
    }

    /**
     * Called for each model whose details were just stored, including songs taken from an album
     * response.
     */
    protected void onMetadataStoreModelAvailable(final SongSourceModel source)
    {
        listeners.apply(new ListenerSet.Action() {
            public void apply(Object listener, Object data) throws Exception
            {
                ((Listener) listener).onMetadataStoreModelAvailable(source);
            }
        }, null, true);
    }

    // setInfo writes arbitrary information for the app that is stored by the
    // FileStore layer alongside the record.
    protected synchronized void setInfo(SongSourceModel model, String info)
    {
        Log.info(TAG, "setInfo '" + info + "' on " + model.getName());
        setInfo(model.getKey(), info);
    }

    /**
     * A list rebuild is scheduled after the call even when the record was missing and only an
     * error was logged.
     */
    protected synchronized void setInfo(String key, String info)
    {
        Log.info(TAG, "setInfo '" + info + "' on " + key);
        synchronized (store)
        {
	        FileRecord record = store.get(key);
	        if (record != null)
	        {
	            record.setInfo(info);
	        }
	        else
	        {
	            Log.error(TAG, "setInfo called on model " + key + " that did not exist in the store");
	        }
        }

        updateListModels();
    }

    protected synchronized String getInfo(SongSourceModel model)
    {
        return getInfo(model.getKey());
    }

    /**
     * Returns the empty string rather than null when no record exists for the key.
     */
    protected synchronized String getInfo(String key)
    {
        synchronized (store)
        {
	        FileRecord record = store.get(key);
	        if (record != null)
	        {
	            return record.getInfo();
	        }
	        else
	        {
	            Log.error("SongSourceModel", "getInfo called on model " + key + " that did not exist in the store");
	            return "";
	        }
        }
    }

    /**
     * Albums and artists are looked up by getPlainKey instead of getKey; all other models use
     * getKey.
     */
    public synchronized boolean has(SongSourceModel model)
    {
        if (model instanceof Album)
        {
            return has(((Album) model).getPlainKey());
        }
        else if (model instanceof Artist)
        {
            return has(((Artist) model).getPlainKey());
        }
        return has(model.getKey());
    }

    public synchronized boolean has(String type, long primaryID, long secondaryID)
    {
        return has(SongSourceModel.makeKey(type, primaryID, secondaryID));
    }

    /**
     * True only when the record exists and is ready. A record that was put but is still being
     * fetched gives false here and true from willHave.
     */
    public synchronized boolean has(String key)
    {
        synchronized (store)
        {
	        FileRecord record = store.get(key);
	        return (record != null && record.isReady());
        }
    }

    public synchronized boolean willHave(SongSourceModel model)
    {
        if (model instanceof Album)
        {
            return willHave(((Album) model).getPlainKey());
        }
        else if (model instanceof Artist)
        {
            return willHave(((Artist) model).getPlainKey());
        }
        return willHave(model.getKey());
    }

    public synchronized boolean willHave(String type, long primaryID, long secondaryID)
    {
        return willHave(SongSourceModel.makeKey(type, primaryID, secondaryID));
    }

    /**
     * Checks only that the record exists, ready or not.
     */
    public synchronized boolean willHave(String key)
    {
        return store.has(key);
    }

    public synchronized SongSourceModel get(String type, long primaryID, long secondaryID)
    {
        return get(SongSourceModel.makeKey(type, primaryID, secondaryID));
    }

    /**
     * Returns null for records that are absent or not yet ready; the model is built once per
     * record and then served from cachedModelsForRecords.
     */
    public synchronized SongSourceModel get(String key)
    {
        FileRecord record = null;
        synchronized (store)
        {
            if (has(key)) record = store.get(key);
        }

        return record != null ? getModelForFileRecord(record) : null;
    }

    public synchronized void get(String key, final SongSourceModel model)
    {
        // Returns without calling the store when it is not ready.
        if (!store.isReady()) return;
        store.get(key, model);
    }

    public synchronized void put(String key)
    {
        put(key, true);
    }

    /**
     * Creates the record when absent. With active set, each call adds a retain; without it, a
     * retain is added only at a count of zero, so the record holds at least one. Example: on a new
     * record, put(key, false) gives 1, put(key, false) again stays at 1, and put(key, true) gives
     * 2. A record that is not ready is queued for download.
     */
    public synchronized void put(String key, boolean active)
    {
        if (!store.isReady())
        {
            Log.error(TAG, "Could not put source. File store not ready.");
            return;
        }

        FileRecord record;
        synchronized (store)
        {
	        record = store.get(key);
	        if (record == null)
	        {
	            record = store.put(key);
	        }
	        if (active || record.getRetainCount() == 0)
	        {
	            record.retain();
	        }
        }

        if (record != null && !record.isReady())
        {
            fetchSourceWithDetails(key);
        }
    }

    /**
     * A run is dispatched only when this key moved the pending queue from empty to one entry.
     * Later keys join that queue and go out with the same deferred run or its follow-ups. While
     * paused nothing is dispatched; setFetchingPaused(false) starts the run instead.
     */
    private void fetchSourceWithDetails(String key)
    {
        synchronized (fetches)
        {
            addToFetchList(key);
            if (pendingFetches.size() == 1)
            {
                Log.info(TAG, "Dispatching runnable to bulk load song source models");

                if (!fetchingPaused)
                {
                    EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            fetchPendingSources();
                        }
                    }, LIST_UPDATE_DEFER_TIME);
                }
            }
        }
    }

    /**
     * A key already in fetches, whether pending or in flight, is not queued again; the duplicate
     * is only logged.
     */
    private void addToFetchList(String key)
    {
        synchronized (fetches)
        {
	        if (fetches.containsKey(key))
	        {
	            Log.info(TAG, "fetchSourceWithDetails not needed, since already in progress for " + key);
	        }
	        else
	        {
	            fetches.put(key, key);
	            pendingFetches.addElement(key);
	        }
        }
    }

    /**
     * Sends at most BATCH_FETCH_SIZE keys from the head of the queue. Example with five pending
     * keys: the first three form the batch and two stay pending. onSourcesFetched then calls this
     * again, and the remaining two take the whole vector, leaving a fresh empty one.
     */
    private void fetchPendingSources()
    {
        if (fetchingPaused) return;

        synchronized (fetches)
        {
	        if (pendingFetches.size() <= 0) return;
	
	        Log.info(TAG, "Bulk loading from " + pendingFetches.size() + " models");
	
	        // refuse to fetch if URLs ended up in the queue
	        for (int idx = 0; idx < pendingFetches.size(); idx++)
	        {
	            String key = (String) pendingFetches.elementAt(idx);
	            // One such key stops the whole run and leaves every key, valid ones included, in
	            // the queue.
	            if (key.startsWith("http://"))
	            {
	                Log.error(TAG, "Invalid batch - fetchPendingSources called on URLs");
	                return;
	            }
	        }
	
	        Vector batch = pendingFetches;
	
	        // only allow three sources at a time
	        if (pendingFetches.size() > BATCH_FETCH_SIZE)
	        {
	            batch = new Vector(BATCH_FETCH_SIZE);
	            for (int idx = 0; idx < BATCH_FETCH_SIZE; idx++)
	            {
	                String key = (String) pendingFetches.firstElement();
	                pendingFetches.removeElementAt(0);
	                batch.addElement(key);
	            }
	        } else
	        {
	            // The old vector itself becomes the batch, so a new one is needed for keys queued
	            // while the request runs.
	            pendingFetches = new Vector(10);
	        }
	
	        final Vector theBatch = batch;
	
	        Server.getInstance().getSources(batch,
	                new Server.ServerCallback() {
	                    public void serverResponse(Response response)
	                    {
	                        try
	                        {
	                            // A non-200 code, or any exception while parsing or storing, sends
	                            // the entire batch to retryFetch; only a full success resets the
	                            // delay.
	                            if (response.getCode() != 200)
	                            {
	                                Log.warning(TAG, "Metadata fetch got code " + response.getCode() + " exception " + response.getException());
	                                throw new Exception("Failed to fetch");
	                            }
	                            JSONObject json = response.getResult().getJSONObject();
	                            onSourcesFetched(json, theBatch);
	                            timeRetry = INITIAL_TIME_RETRY;
	                        } catch (Exception ex)
	                        {
	                            Log.error(TAG, "Exception fetching metadata. ", ex);
	                            retryFetch(theBatch);
	                        }
	                    }
	                });
        }
    }

    /**
     * After timeRetry ms, each key is dropped from fetches and queued again through
     * fetchSourceWithDetails, then a run is started directly. The delay is read for this retry
     * before doubling, so the next failure waits twice as long, capped at MAX_TIME_RETRY.
     */
    private void retryFetch(final Vector keys)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                Log.info(TAG, "Retrying failed fetches");
                synchronized (fetches)
                {
                    for (int i = 0; i < keys.size(); i++)
                    {
                        String key = (String) keys.elementAt(i);
                        fetches.remove(key);
                        fetchSourceWithDetails(key);
                    }
                }
                fetchPendingSources();
            }
        }, timeRetry);
        timeRetry *= 2;
        timeRetry = Math.min(timeRetry, MAX_TIME_RETRY);
    }

    /**
     * For each returned key, builds the model, stores its JSON if the record still exists, and
     * notifies listeners. Requested keys not matched in this pass are treated as missing and their
     * records deleted. It then moves on to the next batch and schedules a list rebuild.
     */
    private void onSourcesFetched(JSONObject sources, Vector requestedKeys) throws Exception
    {
        synchronized (fetches)
        {
	        for (Enumeration keys = sources.keys(); keys.hasMoreElements();)
	        {
	            String key = (String) keys.nextElement();
	            JSONObject data = sources.getJSONObject(key);
	
	            SongSourceModel source = SongSourceModel.instantiateFromJSON(data);
	
	            // Continuing here skips the removal from requestedKeys, so a model with errors
	            // reaches the missing-key loop below and its record is deleted.
	            if (source.hasErrors())
	            {
	                Log.error(TAG, "Fetched model has errors");
	                continue;
	            }
	
	            // Null means the key left fetches in the meantime, for example through remove or
	            // through an earlier album response filling it in, so its data is not stored.
	            Object fetchedKey = fetches.remove(key);
	            for (int idx = 0; idx < requestedKeys.size(); idx++)
	            {
	                if (key.equals(requestedKeys.elementAt(idx)))
	                {
	                    requestedKeys.removeElementAt(idx);
	                }
	            }
	
	            if (fetchedKey == null)
	            {
	                Log.info(TAG, "Source " + key + " was already removed from the list of things to fetch?");
	                continue;
	            }
	
	            // store the detailed data
	            if (store.has(key))
	            {
	                // The has check keeps data from being written for a record that was released
	                // or removed while the request was running.
	                store.put(key, data, ignoreCallback);
	                onMetadataStoreModelAvailable(source);
	            }
	            else
	            {
	                Log.warning(TAG, "onSourcesFetched ignored " + key + " since it was not in the store?");
	            }
	
	            if (source instanceof Album)
	            {
	                // Album data carries its tracks, which are used to fill in waiting song
	                // records.
	                onAlbumFetched(data);
	            }
	        }
	
	        // Keys left here were requested but not usable in the response; they are dropped from
	        // both the fetch map and the store.
	        for (Enumeration missingKeys = requestedKeys.elements(); missingKeys.hasMoreElements();)
	        {
	            String key = (String) missingKeys.nextElement();
	            Log.error(TAG, "Key " + key + " not found in getBulkSources result! removing");
	            fetches.remove(key);
	            store.remove(key);
	        }
	
	        // Sends the next batch from whatever is left in pendingFetches.
	        fetchPendingSources();
        }
        // Called after the fetches lock is released.
        updateListModels();
    }

    /**
     * All songs are parsed before the fetches lock is taken, so a malformed track throws before
     * any record is touched; the exception reaches the batch handler, which retries the whole
     * batch.
     */
    private void onAlbumFetched(JSONObject data) throws Exception
    {
        JSONArray jsonTracks = data.getJSONArray("tracks");
        Song[] tracks = new Song[jsonTracks.length()];

        for (int idx = 0; idx < jsonTracks.length(); idx++)
        {
            tracks[idx] = new Song(jsonTracks.getJSONObject(idx));
        }
        synchronized (fetches)
        {
	        for (int idx = 0; idx < tracks.length; idx++)
	        {
	            Song song = tracks[idx];
	            String key = song.getKey();
	
	            // only fill in records that are still waiting for their details
	            FileRecord record = store.get(key);
	            // Only existing records still waiting for details are written; tracks that no one
	            // put are skipped.
	            if (record == null || record.isReady())
	            {
	                continue;
	            }
	            store.put(key, jsonTracks.optJSONObject(idx), ignoreCallback);
	
	            // Removing the key from both fetches and pendingFetches prevents a separate
	            // request for a song that is already filled in.
	            Object fetchedKey = fetches.remove(key);
	            if (fetchedKey == null)
	            {
	                Log.info(TAG, "Source " + key + " was already removed from the list of things to fetch?");
	            }
	            else
	            {
	                pendingFetches.removeElement(fetchedKey);
	                onMetadataStoreModelAvailable(song);
	            }
	        }
        }
        final long albumID = data.getLong("id");
        final long artistID = data.getLong("artistID");

        // An artistID of -1 means there is no artist to check.
        if (artistID != -1)
        {
            // On a background thread, loads the artist with type "r"; get returns null unless the
            // artist's record is ready, and then nothing is checked.
            BackgroundThreadPool.run(new Runnable() {
                public void run()
                {
                    Log.info(TAG, "album fetched - checking artist: " + artistID);

                    Artist artist = (Artist) get("r", artistID, -1);
                    if (artist == null) return;
                    long[] albumIDs = artist.getAlbumIDs();

                    if (albumIDs != null)
                    {
                        // The binary search needs sorted input. A negative result means this album
                        // is not among the artist's albums, so the artist is queued for a fresh
                        // download.
                        ArrayHelper.sort(albumIDs);
                        if (ArrayHelper.binarySearch(albumIDs, albumID) < 0)
                        {
                            Log.warning(TAG, "artist doesn't have " + albumID + ", refetching artist");
                            fetchSourceWithDetails(artist.getKey());
                        }
                    }
                }
            }, BackgroundThreadPool.PRIORITY_BG_QUICK);
        }
    }

    public synchronized void release(SongSourceModel source)
    {
        release(source.getKey());
    }

    /**
     * Decrements the retain count. At zero or below, the cached model is dropped, the record is
     * deleted and a list rebuild is scheduled. Unknown keys are ignored.
     */
    public synchronized void release(String key)
    {
        boolean updateLists = false;
        synchronized (store)
        {
	        if (willHave(key))
	        {
	            FileRecord record = store.get(key);
	            record.release();
	
	            if (record.getRetainCount() <= 0)
	            {
	                invalidateCachedModelForRecord(record);
	                store.remove(record);
	                updateLists = true;
	            }
	        }
        }
        if (updateLists)
        {
	        updateListModels();
        }
    }

    public synchronized int getRetainCount(SongSourceModel source)
    {
        return getRetainCount(source.getKey());
    }

    /**
     * Returns zero for keys with no record.
     */
    public synchronized int getRetainCount(String key)
    {
        synchronized (store)
        {
	        int retainCount = 0;
	        if (willHave(key))
	        {
	            FileRecord record = store.get(key);
	            retainCount = record.getRetainCount();
	        }
	        return retainCount;
        }
    }

    public synchronized void remove(SongSourceModel source)
    {
        remove(source.getKey());
    }

    /**
     * An unknown key is logged and skipped. Otherwise the cached model is dropped before the
     * record is deleted, and the key leaves the fetch queue; a request already in flight for it
     * returns data that onSourcesFetched then skips, since fetches no longer holds the key.
     */
    public synchronized void remove(String key)
    {
        if (!willHave(key))
        {
            Log.error("SongSourceModel", "Could not remove " + key + " since it is not in the store");
            return;
        }

        if (store.has(key))
        {
            FileRecord record = store.get(key);

            invalidateCachedModelForRecord(record);

            store.remove(key);

            updateListModels();

            synchronized (fetches)
            {
                Object fetchedKey = fetches.remove(key);
                if (fetchedKey != null) pendingFetches.removeElement(fetchedKey); // remove the key if it is in the fetch list
            }
        }
    }

    /**
     * Empties the stored records and the model cache; fetches and pendingFetches are left as they
     * are.
     */
    public synchronized void clear()
    {
        store.clear();

        synchronized (cachedModelsForRecords)
        {
            cachedModelsForRecords.clear();
        }

        updateListModels();
    }

    protected synchronized void filter(FileStore.Filter filter)
    {
        store.filter(filter);
    }

    /**
     * Only ready records count. Matching keys are collected under the store lock, and their
     * primary IDs are parsed after it is released.
     */
    public synchronized long[] getAllIDsByType(String requiredType)
    {
        Vector idList = new Vector(100);
        synchronized (store)
        {
	        Enumeration records = store.getAll();
	        while (records.hasMoreElements())
	        {
	            FileRecord record = (FileRecord) records.nextElement();
	            if (!record.isReady())
	            {
	                continue;
	            }
	            String type = SongSourceModel.getTypeFromKey(record.getKey());
	            if (type.equals(requiredType))
	            {
	                idList.addElement(record.getKey());
	            }
	        }
        }
        long[] ids = new long[idList.size()];
        for (int idx = 0; idx < idList.size(); idx++)
        {
            ids[idx] = SongSourceModel.getPrimaryIDFromKey((String) idList.elementAt(idx));
        }
        return ids;
    }

    /**
     * The returned list registers itself each time it loads, and its items arrive through
     * loadedFromFileStore rather than buildListItemFromJSON.
     */
    public synchronized ListModel getWithFilter(final FileStore.Filter filter)
    {
        ListModel list = new ListModel() {
            public void load()
            {
                super.load();
                getWithFilter(filter, this);
            }

            protected Object buildListItemFromJSON(JSONObject jsonObject) throws Exception
            {
                return null; // SongSourceModel objects are provided directly in loadedFromFileStore
            }
        };
        list.load();
        return list;
    }

    /**
     * Registers the list under the filter through a weak reference, once per list. If the filter
     * already has a cached result, the list gets a copy at once; otherwise a rebuild is scheduled
     * and fills the list when it runs.
     */
    public synchronized void getWithFilter(FileStore.Filter filter, ListModel list)
    {
        synchronized (listModelsByFilter)
        {
            Vector listsForFilter = null;

            boolean preExisting = false;

            if (listModelsByFilter.containsKey(filter))
            {
                listsForFilter = (Vector)listModelsByFilter.get(filter);
            }

            if (listsForFilter != null)
            {
                for (int idx = 0; idx < listsForFilter.size(); idx++)
                {
                    WeakReference itemRef = (WeakReference) listsForFilter.elementAt(idx);
                    ListModel item = (ListModel) itemRef.get();
                    if (item == list)
                    {
                        preExisting = true;
                        break;
                    }
                }
            }
            else
            {
                listsForFilter = new Vector(5);
                listModelsByFilter.put(filter, listsForFilter);
            }
            if (!preExisting)
            {
                WeakReference itemRef = new WeakReference(list);
                listsForFilter.addElement(itemRef);
            }
            // The variable now holds the cached models for the filter, not the registered lists.
            listsForFilter = (Vector) cachedListsByFilter.get(filter);

            if (listsForFilter != null)
            {
                list.loadedFromFileStore(VectorHelper.clone(listsForFilter));
            }
            else
            {
                // no cached list for this filter yet, so rebuild the lists
                updateListModels();
            }
        }
    }

    /**
     * Clears the flag first, so changes made during this run schedule another one. The cache is
     * replaced with fresh empty vectors only for filters that still have live lists; a filter
     * whose lists were all collected gets no entry and is not rebuilt. Each live list then
     * receives its own clone of the result, so lists never share the cached vector.
     */
    private Runnable listModelUpdateTask = new Runnable() {
        public void run()
        {
            updatingListModels = false;

            // The flag is already cleared, so a later updateListModels call schedules the rebuild
            // again.
            if (!isReady()) return;

            Log.info(TAG, "updateListModels() starting");

            synchronized (listModelsByFilter)
            {
                // Blow away the cached lists and take another pass over the file store
                Hashtable previousListCache = cachedListsByFilter;
                cachedListsByFilter = new Hashtable(10);

                for (Enumeration filters = listModelsByFilter.keys(); filters.hasMoreElements();)
                {
                    FileStore.Filter filter = (FileStore.Filter) filters.nextElement();
                    Vector listModels = (Vector) listModelsByFilter.get(filter);

                    VectorHelper.purgeDead(listModels); // Remove item in list that have been GC'ed out of existence

                    if (listModels.size() > 0 && !cachedListsByFilter.containsKey(filter))
                    {
                        cachedListsByFilter.put(filter, new Vector(100));
                    }
                }

                buildCachedListsWithFilters();

                for (Enumeration filters = listModelsByFilter.keys(); filters.hasMoreElements();)
                {
                    FileStore.Filter filter = (FileStore.Filter) filters.nextElement();
                    Vector listModels = (Vector) listModelsByFilter.get(filter);
                    // This is null for a filter whose lists were all purged above, but then
                    // listModels is empty and the loop below does not run.
                    Vector allSources = (Vector) cachedListsByFilter.get(filter);

                    for (int idx = 0; idx < listModels.size(); idx++)
                    {
                        WeakReference weakRef = (WeakReference) listModels.elementAt(idx);
                        ListModel list = (ListModel) weakRef.get();
                        if (list != null)
                        {
                            list.loadedFromFileStore(VectorHelper.clone(allSources));
                        }
                    }
                }
            }
            Log.info(TAG, "listModelsByType() complete");
        }
    };

    /**
     * Returns if a rebuild is already scheduled. Otherwise it defers the task, or, until the audio
     * store is ready, registers a one-time listener that removes itself and schedules the task on
     * initialization.
     */
    private void updateListModels()
    {
        if (updatingListModels) return;
        updatingListModels = true;

        if (AudioStore.getInstance().isReady())
        {
            EventQueue.invokeLater(listModelUpdateTask, LIST_UPDATE_DEFER_TIME);
        }
        else
        {
            // Wait until the audio store is ready before building the lists.

            Log.info(TAG, "Delaying building list models until AudioStore is ready");
            AudioStore.getInstance().addListener(new AudioStore.Listener() {
                public void onAudioStoreInitialized()
                {
                    AudioStore.getInstance().removeListener(this);
                    EventQueue.invokeLater(listModelUpdateTask, LIST_UPDATE_DEFER_TIME);
                }

                public void onAudioStoreProgress(Song song, int bytesCompleted, int bytesTotal) {}

                public void onAudioStoreInvalidKeySet() {}

                public void onAudioStoreBeginMigration() {}

                public void onAudioStoreEndMigration() {}

                public void onAudioStoreDownloadEnded(Song song, boolean error) {}

                public void onAudioStoreDownloadNotAllowed(Song song) {}

                public void onAudioStoreWrongSongVersions(Vector oldVersions) {}
            });
        }
    }

    /**
     * Makes one pass over the store, testing each ready record against every filter, with filters
     * and their lists held in parallel arrays. A model is built lazily, only when some filter
     * matches, and the same instance goes into each matching list. Each list is then sorted by
     * name, stored back and passed to its filter's complete.
     */
    private synchronized void buildCachedListsWithFilters()
    {
        Log.info(TAG, "running buildCachedListsWithFilters");

        synchronized (store)
        {
            // Empty when no filter had live lists, so the store is not scanned at all.
            if (cachedListsByFilter.size() == 0)
            {
                return;
            }

            Enumeration records = store.getAll();
            FileStore.Filter[] filters = new FileStore.Filter[cachedListsByFilter.size()];

            Vector[] lists = new Vector[filters.length];

            int i;
            Enumeration filterEnum;

            filterEnum = cachedListsByFilter.keys();
            i = 0;
            while (filterEnum.hasMoreElements())
            {
                filters[i] = (FileStore.Filter)filterEnum.nextElement();
                lists[i] = (Vector) cachedListsByFilter.get(filters[i]);

                i++;
            }

            while (records.hasMoreElements())
            {
                FileRecord record = (FileRecord) records.nextElement();
                if (!record.isReady())
                {
                    continue;
                }

                SongSourceModel model = null;
                for (i = 0; i < filters.length; i++)
                {
                    Object filterResult = filters[i].filter(record);
                    if (filterResult != null)
                    {
                        if (model == null)
                        {
                            model = getModelForFileRecord(record);
                            // A record that cannot become a model is deleted from the store and
                            // skipped for the remaining filters.
                            if (model == null || model.hasErrors())
                            {
                                Log.error(TAG, "buildCachedListsByType ignored a file record that could not be loaded, removing from store");
                                store.remove(record);
                                break;
                            }
                        }
                        lists[i].addElement(model);
                    }
                }
            }

            for (i = 0; i < filters.length; i++)
            {
                lists[i] = VectorHelper.sort(lists[i], SongSourceModel.NAME_COMPARATOR);
                cachedListsByFilter.put(filters[i], lists[i]);
                filters[i].complete(lists[i]);
            }
        }

        Log.info(TAG, "finished running buildCachedListsWithFilters");
    }

    /**
     * Models are cached weakly per record so repeated rebuilds reuse one instance. A failure
     * returns null without caching anything, so the next call tries again.
     */
    private SongSourceModel getModelForFileRecord(FileRecord record)
    {
        synchronized (cachedModelsForRecords)
        {
            SongSourceModel model = (SongSourceModel) cachedModelsForRecords.get(record);
            if (model == null)
            {
                try
                {
                    model = SongSourceModel.instantiateFromJSON(store.getJSONObjectFromFileRecord(record));
                    cachedModelsForRecords.put(record, model);
                } catch (Exception ex)
                {
                    Log.error(TAG, "getModelForFileRecord hit an exception", ex);
                    model = null;
                }
            }
            return model;
        }
    }

    /**
     * Called before a record is deleted, so a later record for the same key builds its model
     * again.
     */
    private void invalidateCachedModelForRecord(FileRecord record)
    {
        synchronized (cachedModelsForRecords)
        {
            cachedModelsForRecords.remove(record);
        }
    }
}

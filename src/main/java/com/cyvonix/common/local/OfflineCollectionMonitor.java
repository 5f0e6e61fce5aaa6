/*
 * Keeps the offline store's albums, artists, songs and playlists in line with the logged-in user's
 * library collection. It listens to the session, the collection and the store; init runs only once
 * all three are ready, then compares collection and store IDs on a background thread and posts the
 * differences to the event thread. Those differences and later collection change events both end
 * in onLibraryCollectionChanged, which turns IDs into source keys, puts or removes them in the
 * store and refreshes the audio store's keys. The volatile synced and syncing flags keep one
 * comparison running at a time and let a new session trigger a fresh one.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.data.LibraryCollection;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.ArrayHelper;
import com.cyvonix.common.utils.BackgroundThreadPool;
import com.cyvonix.common.utils.DiffHelper;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

/**
 *
 * Listens to changes on the User's collection and updates
 * the OfflineStore accordingly.
 *
 */

public class OfflineCollectionMonitor implements Session.SessionListener, LibraryCollection.Listener, OfflineStore.Listener {
    private static OfflineCollectionMonitor instance;
    private static final String TAG = "OfflineCollectionMonitor";

    private Session session;
    private LibraryCollection collection;
    private OfflineStore offlineStore;

    /**
     * synced becomes true only after all four comparisons finish; syncing is true while a
     * comparison is queued or running.
     */
    private volatile boolean synced;
    private volatile boolean syncing;

    public static OfflineCollectionMonitor getInstance() {
	if (instance == null) {
	    instance = new OfflineCollectionMonitor();
	}
    
	return instance;
    }
    
    private OfflineCollectionMonitor() {
        session = Session.getInstance();
        
        session.addListener(this);
        
        if (!session.isConnecting() && session.isLoggedIn())
            onSessionReady(); // not connecting no need to wait
    }
    
    private void init() {
        // Any unready part just defers the work: the ready callbacks from the session, the
        // collection and the store each call init again later.
        if (collection == null || offlineStore == null || !session.isLoggedIn() || !collection.isReady() || !offlineStore.isReady()) {
            Log.info(TAG, "Can't initialize just yet, waiting for session, collection, and store to be ready");
            return;
        }
        
        Log.info(TAG, "Initializing");

	// do this work in a background thread
	if (!synced && !syncing) {
	    syncing = true;
	    BackgroundThreadPool.run(
		new Runnable() {
		    public void run() {		
			try {
			    compareCollectionWithLocal();

			    syncing = false;
			} catch (Exception e) {
			    e.printStackTrace();
			    Log.error(TAG, "Failed to compare local store with collection!", e);
			    syncing = false;
			}
		    }
		}, BackgroundThreadPool.PRIORITY_BG_SLOW, BackgroundThreadPool.ENQUEUE_BACK);
	}
    }

    private void compareCollectionWithLocal() {
	Log.info(TAG, "Starting comparison of local sources and collection");

        long[] currentIDs;
        long[] storedIDs;
        DiffHelper.DiffResult diffResult;

        // Each of the four passes diffs the store's IDs for a plain type code against the
        // collection's offline IDs and hands the result on under the matching "o"-prefixed code;
        // the stored IDs are sorted before each diff.
        currentIDs = collection.getOfflineAlbumIDs();
        storedIDs = offlineStore.getAllIDsByType("a");
        ArrayHelper.sort(storedIDs);
        diffResult = DiffHelper.diffArrays(storedIDs, currentIDs);
        handleChangesOnMainThread("oa", diffResult.added, diffResult.removed);

        currentIDs = collection.getOfflineArtistIDs();
        storedIDs = offlineStore.getAllIDsByType("r");
        ArrayHelper.sort(storedIDs);
        diffResult = DiffHelper.diffArrays(storedIDs, currentIDs);
        handleChangesOnMainThread("or", diffResult.added, diffResult.removed);

        currentIDs = collection.getOfflineSongIDs();
        storedIDs = offlineStore.getAllIDsByType("t");
        ArrayHelper.sort(storedIDs);
        diffResult = DiffHelper.diffArrays(storedIDs, currentIDs);
        handleChangesOnMainThread("ot", diffResult.added, diffResult.removed);

        currentIDs = collection.getOfflinePlaylistIDs();
        storedIDs = offlineStore.getAllIDsByType("p");
        ArrayHelper.sort(storedIDs);
        diffResult = DiffHelper.diffArrays(storedIDs, currentIDs);
        handleChangesOnMainThread("op", diffResult.added, diffResult.removed);

        synced = true;

	Log.info(TAG, "Finished comparing local to collection");
    }

    /**
     * Empty added or removed arrays are skipped, so an unchanged type causes no store calls and no
     * key refresh.
     */
    private void handleChangesOnMainThread(final String type, final long[] added, final long[] removed) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (added.length > 0)
                    onLibraryCollectionChanged(true, type, added);
                if (removed.length > 0)
                    onLibraryCollectionChanged(false, type, removed);
            }
        });
    }

    public boolean isInSync() {
	return synced;
    }

    // SessionListener
    public void onSessionConnecting() {
    }
    
    public void onSessionReady() {
	// Offline or logged-out sessions are ignored. The store is fetched once and listened to only
	// until it reports ready, the collection listener moves from any previous collection to the
	// current user's, and synced is cleared so the new collection gets compared.
	if (session.isLoggedIn() && !session.isOffline()) {
            if (offlineStore == null)
            {
                offlineStore = OfflineStore.getInstance();
                if (!offlineStore.isReady())
                    offlineStore.addListener(this);
            }
	    synced = false;
            if (collection != null)
                collection.removeListener(this);
	    collection = session.getCurrentUser().getCollection();
	    collection.addListener(this);
	    if (collection.isReady() && offlineStore.isReady()) {
		init();
	    }
	}
    }
    
    public void onSessionError(Exception e) {
    }
    
    // LibraryCollection.Listener
    public void onLibraryCollectionReady() {
	init();
    }
        
    public void onLibraryCollectionChanged(boolean added, String type, long[] ids) {
        // Changes arriving before the store is ready are dropped here, not queued.
        if (!offlineStore.isReady()) {
            Log.warning(TAG, "Ignoring libraryCollectionChange event. Happened before offlineStore ready");
            return;
        }
        
	// Maps the collection's "o"-prefixed codes to the store's plain codes, e.g. "oa" to "a"; any
	// other type ends the call with no store change and no key refresh.
	String type2 = null;
	if ("ot".equals(type)) {
	    type2 = "t";
	} else if ("op".equals(type)) {
	    type2 = "p";
	} else if ("oa".equals(type)) {
	    type2 = "a";
	} else if ("or".equals(type)) {
	    type2 = "r";
	} else {
	    return;
	}
	
	Log.info(TAG, (added ? "Added " : "Removed ") + ids.length + " ids of type " + type2);
	if (added) {
	    for (int i = 0; i < ids.length; i++) {
		long id = ids[i];
		// Every key is built with -1L as its third part, for additions and removals alike.
		String key = SongSourceModel.makeKey(type2, id, -1L);
		offlineStore.put(key);
	    }
	} else {
	    for (int i = 0; i < ids.length; i++) {
		long id = ids[i];
		String key = SongSourceModel.makeKey(type2, id, -1L);
		offlineStore.remove(key);
	    }
	}
	
	if (AudioStore.getInstance().getKeys() != null) {
	    AudioStore.getInstance().getKeys().refresh();
	}
    }

    public void onSourcesChanged(final String type, final long[] ids) {
        if (!offlineStore.isReady()) {
            Log.warning(TAG, "Store isnt ready, deferring onSourcesChanged");
            // Re-posts the same call through EventQueue.invokeLater with 5000, so it keeps
            // retrying until the store reports ready.
            EventQueue.invokeLater(new Runnable() { public void run() { onSourcesChanged(type, ids); } }, 5000);
            return;
        }

	// Only playlist IDs already in the store are refreshed; other types lead only to the key
	// refresh below.
	if ("p".equals(type)) {
	    for (int i = 0; i < ids.length; i++) {
		String key = SongSourceModel.makeKey(type, ids[i], -1L);
		if (offlineStore.has(key)) {
		    // since it has been changed, do a refresh
		    offlineStore.refresh(key);
		}
	    }
	}
	if (AudioStore.getInstance().getKeys() != null) {
	    AudioStore.getInstance().getKeys().refresh();
	}
    }
    

    // OfflineStore.Listener
    public void onOfflineStoreReady() {
  	// The listener is removed after the first ready event, so store readiness triggers init only
  	// once.
  	init();
  	offlineStore.removeListener(this);
    }

    public void onOfflineStoreSourceChanged(String key, String state) {
    }

    public void onOfflineStoreStateChanged(String state) {
    }

    public void onOfflineStoreSourceFetching(String key, int percent, int songsComplete, int songsTotal, int kbps) {
    }
    
}

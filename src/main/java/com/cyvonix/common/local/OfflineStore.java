/*
 * Keeps albums, playlists and songs available offline by coordinating the metadata, audio and
 * image stores through one shared instance. Once the session and both stores report ready, init
 * scans stored records and queues every incomplete source into the pending vector, which
 * pendingKeys indexes by key. fetchResources works on the first pending source: it downloads its
 * songs one at a time, reacting to audio store callbacks, then fetches its images, then marks it
 * complete and removes it. setState derives the store-wide state from missing metadata, the
 * pending queue and the sync flags, and pauses or resumes the sub-stores to match. Each source's
 * offline state is kept as the info string of its metadata record.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongList;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.BackgroundThreadPool;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.ImageServerHelper;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.VectorHelper;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONException;
import rdio.org.json.me.JSONObject;

/**
 * Offline storage of source models and related resources.
 */

public class OfflineStore {
	/**
	 * Store-wide states. setState and updateState compare these with ==, so callers must pass
	 * these constants themselves, not equal strings built elsewhere.
	 */
	public static final String STATE_IDLE = "idle";
	public static final String STATE_FETCHING_METADATA = "metadata";
	public static final String STATE_FETCHING_RESOURCES = "downloading";
	public static final String STATE_PAUSED = "paused";
    /**
     * Per-source states, written as the info string of a metadata record. getSourceState reports
     * NOTSTORED for keys the metadata store neither has nor will have.
     */
    public static final String SOURCE_STATE_COMPLETE = "c";
    public static final String SOURCE_STATE_PLAYABLE = "p";
    public static final String SOURCE_STATE_DOWNLOADING = "d";
    public static final String SOURCE_STATE_NOTSTORED = "x";
	
	public static final boolean FETCH_ARTIST_IMAGES = false;
	
	private static final String TAG = "OfflineStore";
	/**
	 * Delay in milliseconds before the pending queue is copied into pendingModel, so a burst of
	 * queue changes causes one UI update.
	 */
	private static final int DELAY_UPDATE_PENDING_MODEL = 1000;
	
	
	/**
	 * Created lazily. The method is synchronized so two threads cannot each build an instance,
	 * which would register the constructor's listeners twice.
	 */
	public static synchronized OfflineStore getInstance() {
		if (instance == null) {	
			instance = new OfflineStore();
		}
		return instance;
	}
		
	/**
	 * Callbacks for store state, readiness and per-source changes. The fetching callback carries
	 * the key being fetched, the percent done on that source, songs done and songs total for it,
	 * and the transfer rate (0 when images finish).
	 */
	public interface Listener {
		public void onOfflineStoreStateChanged(String state);
		public void onOfflineStoreReady();
		public void onOfflineStoreSourceFetching(String key, int percentage, int soFar, int total, int kbps);
		public void onOfflineStoreSourceChanged(String key, String newState);
	}

	
	private static OfflineStore instance;
	
	/**
	 * syncing decides whether resource downloads may run; setState sets or clears it from
	 * manualSync and automaticSync.
	 */
	private boolean syncing;
	private boolean manualSync;
	private boolean automaticSync;
	/**
	 * Doubles after each failed audio download, up to BACKOFF_TIME_MAX, and resets after a
	 * success: 1000, 2000, 4000 … 512000, then capped at 600000 ms (ten minutes).
	 */
	private int errorBackoffTime = BACKOFF_TIME_DEFAULT;
	private static final int BACKOFF_TIME_DEFAULT = 1000;
	private static final int BACKOFF_TIME_MAX = 10*60*1000;
	/**
	 * init is called from three separate readiness callbacks; these two flags make its scan run
	 * only once.
	 */
	private boolean initializing = false;
	private boolean initialized = false;
	/**
	 * True while an updatePending run is queued, so further requests are absorbed into that one
	 * run.
	 */
	private boolean updatingPendingModel;
	private boolean automaticFetchMetadata;
	/**
	 * Copies the pending queue into pendingModel under the pending lock, then rechecks whether the
	 * current fetching state is finished.
	 */
	private Runnable updatePending = new Runnable() {
		public void run() {
			updatingPendingModel = false;
			Log.info(TAG, "updatePendingModel running");
			synchronized(pending) {
				pendingModel.setList(pending, false);
			}
			updateState();
		}
	};
	
	/**
	 * Scheduled after a backoff wait; it resumes only if the store is still fetching resources, so
	 * a pause or idle reached during the wait is left alone.
	 */
	private Runnable restartResourceFetching = new Runnable() {
		public void run() {
			if (storeState == STATE_FETCHING_RESOURCES) {
				fetchResources();
			}
		}
	};

	// Store state
	public String storeState = STATE_IDLE;
	
	protected ListenerSet listeners = new ListenerSet();

	// Emergent state - figured out from all the pending downloads
	private Vector pending = new Vector(100);
	
	/**
	 * Maps source key to the queued model, used to skip duplicates and to find the exact object to
	 * take out of pending.
	 */
	private Hashtable pendingKeys = new Hashtable(100);
	
	
	// To help service the pending list on the main thread
	// copy all the pending dat to this model and keep in sync
	private ListModel pendingModel = new ListModel() {
		protected Object buildListItemFromJSON(JSONObject obj) throws Exception {
			return null;
		}
	};
	
	// Current state of what we are working on
	private SongSourceModel currentPendingSource;
	/**
	 * currentPendingSong is the first song of the current source not yet fully downloaded; null
	 * means only images or completion remain.
	 */
	private Song currentPendingSong;
	/**
	 * Both song counts are reported relative to completeSongsForCurrentPendingBeforeStart, the
	 * number already downloaded when this source became current.
	 */
	private int songsForCurrentPending;
	private int completeSongsForCurrentPending;
	private int percentOfCurrentSong;
	private int completeSongsForCurrentPendingBeforeStart;
	/**
	 * Makes sure images are requested only once for each current source.
	 */
	private boolean fetchedImagesForCurrent;
	/**
	 * Session-wide totals behind getOverallPercentComplete; they are reset when the store goes
	 * idle with nothing missing.
	 */
	private int totalSongCount;
	private int downloadedSongCount;
	/**
	 * Wall-clock time in milliseconds before which fetchResources will not start a new download
	 * after a failure.
	 */
	private long pauseUntilTime;
	
	// records keys that we have refreshed this session
	private Hashtable forceRefreshedSourceKeys = new Hashtable(10);
	
	
    // Blocks stored sub stores
	private ImageStore imageStore;
    private MetadataStore metadataStore;
    private AudioStore audioStore;
	
    // cached filters by type
	private Hashtable filtersByType;
	
	/**
	 * CTOR
	 */
	private OfflineStore() {
		// Each readiness callback calls init, and init checks all its conditions itself, so it
		// does not matter which store or the session becomes ready last.
		imageStore = ImageStore.getInstance();
		metadataStore = MetadataStore.getInstance();
		metadataStore.addListener(new MetadataStore.Listener() {
			public void onMetadataStoreModelAvailable(SongSourceModel model) {
				onNewSourceAdded(model);
			}
			public void onMetadataStoreReady() {
				init();
			}
		});
		audioStore = AudioStore.getInstance();
		audioStore.addListener(new AudioStore.Listener() {
			public void onAudioStoreInitialized() {
				init();
			}
			public void onAudioStoreProgress(Song song, int percentSoFar, int kbps) {
				onAudioDownloadProgress(song.getID(), percentSoFar, kbps);
			}
			public void onAudioStoreInvalidKeySet() {
			}
			public void onAudioStoreDownloadNotAllowed(Song song) {
				onAudioDownloadNotAllowed(song.getID());
			}
			public void onAudioStoreDownloadEnded(Song song, boolean downloaded) {
				onAudioDownloadEnded(song.getID(), downloaded);
			}
			// Finding the parent source of each song reads the metadata store record by record, so
			// it runs on the slow background pool.
			public void onAudioStoreWrongSongVersions(final Vector songIDs) {
				BackgroundThreadPool.run(new Runnable() {
					public void run() {
						onSongIDsNeedRedownloading(songIDs);
					}
				}, BackgroundThreadPool.PRIORITY_BG_SLOW);
			}
			public void onAudioStoreBeginMigration() {
			}
			public void onAudioStoreEndMigration() {
			}
		});
		filtersByType = new Hashtable(10);
		
		Session session = Session.getInstance();
		session.addListener(new Session.SessionListener() {
			public void onSessionConnecting() {}
			public void onSessionReady() {
				init();
			}
			public void onSessionError(Exception e) {	
			}
		});
		// Passing STATE_IDLE makes setState work out the real starting state.
		setState(STATE_IDLE);
	}
	
	/**
	 * Start talking to all offline stores and constructing state
	 */
	public void init() {
		
		// Each early return here is retried when the next readiness callback calls init again.
		if (Session.getInstance().isConnecting()) {
			return;
		}
		if (!audioStore.isReady() || !metadataStore.isReady()) {
			return;
		}
		if (initializing || initialized) { 
			return;
		}
		
		initializing = true;
		Log.info(TAG, "Initializing");
		
		// The queue is emptied before the scan below rebuilds it from the stored records.
		synchronized(pending) {
			pendingModel.list.removeAllElements();
			pending.removeAllElements();
			pendingKeys.clear();
		}

		if (Session.getInstance().isLoggedIn()) {
			//check metadataStore listing for potentially failed source keys
			// will check if resource is missing for key
			// if so, will throw resource back into pending
			
			// listen for incomplete resources.
			metadataStore.filter(new FileStore.Filter() {
				// Runs once for each stored record. It always returns null, because the scan
				// queues work as a side effect and builds no result list.
				public Object filter(FileRecord record) {
					String info = record.getInfo();
					String key = record.getKey();
					String type = SongSourceModel.getTypeFromKey(key);
					if (SOURCE_STATE_PLAYABLE.equals(info)) {Log.info(TAG, "FOUND PLAYABLE " + info + " " + key);}
					else if (SOURCE_STATE_COMPLETE.equals(info)) {Log.info(TAG, "FOUND COMPLETE " + info + " " + key);}
					else if (SOURCE_STATE_DOWNLOADING.equals(info)) {Log.info(TAG, "FOUND DOWNLOADING " + info + " " + key);}
					
					// A ready record counts as incomplete unless its info is exactly COMPLETE; a
					// record marked playable ("p") or with no info is queued again, one marked "c"
					// is not.
					if (record.isReady() && (info == null || !info.equals(SOURCE_STATE_COMPLETE))) {
						final SongSourceModel source = metadataStore.get(key);
						if (source != null) {
							Log.info(TAG, "Redownloading related resources for " + source.getName() + " record key: " + record.getKey() + " source key: " + source.getKey());
							// onIncompleteSource is posted to the event queue instead of running
							// inside the filter callback; Thread.yield gives other threads a turn
							// during a long scan.
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									onIncompleteSource(source);		
								}
							});
							Thread.yield();
						} else {
							// unable to instantiate key
							Log.warning(TAG, "Unable to instantiate model for " + key);
							// The record exists but no model could be built from it, so it is
							// removed and fetched again, at most once per key.
							forceRefreshOnce(key);
						}
					}
					
					return null;
				}
		
				public void complete(Vector unused) {
					Log.info(TAG, "Done checking incomplete stored sources");
					// Set before the queued work runs, because updatePendingModel does nothing
					// until initialized is true.
					initialized = true;
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							updatePendingModel();
							countTotalPendingSongs();
						}
					});
					notifyReady();
					updateStateOnMainThread();
				}
			});
			
		} else {
			initialized = true;
			notifyReady();
		}
		
		
	}
	
	/**
	 * Rebuilds the session total from the queue. A pending song counts once; in an album or
	 * playlist, a song counts if it can sync offline, is not fully downloaded, and the source is a
	 * playlist or the metadata store will hold the song. Example: an album with 10 tracks, 3
	 * downloaded and 1 not syncable adds 6.
	 */
	private void countTotalPendingSongs() {
		totalSongCount = 0;
		downloadedSongCount = 0;
		
		Enumeration e = pending.elements();
		while (e.hasMoreElements()) {
			SongSourceModel source = (SongSourceModel)e.nextElement();
			
			boolean playlist = (source instanceof Playlist);
			
			if (source instanceof Song) {
				totalSongCount++;
			} else {
				SongList songList = source.getSongs();
				if (songList != null && songList.list != null) {
					Enumeration songEnum = songList.list.elements();
					while (songEnum.hasMoreElements()) {
						Song song = (Song)songEnum.nextElement();
						boolean complete = audioStore.hasFullyDownloaded(song.getID());
						
						if (song.canSyncOffline() && ((playlist && !complete) || (metadataStore.willHave(song) && !complete))) {
							totalSongCount++;
						}
					}
				}
			}
		}
		Log.info(TAG, "countTotalPendingSongs found " + totalSongCount + " total songs to be downloaded");
		
	}
	
	/**
	 * Stop doing that background loading
	 */
	public void shutdown() {
		
		Log.info(TAG, "Shutting down");

		// Clears syncing through setManualSync, which also recomputes the state.
		setManualSync(false);
	}
	
	public boolean isReady() {
		return metadataStore != null && metadataStore.isReady() && audioStore != null && audioStore.isReady(); 
	}

	/**
	 * Check if sync is running
	 */
	public boolean isSyncing() {
		return syncing;
	}

	/**
	 * Check if sync was triggered manually
	 */
	public boolean isManualSync() {
		return manualSync;
	}
	
	/**
	 * Sets syncing from the argument, then lets setState recompute the state with it.
	 */
	public void setManualSync(boolean sync) {
		manualSync = true;
		syncing = sync;
		setState(STATE_IDLE);		
	}
	
	public boolean isAutomaticSync() {
		return automaticSync;
	}

	public void setAutomaticSync(boolean sync) {
		if (automaticSync != sync) {
			Log.info(TAG, "Automatic sync enabled = " + sync);
		}
		automaticSync = sync;
		// Recomputing right away means that enabling automatic sync starts downloading at once
		// when metadata or resources are missing.
		setState(STATE_IDLE);
	}
	
	public boolean isAutomaticFetchMetadata() {
		return automaticFetchMetadata;
	}
	
	public void setAutomaticFetchMetadata(boolean sync) {
		automaticFetchMetadata = sync;
		setState(STATE_IDLE);
	}
	
	/**
	 * Get current state, with no pending items this will be idle.
	 */
	public String getState() {
		return storeState;
	}
	
	/**
	 * STATE_IDLE means "recompute": missing metadata with automatic metadata fetch or syncing
	 * gives FETCHING_METADATA (audio paused); otherwise pending sources while syncing give
	 * FETCHING_RESOURCES; nothing missing stays IDLE and resets the flags and counters; anything
	 * else gives PAUSED. Any other state is applied as given. Example: metadata complete, two
	 * pending sources, automatic sync on, manual sync off, so syncing becomes true and the state
	 * becomes FETCHING_RESOURCES.
	 */
	private void setState(String theState) {
		synchronized (pending) {
			if (theState == STATE_IDLE) {
				Log.info(TAG, "New state is idle");

				boolean missingMetadata = metadataStore.needsFetching();
				
				boolean missingResources = pending.size() > 0;

				// The pending model is loaded only when metadata is missing, the queue is empty
				// and no load is already running.
				if (missingMetadata && !missingResources && !pendingModel.isLoading()) {
					// Only hydrate the pending model if we are missing metadata and nothing else is happening
					pendingModel.load();
					
				}
								
				if (!manualSync && automaticSync && (missingResources || missingMetadata)) {
					Log.info(TAG, "Automatic sync activating");
					syncing = true;
				} else {
					// With manualSync set, syncing keeps whatever value it already has.
					if (!manualSync && !automaticSync) {
						Log.info(TAG, "Sync stopped");
						syncing = false;
					}
				}
				
				if (missingMetadata && (automaticFetchMetadata || syncing)) {
					metadataStore.setFetchingPaused(false);
					audioStore.setPaused(true);
					theState = STATE_FETCHING_METADATA;
				} else {
					if (missingResources && syncing) {
						metadataStore.setFetchingPaused(false);
						audioStore.setPaused(false);
						theState = STATE_FETCHING_RESOURCES;
					} else {
						// All work is done, so manual sync ends and the session counters start
						// again from zero.
						if (!missingResources && !missingMetadata) {
							metadataStore.setFetchingPaused(true);
							audioStore.setPaused(true);
							manualSync = false;
							syncing = false;
							totalSongCount = 0;
							downloadedSongCount = 0;
						} else {
							theState = STATE_PAUSED;
						}
					}
				}
			}
			

			// Listeners and side effects run only on an actual change, so setting the current
			// state again does nothing.
			if (theState != storeState) {
				storeState = theState;
				Log.info(TAG, "Letting listeners know of our new state");
				listeners.apply(new ListenerSet.Action() {
					public void apply(Object observer, Object value) throws Exception {
						((Listener)observer).onOfflineStoreStateChanged((String)value);
					}
				}, theState);
				
				if (theState == STATE_PAUSED) {
					metadataStore.setFetchingPaused(true);
					audioStore.setPaused(true);
					// Pausing also stops the song download in progress, not just future ones.
					if (currentPendingSong != null) {
						// Stops in-progress audio download
						audioStore.cancelDownload(currentPendingSong.getID());
					}
				} else if (theState == STATE_FETCHING_RESOURCES) {
					fetchResources();
				}
			}
		}
	}
	
	/**
	 * Moves FETCHING_METADATA to IDLE once nothing needs fetching, and FETCHING_RESOURCES to IDLE
	 * once the queue is empty; setState then recomputes. A state left unchanged is a no-op in
	 * setState.
	 */
	private void updateState() {
		synchronized (pending) {
			String state = storeState;
			Log.info(TAG, "updateState triggered, store state is: " + state);

			if (state == STATE_FETCHING_METADATA) {
				if (!metadataStore.needsFetching()) {
					state = STATE_IDLE;
				}
			}
			if (state == STATE_FETCHING_RESOURCES) {
				if (pending.size() == 0) {
					state = STATE_IDLE;
				}
			}
			setState(state);
		}
	}
	
	/**
	 * Queue work to update offlinestore state on main thread.
	 */
	private void updateStateOnMainThread() {
		// Runs updateState later on the event queue instead of on the calling thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				updateState();
			}
		});
	}
	
	/**
	 * A source is playable when its state is complete or playable, that is when at least part of
	 * it is downloaded.
	 */
	public boolean isPlayable(SongSourceModel source) {
		String sourceState = getSourceState(source);
		return SOURCE_STATE_COMPLETE.equals(sourceState) || SOURCE_STATE_PLAYABLE.equals(sourceState);
	}
	
	public boolean isDownloading(SongSourceModel source) {
		String sourceState = getSourceState(source);
		return SOURCE_STATE_DOWNLOADING.equals(sourceState);
	}

	public boolean isComplete(SongSourceModel source) {
		String sourceState = getSourceState(source);
		return SOURCE_STATE_COMPLETE.equals(sourceState);
	}
	
	public boolean isPlayable(String key) {
		String sourceState = getSourceState(key);
		return SOURCE_STATE_COMPLETE.equals(sourceState) || SOURCE_STATE_PLAYABLE.equals(sourceState);
	}
	
	public boolean isDownloading(String key) {
		String sourceState = getSourceState(key);
		return SOURCE_STATE_DOWNLOADING.equals(sourceState);
	}
	
	public boolean isComplete(String key) {
		String sourceState = getSourceState(key);
		return SOURCE_STATE_COMPLETE.equals(sourceState);
	}
	
	/**
	 * Albums and artists are looked up by their plain keys. A song checks its audio first: fully
	 * ready to stream gives COMPLETE, partly stored gives DOWNLOADING, anything else falls back to
	 * its metadata record. A null model is NOTSTORED.
	 */
	public String getSourceState(SongSourceModel sourceModel) {
		String state = SOURCE_STATE_NOTSTORED;
		
		if (sourceModel instanceof Album) {
			Album album = (Album)sourceModel;
			
			state = getSourceState(album.getPlainKey());  // searches for a playable state
			
		} else if (sourceModel instanceof Song) {
			// look up audio state for this particular song, falling back to the metadata state
			Song song = (Song)sourceModel;
			if (audioStore.isReadyToStream(song)) {
				state = SOURCE_STATE_COMPLETE;
				
			} else if (audioStore.has(song)) {
				state = SOURCE_STATE_DOWNLOADING;
			} else {
				state = getSourceState(song.getKey());
			}
		} else if (sourceModel instanceof Artist) {
			Artist artist = (Artist)sourceModel;
			
			state = getSourceState(artist.getPlainKey());  // searches for a playable state	
		} else if (sourceModel == null) {
			return SOURCE_STATE_NOTSTORED;
		} else {		
			state = getSourceState(sourceModel.getKey());
		}
		
		return state;
	}
		
	/**
	 * Holds the metadataStore lock so reading the info and writing it back happen together. A
	 * stored record with missing or empty info is rewritten as DOWNLOADING, so this lookup can
	 * write to the store.
	 */
	public String getSourceState(String key) {
		String state = SOURCE_STATE_NOTSTORED;  
		
		synchronized (metadataStore) {
			if (metadataStore.has(key)) {
				state = metadataStore.getInfo(key);
				if (state == null || state.length() == 0) {
					state = SOURCE_STATE_DOWNLOADING;  // records without a state are treated as downloading
					metadataStore.setInfo(key, state);
				}
			} else if (metadataStore.willHave(key)) {
				// Keys that were put but have not arrived yet count as downloading.
				state = SOURCE_STATE_DOWNLOADING;
			} 
 		}
		return state;
	}

	
	public boolean has(SongSourceModel source) {
		return !SOURCE_STATE_NOTSTORED.equals(getSourceState(source));
	}
	
	public boolean has(String key) {
		return !SOURCE_STATE_NOTSTORED.equals(getSourceState(key));
	}
			
	/**
	 * Get a list of the stored IDs for a given type.
	 */
	public long[] getAllIDsByType(String type) {
		 // Only logs a warning when the store is not ready; the query still runs.
		 if (!metadataStore.isReady()) {
			 Log.warning(TAG, "getAllIDsByType called before store ready");
		 } 
		 return metadataStore.getAllIDsByType(type);
	}

	public ListModel getPending() {
		return pendingModel;
	}
	
	public int getTotalSongsThisSession() {
		return totalSongCount;
	}
	
	public int getDownloadedSongsThisSession() {
		// Raises the total when the downloaded count has passed it, so the reported done count
		// never exceeds the total.
		if (downloadedSongCount > totalSongCount) {
			totalSongCount = downloadedSongCount;
		}
		return downloadedSongCount;
	}
	
	/**
	 * Each finished song counts as 100 units plus the current song's percent, divided by the
	 * total. Example: 10 total, 3 done, current song at 50% gives (300 + 50) / 10 = 35. An equal
	 * count or a zero total gives 100; a downloaded count above the total is clamped and gives 99.
	 */
	public int getOverallPercentComplete() {
		int percentage;
		
		if (downloadedSongCount == totalSongCount || totalSongCount == 0) {
			percentage = 100;
		} else {
			if (downloadedSongCount > totalSongCount) {
				downloadedSongCount = totalSongCount;
				percentage = 99;
			} else {
		  		float overalPercentageDone = (downloadedSongCount * 100) + percentOfCurrentSong;
		  		percentage = (int)(overalPercentageDone / totalSongCount);
			}
		}
		return percentage;
	}
	
	
	/**
	 * Get a list model with all models of the requested type, like "a" for album in the store
	 * @param type
	 */
	public ListModel getAllModelsByType(String type) {
		// The cached filter for the type keeps only records marked complete or playable.
		return metadataStore.getWithFilter(getFilterForType(type));
	}

    public void getAllModelsByType(String type, ListModel listModel) {
        if (listModel == null) {
            Log.error(TAG, "Must pass target to getAllModelsByType");
        }
        // Same query, but results are delivered into the caller's list model.
        metadataStore.getWithFilter(getFilterForType(type), listModel);
    }

	
	public Song getPendingSong() {
		return currentPendingSong;
	}
	
	public int getPendingSongProgress() {
		return percentOfCurrentSong;
	}
	
	/**
	 * Return sorted albums of an artist
	 * @param id artist ID
	 * @return albums 
	 */
	public ListModel getAlbumsByArtist(final long id) {
		// Returns a model whose load() runs the lookup again, so reloading it refreshes the album
		// list; it is loaded once before being returned.
		if (!metadataStore.isReady()) {
			Log.warning(TAG, "getAllModelsByType called before store ready");
		}
		
		ListModel model = new ListModel() {
			protected Object buildListItemFromJSON(JSONObject obj) throws Exception {
				return null;
			}
			
			public void load() {
				super.load();
				
				getAlbumsByArtist(id, this);	
			}

		};
		
		model.load();
		
		return model;
	}
		
	public void getAlbumsByArtist(final long id, final ListModel target) {
		if (!metadataStore.isReady()) {
			Log.warning(TAG, "getAllModelsByType called before store ready");
		}
		if (target == null) {
			Log.error(TAG, "getAlbumsByArtist called with null target");
		}
		Log.info(TAG, "Fetching albums by artist");
		// Runs at the front of the quick background queue, and the sorted results are handed to
		// target on the event queue.
		BackgroundThreadPool.run(new Runnable() {
			public void run() {
				final Vector list = new Vector();
				try {
					
					// Look in the store for the artist's album IDs.
					Artist artist;
					long[] albums;
					int albumCount = 0;
	
					// The album IDs come from the artist record. When the artist has none, every
					// stored album is scanned for a matching artist ID, and the matches are packed
					// to the front of albumIDs. Example: [5, 7, 9] with 7 and 9 matching becomes
					// [7, 9, 9] with albumCount 2, so albums = [7, 9].
					artist = (Artist)metadataStore.get(SongSourceModel.makeKey("r", id, -1L));
					if (artist != null) {
						albums = artist.getAlbumIDs();
						if (albums == null){
							long[] albumIDs = metadataStore.getAllIDsByType("a");
							for (int i=0; i<albumIDs.length; ++i){
								Album album = (Album)metadataStore.get(SongSourceModel.makeKey("a", albumIDs[i], -1L));
								if (album.getArtistID()==id){
									albumIDs[albumCount] = albumIDs[i];
									++albumCount;
								}
							}
							if (albumCount > 0){
								albums = new long[albumCount];
								for (int i=0; i<albumCount; ++i){
									albums[i] = albumIDs[i];
								}
							}
						}		
						if (albums!=null){
							for (int i = 0; i < albums.length; ++i) {
								// getPlayable(String) drops albums that are not playable or have
								// no playable songs left, so only usable albums reach the list.
								Album album = (Album)getPlayable(SongSourceModel.makeKey("a", albums[i], -1L));
								if (album != null) {
									list.addElement(album);
								}
							}	
						}
					}
					
				} catch (Throwable e) {
					Log.error(TAG, "Failed at getAlbumsByArtist for " + id);
					// The error is flagged on target, but the albums collected so far are still
					// delivered below.
					target.setHasErrors(true);
				}
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						if (list.size() == 0) {
							Log.warning(TAG, "Uhoh, no albums for artist " + id + ". This isnt supposed to happen. Resetting.");
							// Marking the artist record as downloading takes it out of the
							// complete/playable results of the type filters.
							metadataStore.setInfo(SongSourceModel.makeKey("r", id, -1L), SOURCE_STATE_DOWNLOADING);
						}
						Vector sortedAlbums = VectorHelper.sort(list, SongSourceModel.NAME_COMPARATOR);
						target.loadedFromFileStore(sortedAlbums);
					}
				});
			}
		}, BackgroundThreadPool.PRIORITY_BG_QUICK, BackgroundThreadPool.ENQUEUE_FRONT);
	}
	

	/**
	 * Loads asynchronously and returns without loading anything when the key is not playable. The
	 * raw JSON is read through a temporary SongSourceModel, unplayable entries are removed from
	 * its "tracks" array, and the JSON is then handed to the caller's model.
	 */
	public void getPlayable(SongSourceModel source) {
		if (!metadataStore.isReady()) {
			Log.warning(TAG, "getAlbumWithOfflineSongs called before store ready");
		}
		
		final SongSourceModel model = source;
		final String key;
		
		if (source instanceof Album) {
			Album album = (Album)source;
			key = album.getPlainKey();  // get the plain album key
		} else {
			key = source.getKey();
		}	
		
		if (!isPlayable(key)) {
			Log.warning(TAG, key + " is not playable offline");
			return;
		}
		
		final String s = key;
	
		metadataStore.get(key, new SongSourceModel(source.getType()) {
			public void loadedFromFileStore(JSONObject obj) {
				Log.info(TAG, "Loading " + s + " from filestore");
				
				if (obj.has("tracks")) {
					try {
						filterPlayableSongs(obj.getJSONArray("tracks"));
					} catch (Exception ex) {
						Log.error(TAG, "Could not filter tracks", ex);
					}
				}
								
				model.loadedFromFileStore(obj);
			}
		});	
	}
	
	/**
	 * Loads synchronously. It returns null when the key is not playable or cannot be loaded, or
	 * when no songs are left; otherwise it returns the model with unplayable songs removed, and an
	 * album comes back retyped as "al" for the current user.
	 */
	public SongSourceModel getPlayable(String key) {
		if (!metadataStore.isReady()) {
			Log.warning(TAG, "getAlbumWithOfflineSongs called before store ready");
		} 
		
		SongSourceModel sourceModel = null;
		
		if (!isPlayable(key)) {
			Log.warning(TAG, key + " is not playable offline");
		} else {
			sourceModel = metadataStore.get(key);
			if (sourceModel != null) {
				SongList songList = sourceModel.getSongs();
				filterPlayableSongs(sourceModel);
				
				// If we retrieve an album, convert it to an "al" key type
				// because this is the user's local album version, which may 
				// be missing songs
				if (sourceModel instanceof Album) {
					((Album)sourceModel).updateType("al", sourceModel.getID(), Session.getInstance().getCurrentUser().getID());
				}
				
				if (songList == null || songList.list == null || songList.list.size() == 0) {
					Log.warning(TAG, key + " is not playable, excluding from list");
					sourceModel = null;
				}
			}
		}
		
		return sourceModel;
	}
	
	
	// Check if song is offline syncable
	// or local
	private void filterPlayableSongs(SongSourceModel source) {
		SongList songList = source.getSongs();
		if (songList != null && songList.list != null) {
			Vector songs = songList.list;
			for (int i=songs.size() - 1; i>=0; i--) {
				Song song = (Song)songs.elementAt(i);
				
				boolean isComplete = 
							source instanceof Playlist && AudioStore.getInstance().hasFullyDownloaded(song.getID()); 
					
				if (song == null || !song.canSyncOffline() || isPlayable(song.getKey()) || audioStore.isReadyToStream(song.getID()) || isComplete) {
					// Cool
				} else {
					Log.warning(TAG, "Removing song " + song + ". State is: " + getSourceState(song) + ", not ready to play: " + song.canSyncOffline() + " -- " + isPlayable(song.getKey()) + " -- " + audioStore.isReadyToStream(song.getID()));
					songs.removeElementAt(i);
				}
			}
		}
	}
	
	/**
	 * Removes track entries whose key is not playable and whose audio is not ready to stream,
	 * walking backwards for the same reason. A JSONException stops the loop; entries removed
	 * before it stay removed.
	 */
	private void filterPlayableSongs(JSONArray songs) {
		try {
			if (songs != null) {
				for (int i=songs.length() - 1; i>=0; i--) {
					long songID = songs.getJSONObject(i).getLong("id");
					String key = SongSourceModel.makeKey("t", songID, -1L);
					if (!isPlayable(key) && !audioStore.isReadyToStream(songID)) {
						songs.remove(i);
					}
				}
			}
		} catch (JSONException ex) {
			Log.error(TAG, "filterPlayableSongs failed", ex);
		}
	}
		
	/**
	 * Reference count putting a source of metadata into the store.
	 * @param key source key
	 */
	public void put(String key) {
		if (!metadataStore.isReady()) {
			Log.error(TAG, "Cannot put " + key + " until store is ready");
		} else {						
			// A key already tracked is not put again, so listeners hear DOWNLOADING only the first
			// time; updateState runs either way.
			if (!metadataStore.willHave(key)) {
				metadataStore.put(key);
				notifyOfflineStoreChanged(key, SOURCE_STATE_DOWNLOADING);
				// Refreshes the audio store's key set, if it has one, after each new source.
				if (audioStore.getKeys()!=null){
					audioStore.getKeys().refresh();
				}
			}
			updateState();
		} 
	}
	
	
	public void refresh(String key) {
		if (!metadataStore.isReady()) {
			Log.error(TAG, "Cannot put " + key + " until store is ready");
		} else if (metadataStore.willHave(key)) {
			
			Log.info(TAG, "Refreshing " + key);
			
			// Removing and then putting the same key makes the metadata store fetch the source
			// again; only keys the store already tracks are refreshed.
			metadataStore.remove(key);
			metadataStore.put(key);
			if (audioStore.getKeys()!=null){
				audioStore.getKeys().refresh();
			}
			updateState();
		} 
	}
		
	
	/**
	 * The first call for a key schedules refresh on the event queue; later calls only log. This
	 * keeps a source that still looks broken after refetching from being refetched over and over.
	 */
	private void forceRefreshOnce(final String key) {
		if (!forceRefreshedSourceKeys.containsKey(key)) {
			
			Log.info(TAG, "Throwing away source " + key + " and redownloading it.");
			
			forceRefreshedSourceKeys.put(key, key);
			
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					refresh(key);
				}
			});
		} else {
			Log.info(TAG, "Already refreshed " + key + " once this session");
		}
	}
	
	
	/**
	 * Remove a source of Metadata and all its images from the store.
	 * @param source
	 */
	public void remove(SongSourceModel source) {
		this.remove(source.getKey());
	}

	/**
	 * Remove a source of Metadata and all its images from the store.
	 * @param key
	 */
	public void remove(String key) {
		if (!metadataStore.isReady()) {
			Log.error(TAG, "Cannot remove " + key + " until store is ready");
		} else {
			Log.info(TAG, "Removing " + key);
			release(key);
			if (metadataStore.willHave(key)) {
				notifyOfflineStoreChanged(key, SOURCE_STATE_NOTSTORED);
				metadataStore.remove(key);
			}
			updateState();
		}
	}
	
	/**
	 * Release a source of Metadata and all its resources (images)
	 * if no longer retained.
	 * @param key
	 */
	private void release(String key) {
		if (!metadataStore.isReady()) {
			Log.error(TAG, "Cannot release " + key + " until store is ready");
		} else {
			Log.info(TAG, "Releasing " + key);
			try {
				int count = metadataStore.getRetainCount(key);
				if (count <= 1) {
					notifyOfflineStoreChanged(key, SOURCE_STATE_NOTSTORED);
					SongSourceModel source;
					Log.info(TAG, "Releasing related resources for " + key);
					source = metadataStore.get(key);
					
					if (source != null) {
						releaseResources(source);
					}
					
				}
			} catch (Exception ex) {
				Log.error(TAG, "Error releasing key " + key);
			}
			
			metadataStore.release(key);
		}
	}
	
	// Delete everything.  WARNING
	public void clear() {
		metadataStore.clear();
		audioStore.clear();
		imageStore.clearCache();

		synchronized (pending) {
		 	pending.removeAllElements();
		 	pendingKeys.clear();
			pendingModel.list.removeAllElements();
 			currentPendingSource = null;
			currentPendingSong = null;
		}
	}
	
	
	/**
	 * Listeners    
	 */
	public void addListener(Listener listener) {
	    listeners.addListener(listener);
	}  

	public void removeListener(Listener listener) {
	    listeners.removeListener(listener);
	}
			
	/**
	 * Let listeners know the store is ready
	 */
	protected void notifyReady() {
		// Fired once init has finished, whether or not a user is logged in.
		listeners.apply(new ListenerSet.Action() {
			public void apply(Object observer, Object value) throws Exception {
				((Listener)observer).onOfflineStoreReady();
			}
		}, null);
	}

	/**
	 * Send out notification that source rep changed
	 * @param key
	 */
	protected void notifyOfflineStoreChanged(final String key, final String state) {
		// Tells listeners the offline state of one source key changed.
		listeners.apply(new ListenerSet.Action() {
			public void apply(Object observer, Object value) throws Exception {
				((Listener)observer).onOfflineStoreSourceChanged(key, state);
			}
		}, null);
	}
	
	/**
	 * Let fetch progress listeners know how it is going
     * playlist or track key
	 */
	private void notifyFetchProgress(final String key, final int percentage, final int soFar, final int total, final int kbps) {
		// Reports download progress for the current playlist or track key.
		listeners.apply(new ListenerSet.Action() {
			public void apply(Object observer, Object value) throws Exception {
				((Listener)observer).onOfflineStoreSourceFetching(key, percentage, soFar, total, kbps);
			}
		}, null);
	}

	
	// Internal tracking	
	
    
    /**
     * Called from the metadata store when a source is added.
     */
    private void onNewSourceAdded(SongSourceModel model) {
        Vector uniqueImages = getUniqueImagesForSource(model);
        imageStore.retainImages(uniqueImages);
        
        // claim additional interest in any audio
        if (model instanceof Song && ((Song)model).canSyncOffline()) {
            audioStore.willHaveAudioForSong((Song)model);
        		if (!pendingKeys.containsKey(model.getKey())) {
					totalSongCount++;
					Log.info(TAG, "queued new track for download: "+model.getName()+", count: "+totalSongCount);
				}
        } else if (model instanceof Playlist) {
        	audioStore.willHaveAudioForSongs(model.getSongs().list);
			totalSongCount += model.getLength();
			Log.info(TAG, "queued new playlist ("+model.getLength()+") for download: "+model.getName()+", count: "+totalSongCount);
        }
		
		onIncompleteSource(model);

		updateState();
    }
	
	
	/**
	 * Called as model is up for background fetching
	 * @param model
	 */
	private void onIncompleteSource(SongSourceModel model) {
		
		String key = model.getKey();
		
		Log.info(TAG, "onIncompleteSource " + key + " "+ model );
		
		if (model instanceof Song) {
			Song song = (Song)model;
			
			// Download the album and then the user will get the song first in the album
			String albumKey = SongSourceModel.makeKey("a", song.getAlbumID(), -1L);
			synchronized (pending) {
				// The album has to be in the metadata store already; otherwise nothing is queued
				// for this song.
				if (!pendingKeys.containsKey(albumKey) && metadataStore.has(albumKey)) {
					Album album = (Album)metadataStore.get(albumKey);
					if (album == null) {
						Log.error(TAG, "Uh, store thinks it has a key, but actually doesnt. Refreshing.");
						forceRefreshOnce(albumKey);						
					} else {						
						pendingKeys.put(albumKey, album);
						if (syncing) {
							pending.addElement(album);
						} else {
							pending.insertElementAt(album, 0); // jump the queue
						}
						updatePendingModel();
					}
				}					
			}
			
		} else if (	model instanceof Playlist 
			||          model instanceof Album) {
			
			if (!isDownloading(model) && !SOURCE_STATE_PLAYABLE.equals(getSourceState(model))) {		
				metadataStore.setInfo(key, SOURCE_STATE_DOWNLOADING); // need this to be downloading to download images, etc.
			}
			
			synchronized (pending) {
				if (!pendingKeys.containsKey(key)) {
					pendingKeys.put(key, model);
					pending.addElement(model);
					// Registers interest in every song's audio when the source first enters the
					// queue.
					audioStore.willHaveAudioForSongs(model.getSongs().list);
				}					
			}
			updatePendingModel();	
		} else if (model instanceof Artist) {
			// Nothing to fetch for artists
			
		} else {
			Log.error(TAG, "Err, no idea how to offline " + model);		    
		}
	}
	
	
	/**
	 * Albums are queued and found under their plain key. The object stored in pendingKeys is the
	 * one taken out of pending, so the vector loses that exact element.
	 */
	private void removePending(SongSourceModel model) {
		
		Log.info(TAG, "removePending " + model);
		
		
		String key = model.getKey();
		
		if (model instanceof Album) {
			Album album = (Album)model;
			key = album.getPlainKey(); // get the plain album key.
		}
		
		if (model instanceof Playlist 
			|| model instanceof Album) {
			
			synchronized (pending) {
				if (pendingKeys.containsKey(key)) {
					Object removed = pendingKeys.remove(key);
					pending.removeElement(removed);					
				} else {
					Log.warning(TAG, "Attempted to remove from pending, but was not there" + model);
				}
			}
			updatePendingModel();
		} else {
			Log.error(TAG, "removePending called with unexpected value " + model);
		}
	}
	
	/**
	 * Mirror to a list model for UI
	 */
	private void updatePendingModel() {
		
		// Does nothing before initialized; init's completion schedules the first mirror.
		if (!updatingPendingModel && initialized) {
			updatingPendingModel = true;
			EventQueue.invokeLater(updatePending, DELAY_UPDATE_PENDING_MODEL);
		} else {
			Log.info(TAG, "updatePendingModel deferred");
		}
		
	}
	
	/**
	 * Counts the first pending source's syncable songs (any song for a playlist, otherwise songs
	 * the metadata store will hold). Songs already fully downloaded count as complete and have
	 * their records upgraded to COMPLETE; the first song not downloaded becomes
	 * currentPendingSong.
	 */
	private void updateCurrentPendingSource() {
		
		// needs to update even on a song in a playlist complete.
		// because it may be the beginning of a new playlist
		SongSourceModel newSource = null;
		
		synchronized (pending) {
			if (pending.size() > 0) {
				newSource = (SongSourceModel)pending.firstElement();
			}
		}
		
		currentPendingSong = null;
		songsForCurrentPending = 0;
		completeSongsForCurrentPending = 0;
		int unsyncableSongs = 0;
		
		if (newSource != null) {
			SongList songList = newSource.getSongs();
			boolean playlist = (newSource instanceof Playlist);
			if (songList != null && songList.list != null) {
				Enumeration e = songList.list.elements();
				while (e.hasMoreElements()) {
					Song song = (Song)e.nextElement();
					if (song.canSyncOffline() &&
						(playlist || metadataStore.willHave(song))) {
						songsForCurrentPending++;
						if (audioStore.hasFullyDownloaded(song.getID())) {
						String songstring = song.getKey();
							if (metadataStore.has(songstring) && !SOURCE_STATE_COMPLETE.equals(metadataStore.getInfo(songstring))){
								metadataStore.setInfo(songstring, SOURCE_STATE_COMPLETE);
							}
							completeSongsForCurrentPending++;
						} else if (currentPendingSong == null) {
							currentPendingSong = song;
						}
					} else {
						Log.info(TAG, "Song " + song.getName() + " can't be offline synced");
						unsyncableSongs++;
					}
				}
			}
			
			// The source has songs, but none can sync, so its metadata may be stale; it is
			// refetched once.
			if (unsyncableSongs > 0 && completeSongsForCurrentPending == 0 && songsForCurrentPending == 0) {
				String key = newSource.getKey();
					Log.info(TAG, "Source " + key + " has no offline syncable songs. Throwing away model just in case it is out of date.");
					forceRefreshOnce(key);
			}
		}
	
		// The baseline is taken only when a new source becomes current. Example: 12 syncable songs
		// with 4 already downloaded gives 0/8; after 2 more downloads, a later call gives 6 − 4 =
		// 2 of 8.
		if (newSource != currentPendingSource) {
			currentPendingSource = newSource;
			fetchedImagesForCurrent = false;
 			completeSongsForCurrentPendingBeforeStart = completeSongsForCurrentPending;
		}
	
		completeSongsForCurrentPending -= completeSongsForCurrentPendingBeforeStart;
		songsForCurrentPending -= completeSongsForCurrentPendingBeforeStart;
		
		Log.info(TAG, "updateCurrentPendingSource: " + currentPendingSource + ", " + completeSongsForCurrentPending + "/" + songsForCurrentPending + ", Song: " + currentPendingSong);

	}
		
	/**
	 * Keep fetching missing resources... intermediate state between fetching stuff
	 */
	private void fetchResources() {
		
		if (storeState != STATE_FETCHING_RESOURCES) {
			Log.info(TAG, "Fetch called when not in fetch state");

			updateState();
		} else {
			
			long now = new Date().getTime();
			
			if (pauseUntilTime > now ) {
				Log.info(TAG, "Can't restart fetching yet, waiting until backoff time complete");
			} else if (audioStore.isDownloading()) {
				// A download is already running, so no second one starts; its end callback calls
				// back into this method.
				updateState();
			} else {
				updateCurrentPendingSource();
				if (currentPendingSong != null) {
					Log.info(TAG, "Starting audio download");

					audioStore.downloadAudioForSong(currentPendingSong);				
				} else if (!fetchedImagesForCurrent) {
					Log.info(TAG, "Starting image download");
					fetchImages();
				} else if (currentPendingSource != null) {
					// Everything is downloaded, just mark state complete
					Log.info(TAG, "Finished fetching " + currentPendingSource);
					removePending(currentPendingSource);
					currentPendingSource = null;
					// The recursion moves on to the next source at once; each source that is
					// already complete adds one level.
					fetchResources();
				} else {
					// Nothing more to download.  Reset state
					updateState();
				}
			}
		}
	}
	
	private void onAudioDownloadProgress(long songID, int percentSoFar, int kbps) {
		if (currentPendingSong != null && songID == currentPendingSong.getID()) {
			percentOfCurrentSong = percentSoFar;				

			// The extra 10 units stand for the image step, so a source shows below 100% until its
			// images finish. Example: 8 songs, 2 done, current song at 50% gives 250 / 810 × 100 =
			// 30.
			double downloadTotal = (songsForCurrentPending * 100) + 10;
			double downloadAmount = (completeSongsForCurrentPending * 100) + percentSoFar;
			int percentSoFarOnSource = (int)((downloadAmount / downloadTotal) * 100);
			
			notifyFetchProgress(currentPendingSource.getKey(), percentSoFarOnSource, completeSongsForCurrentPending, songsForCurrentPending, kbps);
		} else {
			Log.warning(TAG, "onAudioDownloadProgress did not expect song id " + songID);
		}
	}
		
	private void onAudioDownloadNotAllowed(long songId) {
		if (currentPendingSource != null && currentPendingSong != null && songId == currentPendingSong.getID()) {
			// A refused download leads to the current source's metadata being refetched once.
			forceRefreshOnce(currentPendingSource.getKey());
		} else {
			Log.warning(TAG, "onAudioDownloadNotAllowed did not expect song id " + songId);
		}
	}
			
	/**
	 * On success the source is marked playable or complete, the backoff resets and the session
	 * count grows. On failure the source is moved to the back of the queue and fetching pauses for
	 * the backoff time, then a restart is scheduled. A callback for an unexpected song still calls
	 * fetchResources, so the queue keeps moving.
	 */
	private void onAudioDownloadEnded(long songID, final boolean downloaded) {
		if (currentPendingSong != null && songID == currentPendingSong.getID()) {
			percentOfCurrentSong = 0;
			Log.info(TAG, "Finished audio download for " + currentPendingSong + " success: " + downloaded);
			
			if (downloaded) {
				markCurrentComplete();
				errorBackoffTime = BACKOFF_TIME_DEFAULT;
				downloadedSongCount++;
				Log.info(TAG, "Total: " + totalSongCount + " Complete: " + downloadedSongCount);

				if (downloadedSongCount> totalSongCount) {
					Log.warning(TAG, "Uhhh, accounting error in offlinestore song total tracking.");
				}
			} else { // back off before retrying
				if (currentPendingSource == null) {
					// no one to go back on
				} else {
					// Exponential backoff up to a max
					errorBackoffTime *= 2;
					if (errorBackoffTime > BACKOFF_TIME_MAX) {
						errorBackoffTime = BACKOFF_TIME_MAX;
					}
					Log.warning(TAG, "Audio download failed, backing off for " + errorBackoffTime);
					pauseUntilTime = new Date().getTime() + errorBackoffTime;
					// The extra 500 ms lets the restart land after pauseUntilTime; an earlier run
					// would find the backoff still active and do nothing.
					EventQueue.invokeLater(restartResourceFetching, errorBackoffTime + 500);
					
					SongSourceModel backoffSource = currentPendingSource;
					// Removing and then queuing the source again puts it at the end of the queue,
					// so other sources get a turn during the backoff.
					removePending(backoffSource);
					onIncompleteSource(backoffSource);
					return;
				}
			}
			if (storeState == STATE_FETCHING_RESOURCES) {				
				fetchResources();
			}
			
		} else {
			Log.warning(TAG, "onAudioDownloadEnded did not expect song id " + songID);
			fetchResources();
		}
	}
	
	
	private ImageStore.BatchListener onImageDownloadCallback = new ImageStore.BatchListener() {
		// Images are requested only when no song is left, so currentPendingSong is null here and
		// markCurrentComplete marks the whole source complete.
		public void imagesLoaded() {
			Log.info(TAG, "Finished image download for " + currentPendingSource);
			markCurrentComplete();
			notifyFetchProgress(currentPendingSource.getKey(), 100, songsForCurrentPending, songsForCurrentPending, 0);

			fetchResources();
		}
		
		// The source goes to the back of the queue, and fetching moves straight on without a
		// backoff.
		public void imagesFailedToLoad() {
			Log.info(TAG, "Failed to load images for " + currentPendingSource);
			SongSourceModel backoffSource = currentPendingSource;
			removePending(backoffSource);
			onIncompleteSource(backoffSource);
			fetchResources();
		}
	};
		
	private void fetchImages() {
		// grab the uniques and fetch them

		if (currentPendingSource != null) {
			if (!fetchedImagesForCurrent) {
			
				// Set before the request, so later fetchResources calls made while images load do
				// not request them again.
				fetchedImagesForCurrent = true;
				
				Vector uniqueImages = getUniqueImagesForSource(currentPendingSource);
				
				imageStore.ensureImagesAreCached(uniqueImages, onImageDownloadCallback);
			}
		}
	}
	
	/**
	 * An album also marks its artist complete and then uses the album's plain key. With no song
	 * left the source becomes COMPLETE; otherwise it becomes PLAYABLE once any song has finished.
	 * The song just finished is marked complete as well.
	 */
	private void markCurrentComplete() {
		if (currentPendingSource == null) {
			Log.warning(TAG, "markCurrentComplete called in unexpected state");
		} else {
			Log.info(TAG, "Marking complete for " + currentPendingSource + " -- " + currentPendingSong);
			String key = currentPendingSource.getKey();
			if (currentPendingSource instanceof Album){
				Album album = (Album)currentPendingSource;
				key = SongSourceModel.makeKey("r", album.getArtistID(), -1L);
				String artistInfo = getSourceState(key);
				if (!SOURCE_STATE_COMPLETE.equals(artistInfo)){
					Log.info(TAG, "Marking artist " + album.getArtistID() + " as complete.");
					metadataStore.setInfo(key, SOURCE_STATE_COMPLETE);
					notifyOfflineStoreChanged(key, SOURCE_STATE_COMPLETE);
				}
				key = album.getPlainKey();
				Log.info(TAG, "Adjusting key to be the album key: " + key);
			}
			String info = getSourceState(key);
			Log.info(TAG, "Current state of source " + currentPendingSource + " (" + key + "): " + info);
			if (currentPendingSong == null && !SOURCE_STATE_COMPLETE.equals(info)) {
				Log.info(TAG, "Marking " + key + " as complete");
				metadataStore.setInfo(key, SOURCE_STATE_COMPLETE);
				notifyOfflineStoreChanged(key, SOURCE_STATE_COMPLETE);
			} else if (!SOURCE_STATE_COMPLETE.equals(info) && !SOURCE_STATE_PLAYABLE.equals(info)) {
				Log.info(TAG, "Marking " + key + " as playable");
				metadataStore.setInfo(key, SOURCE_STATE_PLAYABLE);
				notifyOfflineStoreChanged(key, SOURCE_STATE_PLAYABLE);
			}
			if (currentPendingSong != null) {
				key = currentPendingSong.getKey();
				info = getSourceState(key);
				Log.info(TAG, "state of current pending song " + currentPendingSong + " (" + key + "): " + info);
				if (!SOURCE_STATE_COMPLETE.equals(info)) {
					if (metadataStore.has(key)) {
						Log.info(TAG, "Marking " + key + " as complete");
						metadataStore.setInfo(key, SOURCE_STATE_COMPLETE);
					} else {
						Log.warning(TAG, "Metadata store doesn't contain " + key);
					}
					notifyOfflineStoreChanged(key, SOURCE_STATE_COMPLETE);
				}

			} else {
				Log.info(TAG, "current pending song is null, so can't mark it as complete");
			}
		}
	}
	
	/**
	 * Each hashtable here adds one more image server URL for every image of a source.
	 */
	private Hashtable[] imageServerParams;

	public void setImageServerParams(Hashtable[] sourceImageParams) {
		imageServerParams = sourceImageParams;
	}
	
	/**
	 * The hashtable works as a set; the extra URLs are added only the first time a base URL is
	 * seen.
	 */
	private void putImageAdditionalImageURLs(Hashtable hash, String url) {
		if (!hash.containsKey(url)) {
			hash.put(url, url);
			if (imageServerParams != null) {
				for (int i=0; i<imageServerParams.length; i++) {
					String additionalURL = ImageServerHelper.toImageServerUrl(url, imageServerParams[i]);
					hash.put(additionalURL, additionalURL);
				}
			}
		}
	}
	
	/**
	 * Gathers the source's icon URL and, for a playlist, each song's icon, plus their image server
	 * variants, with duplicates removed. The order of the returned vector follows the hashtable's
	 * keys, not the source.
	 */
	private Vector getUniqueImagesForSource(SongSourceModel source) {
		Hashtable uniqueImages = new Hashtable();
		
		
		putImageAdditionalImageURLs(uniqueImages, source.getIconURL());
		
		// Playlists also carry the images of their songs
		if (source instanceof Playlist) {
			SongList songList = source.getSongs();
			if (songList != null) {				
				Enumeration e = songList.list.elements();
				while (e.hasMoreElements()) {
					Song song = (Song)e.nextElement();
					putImageAdditionalImageURLs(uniqueImages, song.getIconURL());
				}
			}
		}
		
		Vector list = new Vector(uniqueImages.size());
		
		Enumeration e = uniqueImages.keys();
		while (e.hasMoreElements()) {
			list.addElement((String)e.nextElement());
		}
		
		return list;
	}
	
	
	/**
	 * Called from the AudioStore when a bulk of downloaded song ids 
	 * match improper file versions or missing metadata
	 * Update metadatastore, resubmit to pending queue
	 * @param songIDs
	 */
	public void onSongIDsNeedRedownloading(Vector songIDs) {
		
		
		// Here we find the song and get its album.
		// Just resubmit the album for the song and download everything.
		Hashtable playlistsBySongKey = null;
		
		for (int i=0; i<songIDs.size(); i++) {
			
			SongSourceModel parentSource = null;
			
			long songID = ((Long)songIDs.elementAt(i)).longValue();
			
			String songKey = SongSourceModel.makeKey("t", songID, -1L);
			if (metadataStore.has(songKey)) {
				
				try {
					Song song = (Song)metadataStore.get(songKey);
					if (song == null) {
						String msg = "metadataStore thought it had "+songKey+" but it didn't.";
						throw new Exception(msg);
					}
				
					
					String albumKey = SongSourceModel.makeKey("a", song.getAlbumID(), -1L);
					if (metadataStore.has(albumKey)) {
						parentSource = metadataStore.get(albumKey);
					}
				}
				catch (Exception e) {
					Log.error(TAG, "Failed to retrieve song key "+songKey
							  +" from metadata store even though we think we have it."
							  +"  Probably have a corrupted metadata store.");
					
					Log.error(TAG, "Removing it from our MetadataStore so we don't hit this again.");
					try {
						metadataStore.remove(songKey);
					} catch (Exception e1) {
						Log.error(TAG, "Failed to remove from metadata store", e1);				
						
					}
				}

			} else {
				
				// check hashtable of playlist song keys
				if (playlistsBySongKey == null) {
					// Built at most once per call, and only when some song is not stored on its
					// own.
					playlistsBySongKey = getPlaylistsBySongKey();
				}
				parentSource = (Playlist)playlistsBySongKey.get(songKey);
			}
			
			if (parentSource != null) {
				final SongSourceModel sourceToAdd = parentSource;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						SongSourceModel model = sourceToAdd;
						onIncompleteSource(model);				
					}	
				});
			} else {
				Log.error(TAG, "onSongIDsNeedRedownloading could not find parent source for " + songKey);
			}
		}
	}
	
	/**
	 * Maps each song key to a stored playlist containing it; a later playlist replaces an earlier
	 * one for the same song. The capacity assumes about 20 songs per playlist.
	 */
	private Hashtable getPlaylistsBySongKey() {
		long[] playlistIDs = getAllIDsByType("p");
		Hashtable map = new Hashtable(playlistIDs.length * 20);
		
		for (int i=0; i<playlistIDs.length; i++) {
			String playlistKey = SongSourceModel.makeKey("p", playlistIDs[i], -1L);
			Playlist playlist = (Playlist)metadataStore.get(playlistKey);
			if (playlist == null) {
				Log.error(TAG, "Unable to instantiate expected playlist " + playlistIDs[i]);
			} else {
				Enumeration e = playlist.getSongs().list.elements();
				while (e.hasMoreElements()) {
					Song song = (Song)e.nextElement();
					map.put(song.getKey(), playlist);
				}
			}
		}
		return map;
	}
	
	/**
	 * Releases every image URL of the source. For a playlist or song with a loaded song list, each
	 * song is released from the metadata store. A playlist or album still in the queue is removed
	 * from it.
	 */
	private void releaseResources(SongSourceModel model) {
		// Free the images
		Vector uniqueImages = getUniqueImagesForSource(model);
		
		Enumeration e = uniqueImages.elements();
		while (e.hasMoreElements()) {
			String url = (String)e.nextElement();
			imageStore.releaseImage(url);			
		}
		
		// Free the audio
		if (model instanceof Playlist || model instanceof Song) {
			SongList songs = model.getSongs();
			if (songs != null && songs.isLoaded()) {
				e = songs.list.elements();
				while (e.hasMoreElements()) {
					Song song = (Song)e.nextElement();
					metadataStore.release(song);
				}
			}
		}
		
		// Remove from the store
		// if it is complete, then the pendingkeys shouldn't contain it
		if (model instanceof Playlist || model instanceof Album) {
			synchronized (pending) {
				if (pendingKeys.containsKey(model.getKey())) {
					removePending(model);
				}
			}
		}
		
	}
	
	/**
	 * The filter keeps records of the given type whose info is COMPLETE or PLAYABLE. Its complete
	 * step removes unplayable songs from each resulting model in place, so callers receive models
	 * with only playable songs.
	 */
	private FileStore.Filter getFilterForType(final String type) {
		FileStore.Filter filter = null;
		
		if (filtersByType.containsKey(type)) {
			filter = (FileStore.Filter)filtersByType.get(type);
		} else {
			filter = new FileStore.Filter() {
				
				public Object filter(FileRecord record) {
					String typeRecord = SongSourceModel.getTypeFromKey(record.getKey());
					String info = record.getInfo();
					return typeRecord.equals(type) && (SOURCE_STATE_COMPLETE.equals(info) || SOURCE_STATE_PLAYABLE.equals(info)) ? record : null;
				}
		
				public void complete(Vector filteredResults) {
					Log.info(TAG, "Finished building list for type " + type + ". " + String.valueOf(filteredResults.size()) + " results.");
					for (int i=0; i<filteredResults.size(); i++) {
						SongSourceModel albumFromSongs = (SongSourceModel)filteredResults.elementAt(i);
						filterPlayableSongs(albumFromSongs);
					}
				}
			};
			filtersByType.put(type, filter);
		}
		return filter;
	}
	
}

/*
 * Keeps the current user's library as sorted arrays of long IDs, one per type code: songs,
 * playlists, and offline songs, albums, artists and playlists. It loads them from a file-store
 * cache first and then updates them from the server by collection version. Startup runs in order:
 * the constructor waits for the store, initCache reads the cached playlist timestamp and then the
 * collection data, and only then is the periodic refresh timer started. Each refresh sends the
 * current version and timestamp to the server. Newer data is diffed against the previous arrays so
 * listeners hear of additions and removals, then it is written back to the cache and live list
 * models are reloaded. Artist, album, song and playlist list models are held weakly and rebuilt on
 * demand, and membership checks binary-search the sorted arrays.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.local.FileStore;
import com.cyvonix.common.local.FileStoreFactory;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.ArrayHelper;
import com.cyvonix.common.utils.DiffHelper;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.Result;
import com.sun.me.web.request.Response;

import java.lang.ref.WeakReference;

import rdio.org.json.me.JSONException;
import rdio.org.json.me.JSONObject;

public class LibraryCollection {
    /**
     * Cache key for the last library JSON taken from the server; it holds the version and the
     * per-type ID arrays that processCollectionData reads.
     */
    private static final String CACHE_KEY_COLLECTIONDATA = "library-cache-data";
    /**
     * Cache key for the playlist-changes object, stored without its "ids" array, so on restart
     * only the timestamp is read back.
     */
    private static final String CACHE_KEY_PLAYLISTDATA = "playlist-timestamp-data";
    /**
     * Compared with EventQueue.getUserIdleTime() on each timer tick; above it, the user counts as
     * idle and refreshes are thinned out.
     */
    public static final int REFRESH_IDLE_THRESHOLD = 600;
    /**
     * While idle, the counter rises by one per tick and refresh fires only when it wraps past this
     * value back to 0. Ticks 1 to 40 skip, and the 41st resets and refreshes, so at 30 s per tick
     * an idle user refreshes about every 1230 s.
     */
    private static final int REFRESH_IDLE_COUNTER_THRESHOLD = 40;
    /**
     * Used both as the delay of the one-shot refresh when auto refresh is off and as the period
     * passed to the auto-refresh timer.
     */
    public static final int REFRESH_TIME_MS = 1000 * 30; // 30 seconds
    private static final String TAG = "LibraryCollection";
    /**
     * Read only inside initRefreshTimer, so changing it after a timer has been scheduled does not
     * cancel that timer.
     */
    public static boolean AUTO_REFRESH_ENABLED = true;

    private User user;
    /**
     * The four model references are weak so that list models no caller still holds can be
     * collected. The getters rebuild them, and invalidate skips any that have been cleared.
     */
    private WeakReference artistsModel;
    private WeakReference albumsModel;
    private WeakReference songsModel;
    private WeakReference playlistsModel;
    private FileStore cache;
    /**
     * -1 means no library data has been processed yet. Only processCollectionData raises it, and
     * isReady requires it to be at least 0.
     */
    private int currentCollectionVersion = -1;
    /**
     * Playlist-change timestamp sent with each refresh. It starts at 0 and is replaced only by the
     * cached value or by a strictly newer server value.
     */
    private long changesTimestamp;
    /**
     * Like the offline arrays and playlistIDs, this stays null until the first
     * processCollectionData. After that it is non-null, since missing keys become empty arrays.
     */
    private long[] songIDs;
    private FileStore.WriteCallback writeDataCallback = new FileStore.WriteCallback() {
        public void onWrite(boolean ok) {
            if (ok) Log.info(TAG, "Cached library data");
            else Log.warning(TAG, "Unable to write library data");
        }
    };
    /**
     * Prevents a second auto-refresh timer, because initRefreshTimer can run from both the
     * constructor and the cache-load path.
     */
    private boolean refreshTimerStarted;
    /**
     * Counts idle ticks for the auto-refresh task; see REFRESH_IDLE_COUNTER_THRESHOLD.
     */
    private int refreshCounter;
    private long[] offlineSongIDs;
    private long[] offlinePlaylistIDs;
    private long[] offlineArtistIDs;
    private long[] offlineAlbumIDs;
    private long[] playlistIDs;
    private ListenerSet listeners = new ListenerSet();
    
    /**
     * With the store already ready, data loads now and the timer starts after loading. Otherwise
     * the timer starts at once and initCache runs later from the store listener.
     */
    protected LibraryCollection(User user) {
        setUser(user);
        cache = FileStoreFactory.get("collection");
        cache.addListener(new FileStore.Listener() {
            public void onFileStoreInitialized(FileStore store) { initCache(); }
            public void onFileStoreShutdown(FileStore store) { }
        });
        if (cache.isReady()) initCache();
        else initRefreshTimer();
    }
    
    /**
     * The first call (user still null) or a call with the same user ID stores u. If a collection
     * is already loaded and u reports a higher collection version, it invalidates and refreshes
     * first; refresh uses currentCollectionVersion, not the user. A different user ID is only
     * logged and the old user is kept. u must be non-null once a user is set, since u.getID() is
     * called.
     */
    public void setUser(User u) {
        if (user != null && user.getID() != u.getID()) {
            Log.warning(TAG, "!!!!!!!!!!!!!!!!! setUser called with different user. This case is untested and probably broken");
        } else {
            if (user != null && currentCollectionVersion >= 0 && currentCollectionVersion < u.getCollectionVersion()) {
                invalidate();
                refresh(false);
            }
            user = u;
        }
    }
    
    /**
     * True only once the store is ready and some library version, cached or from the server, has
     * been processed.
     */
    public boolean isReady() {
        return cache.isReady() && currentCollectionVersion >= 0;
    }
    
    /**
     * The collection read is nested inside the timestamp read's callback, so changesTimestamp is
     * set before onCachedCollectionDataLoaded can trigger a refresh that sends it.
     */
    private void initCache() {
        Log.info(TAG, "Initializing cache");
        cache.get(CACHE_KEY_PLAYLISTDATA, new FileStore.JSONObjectReadCallback() {
            public void loadedFromFileStore(JSONObject object) {
                if (object != null) {
                    if (object.has("timestamp")) {
                        try {
                            // If parsing fails, the previous value (0 at startup) stays and is
                            // still logged below.
                            changesTimestamp = object.getLong("timestamp");
                        } catch (JSONException ex) {
                            Log.error(TAG, "Exception parsing playlist timestamp file", ex);
                        }
                        Log.info(TAG, "Cached playlist changes timestamp is " + changesTimestamp);
                    }
                }
                cache.get(CACHE_KEY_COLLECTIONDATA, new FileStore.JSONObjectReadCallback() {
                    public void loadedFromFileStore(JSONObject object) {
                        onCachedCollectionDataLoaded(object);
                        // The timer starts only after cached data is processed, so scheduled
                        // refreshes send a real version rather than -1 when a cache exists.
                        initRefreshTimer();
                    }
                });
            }
        });
        // An artists list created before the store was ready is reloaded here. Its load() uses the
        // cache when the store reports ready.
        if (artistsModel != null && artistsModel.get() != null) {
            ((ListModel) artistsModel.get()).load();
        }
    }
    
    private void initRefreshTimer() {
        if (!AUTO_REFRESH_ENABLED) {
            Log.info(TAG, "Auto refresh disabled.");
            // With auto refresh off, one refresh is still scheduled after REFRESH_TIME_MS. Each
            // call schedules another, and refreshTimerStarted is not set.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    refresh(false);
                }
            }, REFRESH_TIME_MS);
        } else if (!refreshTimerStarted) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // An active user resets the counter, so every tick refreshes. Going idle, the
                    // first tick moves the counter from 0 to 1 and skips.
                    if (EventQueue.getUserIdleTime() > REFRESH_IDLE_THRESHOLD) {
                        if (++refreshCounter > REFRESH_IDLE_COUNTER_THRESHOLD) refreshCounter = 0;
                    } else {
                        refreshCounter = 0;
                    }
                    if (refreshCounter == 0) {
                        refresh(false);
                    }
                }
            }, REFRESH_TIME_MS, true);
            refreshTimerStarted = true;
        }
    }
    
    /**
     * If nothing usable was cached, the version is -1 and a server refresh follows. A cached
     * version behind the user's reported one also refreshes: for example, cache at 12 and user at
     * 14 refreshes, while cache at 14 fires onLibraryCollectionReady at once. If processing throws
     * partway, some arrays may already be replaced even though the version is reset.
     */
    private void onCachedCollectionDataLoaded(JSONObject object) {
        if (object != null) {
            try {
                processCollectionData(object);
            } catch (Exception ex) {
                Log.error(TAG, "Unable to process cached library data");
                currentCollectionVersion = -1;
            }
        } else {
            Log.info(TAG, "Unable to load cached library data");
            currentCollectionVersion = -1;
        }
        if (currentCollectionVersion == -1) Log.warning(TAG, "Collection version -1?!");
        if (currentCollectionVersion < user.getCollectionVersion()) {
            refresh(false);
        } else {
            listeners.apply(new ListenerSet.Action() {
                public void apply(Object listener, Object info) throws Exception {
                    ((Listener) listener).onLibraryCollectionReady();
                }
            }, null);
        }
    }
    
    /**
     * Marks every model still referenced as outdated and reloads it, so all open lists pick up the
     * new collection.
     */
    public void invalidate() {
        Log.info(TAG, "Library invalidated");
        if (artistsModel != null) {
            ListModel listModel = (ListModel)artistsModel.get();
            if (listModel != null) {
                Log.info(TAG, "Reloading artists");
                listModel.outdated = true;
                listModel.load();
            }
        }
        if (albumsModel != null) {
            ListModel listModel = (ListModel)albumsModel.get();
            if (listModel != null) {
                Log.info(TAG, "Reloading albums");
                listModel.outdated = true;
                listModel.load();
            }
        }
        if (songsModel != null) {
            ListModel listModel = (ListModel)songsModel.get();
            if (listModel != null) {
                Log.info(TAG, "Reloading songs");
                listModel.outdated = true;
                listModel.load();
            }
        }
        if (playlistsModel != null) {
            ListModel listModel = (ListModel)playlistsModel.get();
            if (listModel != null) {
                Log.info(TAG, "Reloading playlists");
                listModel.outdated = true;
                listModel.load();
            }
        }
    }
    
    public void refresh(boolean userInitiated) {
        refresh(userInitiated, null);
    }
    
    public interface LibraryRefreshCallback {
        public void onLibraryRefreshed();
    }
    
    /**
     * Offline, it returns without contacting the server and the callback is never called. The
     * callback also never runs if the response is not 200 or a key is missing, because
     * ServerCompletionCallback routes those to its empty failure().
     */
    public void refresh(boolean userInitiated, final LibraryRefreshCallback callback) {
        if (Session.getInstance().isOffline()) return;
        Log.info(TAG, "Refreshing cache from server");
        if (currentCollectionVersion == -1) Log.info(TAG, "Loading collection, but current version is -1?!");
        Server server = Server.getInstance();
        server.getUserChanges(this.currentCollectionVersion, this.changesTimestamp, userInitiated, new ServerCompletionCallback("Refreshing library") {
            protected void success(Result result) throws Exception {
                JSONObject resultJSON = result.getJSONObject();
                // Playlist changes are handled before library data, so playlist listeners and the
                // timestamp update even when the library version is unchanged.
                handleChangedPlaylistData(resultJSON.getJSONObject("changed_playlists"));
                handleNewCollectionData(resultJSON.getJSONObject("library"));
                if (callback != null) {
                    callback.onLibraryRefreshed();
                }
            }
        });
    }

    /**
     * Acts only when the server timestamp is strictly newer. The changed playlist IDs go to
     * listeners as type "p", and then the "ids" array is removed so the cached object holds only
     * the rest. The in-memory timestamp advances even when the store cannot be written.
     */
    private void handleChangedPlaylistData(JSONObject object) {
        try {
            if (object.has("timestamp")) {
                long newTimestamp = object.getLong("timestamp");
                if (changesTimestamp < newTimestamp) {
                    Log.info(TAG, "Playlists have changed, new timestamp is " + newTimestamp);
                    changesTimestamp = newTimestamp;
                    if (object.has("ids")) {
                        onSourcesChanged("p", object.getJSONArray("ids").getAsLongArray());
                        object.remove("ids");
                        invalidate();
                    }
                    if (cache.isReady()) {
                        cache.put(CACHE_KEY_PLAYLISTDATA, object, writeDataCallback);
                    } else {
                        Log.warning(TAG, "Refreshed data from server but could not write to disk");
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "Error handling new collection data from server", e);
        }
    }

    /**
     * Does nothing unless the server version is newer. Listeners get onLibraryCollectionReady only
     * when the data could also be cached, but the models are invalidated either way. A missing
     * "version" or a bad array is caught, logged and leaves the current state.
     */
    private void handleNewCollectionData(JSONObject object) {
        try {
            int newVersion = object.getInt("version");
            if (currentCollectionVersion < newVersion) {
                processCollectionData(object);
                if (cache.isReady()) {
                    cache.put(CACHE_KEY_COLLECTIONDATA, object, writeDataCallback);
                    listeners.apply(new ListenerSet.Action() {
                        public void apply(Object listener, Object info) throws Exception {
                            ((Listener)listener).onLibraryCollectionReady();
                        }
                    }, null);
                } else {
                    Log.warning(TAG, "Refreshed data from server but could not write to disk");
                }
                invalidate();
            }
        } catch (Exception e) {
            Log.error(TAG, "Error handling new collection data from server", e);
            Log.error(TAG, "JSON returned was: " + object);
        }
    }
    
    /**
     * A missing key yields an empty array rather than null, so contains() stops reporting an
     * invalid state once any data is processed. Sorting is what makes the later binary searches
     * valid.
     */
    private long[] getArrayForName(JSONObject object, String name) throws Exception {
        long[] array = new long[0];
        if (object.has(name)) {
            array = object.getJSONArray(name).getAsLongArray();
            ArrayHelper.sort(array);
        }
        return array;
    }
    
    /**
     * Maps the same type codes used in the JSON and listener events to their fields. Any other
     * code returns null.
     */
    private long[] getArrayForType(String type) {
        if ("t".equals(type)) return songIDs;
        else if ("ot".equals(type)) return offlineSongIDs;
        else if ("p".equals(type)) return playlistIDs;
        else if ("op".equals(type)) return offlinePlaylistIDs;
        else if ("or".equals(type)) return offlineArtistIDs;
        else if ("oa".equals(type)) return offlineAlbumIDs;
        return null;
    }
    
    /**
     * Codes not listed here are ignored.
     */
    private void setArrayForType(String type, long[] array) {
        if ("t".equals(type)) {
            songIDs = array;
        } else if ("ot".equals(type)) {
            offlineSongIDs = array;
        } else if ("p".equals(type)) {
            playlistIDs = array;
        } else if ("op".equals(type)) {
            offlinePlaylistIDs = array;
        } else if ("or".equals(type)) {
            offlineArtistIDs = array;
        } else if ("oa".equals(type)) {
            offlineAlbumIDs = array;
        }
    }
    
    /**
     * Versions equal to or older than the current one are ignored. The six arrays are replaced and
     * diffed in a fixed order, and the version is stored only after all six succeed. An exception
     * partway leaves the old version, so the same data is processed again on the next load.
     */
    private void processCollectionData(JSONObject object) throws Exception {
        int newVersion = object.getInt("version");
        if (currentCollectionVersion < newVersion) {
            Log.info(TAG, "Processing library version " + newVersion);
            long[] lastArray;
            
            lastArray = offlineAlbumIDs;
            offlineAlbumIDs = getArrayForName(object, "oa");
            notifyChanges("oa", lastArray, offlineAlbumIDs);
            lastArray = offlineArtistIDs;
            offlineArtistIDs = getArrayForName(object, "or");
            notifyChanges("or", lastArray, offlineArtistIDs);
            lastArray = songIDs;
            songIDs = getArrayForName(object, "t");
            notifyChanges("t", lastArray, songIDs);
            lastArray = offlineSongIDs;
            offlineSongIDs = getArrayForName(object, "ot");
            notifyChanges("ot", lastArray, offlineSongIDs);
            lastArray = playlistIDs;
            playlistIDs = getArrayForName(object, "p");
            notifyChanges("p", lastArray, playlistIDs);
            lastArray = offlinePlaylistIDs;
            offlinePlaylistIDs = getArrayForName(object, "op");
            notifyChanges("op", lastArray, offlinePlaylistIDs);
            
            currentCollectionVersion = newVersion;
            Log.info(TAG, "Finished loading library.");
        } else {
            Log.info(TAG, "Attempted to process library data that was older than the current stored version?");
        }
        
    }

    /**
     * On the first load the previous array is null, so listeners get no change events, only the
     * ready notice. Later, additions are reported before removals, and each call carries only the
     * IDs the diff helper returned for that side.
     */
    private void notifyChanges(final String type, long[] oldIDs, final long[] newIDs) {
        if (oldIDs == null) {
            Log.info(TAG, "Not broadcasting changes for type " + type + " since no old list");
            return;
        }
        DiffHelper.DiffResult diffs = DiffHelper.diffArrays(oldIDs, newIDs);
        if (diffs.added.length > 0) onLibraryCollectionChanged(true, type, diffs.added);
        if (diffs.removed.length > 0) onLibraryCollectionChanged(false, type, diffs.removed);
    }
    
    public User getUser() {
        return user;
    }
    
    /**
     * Only 200 responses are written, stored as the result's string form under the model's key.
     * Write failures and exceptions are logged with the request URL and never thrown.
     */
    private void cacheServerResponse(final String cacheKey, final Response r) {
        if (r.getCode() == 200) {
            final String url = r.request.getUrl();
            try {
                if (cache.isReady()) {
                    cache.put(cacheKey, r.getResult().toString(), new FileStore.WriteCallback() {
                        public void onWrite(boolean ok) {
                            Log.info(TAG, ok ? "cached collection model" : "failed to cache collection model for " + url);
                        }
                    });
                }
            } catch (Exception ex) {
                Log.error(TAG, "Could not cache collection model for " + url, ex);
            }
        }
    }
    
    /**
     * Holding the cache lock across has() and get() keeps the check and the read together for code
     * that locks the same object. The model itself is the read callback, and a miss falls back to
     * the server.
     */
    private void loadListModelFromCache(String cacheKey, ListModel model) {
        synchronized (cache) {
            if (cache.has(cacheKey)) {
                cache.get(cacheKey, model);
            } else {
                model.loadFromServer();
            }
        }
    }
    
    /**
     * Returns the live instance while some caller still holds it, otherwise builds a new one. When
     * offline it loads from the offline store by type "r". Online, it uses the cache or server, or
     * the server alone if the store is not ready. The user ID is captured at creation, so a later
     * user change does not reach an existing model.
     */
    public ListModel getArtists() {
        Artist.ArtistList artists = null;
        if (artistsModel != null) {
            artists = (Artist.ArtistList)artistsModel.get();
            if (artists != null) return artists;
        }
        final long id = user.getID();
        artists = new Artist.ArtistList() {
            private final String cacheKey = "artists";
            
            public void load() {
                super.load();
                if (Session.getInstance().isOffline()) {
                    OfflineStore.getInstance().getAllModelsByType("r", this);
                } else if (cache.isReady()) {
                    loadListModelFromCache(cacheKey, this);
                } else {
                    loadFromServer();
                }
            }
            
            public void loadFromServer() {
                Server server = Server.getInstance();
                server.getArtistsInCollection(id, this);
            }
            
            public void serverResponse(Response response) {
                super.serverResponse(response);
                Log.info(TAG, "Done loading artists from server.");
                // Successful server results are cached under "artists", so the next load hits the
                // cache until invalidate or a refresh clears it.
                cacheServerResponse(cacheKey, response);
            }
        };
        artistsModel = new WeakReference(artists);
        return artists;
    }

    /**
     * Built like getArtists. Offline it reads type "p" from the offline store, and online it tries
     * the "playlists" cache key before the server.
     */
    public ListModel getPlaylists() {
        Playlist.PlaylistList playlists = null;
        if (playlistsModel != null) {
            playlists = (Playlist.PlaylistList)playlistsModel.get();
            if (playlists != null) return playlists;
        }
        playlists = new Playlist.PlaylistList() {
            private final String cacheKey = "playlists";
            
            public void load() {
                super.load();
                if (Session.getInstance().isOffline()) {
                    OfflineStore.getInstance().getAllModelsByType("p", this);
                } else {
                    loadListModelFromCache(cacheKey, this);
                }
            }
            
            public void loadFromServer() {
                Server server = Server.getInstance();
                server.getPlaylists(this);
            }

            public void serverResponse(Response response) {
                super.serverResponse(response);
                cacheServerResponse(cacheKey, response);
            }
        };
        playlistsModel = new WeakReference(playlists);
        return playlists;
    }

    /**
     * Always fetched from the server and never cached; the request is issued before super.load().
     */
    public ListModel getAlbums() {
        Album.AlbumList albums = null;
        if (albumsModel != null) {
            albums = (Album.AlbumList)albumsModel.get();
            if (albums != null) return albums;
        }
        final long id = user.getID();
        albums = new Album.AlbumList() {
            public void load() {
                Server server = Server.getInstance();
                server.getAlbumsInCollection(id, this);
                super.load();
            }
        };
        albumsModel = new WeakReference(albums);
        return albums;
    }
    
    /**
     * Not kept in a weak reference, so each call builds a fresh model. load() reads the offline
     * store, and loadFromServer asks for this artist's albums in the user's collection.
     */
    public ListModel getAlbums(final long artistID) {
        final long userID = user.getID();
        Album.AlbumList albums = new Album.AlbumList() {
            public void load() {
                OfflineStore.getInstance().getAlbumsByArtist(artistID, this);
                super.load();
            }
            
            public void loadFromServer() {
                Server server = Server.getInstance();
                server.getAlbumsForArtistInCollection(artistID, userID, this);
            }
        };
        return albums;
    }
    
    /**
     * A new Album per call. load() asks the offline store for it, and each loadFromJSON, when
     * online with a user set, also requests the collection version of the album from the server.
     */
    public Album getAlbum(final long albumID) {
        Album a = new Album(user.getID(), albumID) {
            public void load() {
                super.load();
                OfflineStore.getInstance().getPlayable(this);
            }
            
            public void loadFromJSON(JSONObject object) {
                super.loadFromJSON(object);
                if (!Session.getInstance().isOffline() && LibraryCollection.this.user != null) {
                    Server server = Server.getInstance();
                    server.getAlbumFromCollection(id, LibraryCollection.this.user.getID(), this);
                }
            }
        };
        return a;
    }

    public ListModel getSongs() {
        SongList songs = null;
        if (songsModel != null) {
            songs = (SongList)songsModel.get();
            if (songs != null) return songs;
        }
        final long id = user.getID();
        songs = new SongList() {
            public void load() {
                Server server = Server.getInstance();
                server.getSongsInCollection(id, this);
                super.load();
            }
        };
        songsModel = new WeakReference(songs);
        return songs;
    }


    /**
     * On success it invalidates the models and refreshes as user-initiated so the new version
     * arrives. A failure is only logged. ids must be non-null because its length is read first.
     */
    public void add(final String type, final long[] ids) {
        Log.info(TAG, "Adding " + ids.length + " id(s) of type  " + type + " to the collection");
        Server server = Server.getInstance();
        server.addToCollection(type, ids, new ServerCompletionCallback("Add " + ids.length + " type " + type + " to collection") {
            protected void success(Result result) throws Exception {
                invalidate();
                refresh(true);
            }
        });
    }

    /**
     * Mirrors add(): on success it invalidates and refreshes as user-initiated, and a failure is
     * only logged.
     */
    public void remove(String type, long[] ids) {
        Log.info(TAG, "Removing " + ids.length + " id(s) of type " + type + " from the collection");
        Server server = Server.getInstance();
        server.removeFromCollection(type, ids, new ServerCompletionCallback("Remove " + ids.length + " type " + type + " from collection") {
            protected void success(Result result) throws Exception {
                invalidate();
                refresh(true);
            }
        });
    }
        
    /**
     * Assumes the array is sorted as getArrayForName leaves it; a null array counts as not
     * containing.
     */
    private boolean arrayContains(long[] array, long ID) {
        return array != null && ArrayHelper.binarySearch(array, ID) >= 0;
    }
    
    public boolean contains(Song song) {
        return contains(song.getType(), song.getID());
    }
    
    public boolean contains(Playlist playlist) {
        return contains(playlist.getType(), playlist.getID());
    }
    
    /**
     * Songs, albums, artists and playlists map to their offline ID lists. Any other source is looked up under
     * its own type, and a type with no list returns false with an error logged.
     */
    public boolean isMarkedOffline(SongSourceModel source) {
        if (source == null) {
            Log.warning(TAG, "Must pass model to isMarkedOfflines");
            return false;
        }
        String type;
        if (source instanceof Song) {
            type = "ot";
        } else if (source instanceof Album) {
            type = "oa";
        } else if (source instanceof Artist) {
            type = "or";
        } else if (source instanceof Playlist) {
            type = "op";
        } else {
            type = source.getType();
        }
        return contains(type, source.getID());
    }
    
    /**
     * A null array means either no data has been processed yet or the type code is unknown. Both
     * log an error and answer false.
     */
    public boolean contains(String type, long ID) {
        long[] array = getArrayForType(type);
        if (array != null) {
            return arrayContains(array, ID);
        } else {
            Log.error(TAG, "Contains() failed. Invalid state.");
            return false;
        }
    }
    
    /**
     * Keeps the album's song order, filtered to songs in the library. For example, album IDs [5,
     * 9, 12] with only 5 and 12 in the library give [5, 12]. The local songIDs shadows the field,
     * but contains("t") still checks the field. A null album list is returned as null.
     */
    public long[] getSongIDsInLibraryForAlbum(final Album a) {
        long[] songIDs = a.getSongIDs();
        if (songIDs != null) {
            long[] tmp = new long[songIDs.length];
            int index = 0;
            for (int i = 0; i < songIDs.length; i++) {
                if (contains("t", songIDs[i])) {
                    tmp[index++] = songIDs[i];
                }
            }
            songIDs = new long[index];
            for (int i = 0; i < index; i++) {
                songIDs[i] = tmp[i];
            }
        }
        return songIDs;
    }
    
    /**
     * These getters return the internal sorted arrays themselves, not copies; writing into them
     * would break the binary searches.
     */
    public long[] getSongIDs() {
        return songIDs;
    }
    
    public long[] getOfflineSongIDs() {
        return offlineSongIDs;
    }
    
    public long[] getOfflineAlbumIDs() {
        return offlineAlbumIDs;
    }
    
    public long[] getOfflineArtistIDs() {
        return offlineArtistIDs;
    }
    
    public long[] getOfflinePlaylistIDs() {
        return offlinePlaylistIDs;
    }
    
    /**
     * onLibraryCollectionReady follows a cache load that was already current or a newer server
     * version that was cached. onSourcesChanged carries changed playlist IDs, and
     * onLibraryCollectionChanged carries diffed additions or removals per type code.
     */
    public static interface Listener {
        public void onLibraryCollectionReady();
        public void onSourcesChanged(String modelType, long[] sourceIDs);
        public void onLibraryCollectionChanged(boolean added, String modelType, long[] modelIDs);
    }
    
    public void addListener(Listener listener) {
        listeners.addListener(listener);
    }
    
    public void removeListener(Listener listener) {
        listeners.removeListener(listener);
    }
    
    /**
     * Delivered to every registered listener through ListenerSet.apply with a null info argument;
     * ids is the diff result itself.
     */
    private void onLibraryCollectionChanged(final boolean added, final String type, final long[] ids) {
        Log.info(TAG, "Notifying " + (added ? "addition" : "removal") + " of " + ids.length + " ids of type " + type);
        listeners.apply(new ListenerSet.Action() {
            public void apply(Object listener, Object param) throws Exception {
                ((Listener)listener).onLibraryCollectionChanged(added, type, ids);
            }
        }, null);
    }
    
    /**
     * Called only from handleChangedPlaylistData, with type "p" and the server's changed playlist
     * IDs.
     */
    private void onSourcesChanged(final String type, final long[] ids) {
        Log.info(TAG, "Notifying changes to " + ids.length + " ids of type " + type);
        listeners.apply(new ListenerSet.Action() {
            public void apply(Object listener, Object param) throws Exception {
                ((Listener)listener).onSourcesChanged(type, ids);
            }
        }, null);
    }
    
    /**
     * Turns a non-200 response into an exception so that bad codes and exceptions thrown by
     * success() share one logged path to failure(), which does nothing unless overridden.
     */
    private static abstract class ServerCompletionCallback implements Server.ServerCallback {
        private String operation;
        
        public ServerCompletionCallback(String operationTitle) {
            operation = operationTitle;
        }
        
        public void serverResponse(Response response) {
            try {
                if (response.getCode() != 200) throw new Exception("Code: " + response.getCode() + " Exception: " + response.getException());
                Log.info(TAG, "Got response for " + operation);
                success(response.getResult());
            } catch (Exception e) {
                Log.error(TAG, "Error during " + operation, e);
                failure();
            }
        }
        
        protected abstract void success(Result result) throws Exception;
        protected void failure() {}
    }
}

/*
 * Keeps offline song audio in a FileStore and returns it for playback through the matching key
 * from a KeySet. Once the store is ready, a single sweep removes finished records that are
 * unusable, tells listeners, and starts any queued download. downloadAudioForSong holds at most
 * one waiting song. startNext turns that song into a Download on its own thread, and the Download
 * writes the encrypted bytes into the song's record, stamps the key version and marks the record
 * ready. It then frees the slot, notifies listeners and calls startNext again. Every read path
 * needs a finished record and a key for its version before it opens a file.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.crypto.EncryptedFile;
import com.cyvonix.common.crypto.Key;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.net.HttpSongConnection;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Offline audio, one record per song ID in the "audio" FileStore. Files are kept as the server
 * sends them ("mp3-enc"), and a record's info is the key version they are encrypted for.
 * Songs download one at a time; while paused no new download starts.
 */
public class AudioStore {

    private static final String TAG = "AudioStore";
    private static final String STORE_NAME = "audio";

    /**
     * Progress percentages stay in 0..99 while bytes arrive. onAudioStoreDownloadEnded fires once
     * for each download that ran and once for each waiting song dropped by cancelDownload.
     */
    public interface Listener {
        public void onAudioStoreInitialized();
        public void onAudioStoreProgress(Song song, int percentOfSong, int kbps);
        public void onAudioStoreInvalidKeySet();
        public void onAudioStoreDownloadNotAllowed(Song song);
        public void onAudioStoreDownloadEnded(Song song, boolean success);
        public void onAudioStoreWrongSongVersions(Vector songIDs);
        public void onAudioStoreBeginMigration();
        public void onAudioStoreEndMigration();
    }

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AudioStore instance;

    /**
     * Record keys are decimal song IDs, and a finished record's info is the key version as decimal
     * text.
     */
    private FileStore store;
    private KeySet keys;
    private ListenerSet listeners = new ListenerSet();
    /**
     * Set once, by the first onStoreReady. Until then getRecord returns null and startNext starts
     * nothing.
     */
    private volatile boolean ready;
    private volatile boolean paused;
    /**
     * pendingSong waits for startNext and current is the running download. Both are read and
     * changed under this, so at most one of each exists.
     */
    private Song pendingSong;
    private Download current;

    public static synchronized AudioStore getInstance() {
        if (instance == null) {
            instance = new AudioStore();
        }
        return instance;
    }

    private AudioStore() {
        keys = new KeySet();
        // Every load the key set finishes runs this, so listeners hear of an empty key set after
        // each failed or empty refresh, not only the first.
        keys.addListener(new Runnable() {
            public void run() {
                if (!keys.isValid()) {
                    listeners.apply(new ListenerSet.Action() {
                        public void apply(Object l, Object v) throws Exception {
                            ((Listener) l).onAudioStoreInvalidKeySet();
                        }
                    }, null);
                }
            }
        });
        store = FileStoreFactory.get(STORE_NAME);
        store.addListener(new FileStore.Listener() {
            public void onFileStoreInitialized(FileStore fs) {
                onStoreReady();
            }
            public void onFileStoreShutdown(FileStore fs) {}
        });
        // Covers a store that was already initialized when the listener was added. The ready flag
        // makes any second call to onStoreReady return at once.
        if (store.isReady()) {
            onStoreReady();
        }
    }

    /**
     * Drops downloaded records that carry no key version or lost their file, and reports their
     * song IDs for downloading again.
     */
    private void onStoreReady() {
        // Check and set happen under one lock, so only the first caller sweeps and notifies.
        synchronized (this) {
            if (ready) {
                return;
            }
            ready = true;
        }
        final Vector wrong = new Vector();
        // Bad records are gathered first and removed after the enumeration ends, so removal never
        // runs under the enumeration. The store lock keeps other callers from seeing the store
        // halfway through the sweep.
        synchronized (store) {
            Vector bad = new Vector();
            Enumeration e = store.getAll();
            while (e.hasMoreElements()) {
                FileRecord record = (FileRecord) e.nextElement();
                // Only finished records are judged; a partly written record (not ready) stays for
                // its download to overwrite.
                if (record.isReady() && (keyVersion(record) == null || !fileExists(record))) {
                    bad.addElement(record);
                }
            }
            for (int i = 0; i < bad.size(); i++) {
                FileRecord record = (FileRecord) bad.elementAt(i);
                try {
                    // A key that is not a number is still removed, but it cannot be reported as a
                    // song ID.
                    wrong.addElement(Long.valueOf(record.getKey()));
                } catch (NumberFormatException ex) {
                    Log.warning(TAG, "Unexpected record " + record.getKey());
                }
                store.remove(record);
            }
        }
        Log.info(TAG, "Audio store ready, " + wrong.size() + " songs need downloading again");
        listeners.apply(new ListenerSet.Action() {
            public void apply(Object l, Object v) throws Exception {
                ((Listener) l).onAudioStoreInitialized();
            }
        }, null);
        // wrong holds Long song IDs, and listeners hear of it only when it is not empty.
        if (wrong.size() > 0) {
            listeners.apply(new ListenerSet.Action() {
                public void apply(Object l, Object v) throws Exception {
                    ((Listener) l).onAudioStoreWrongSongVersions(wrong);
                }
            }, null);
        }
        // Starts a song queued before the store was ready, because startNext refuses to start one
        // until ready is true.
        startNext();
    }

    /**
     * Returns null for info that is missing or not an integer, for example a record whose download
     * never finished and so was never stamped.
     */
    private static Integer keyVersion(FileRecord record) {
        try {
            return Integer.valueOf(record.getInfo());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null file counts as missing. The handle is closed in every case, because only existence is
     * needed.
     */
    private boolean fileExists(FileRecord record) {
        WrappedFile file = store.openFileForRecord(record);
        try {
            return file != null && file.exists();
        } finally {
            StreamHelper.closeConnection(file);
        }
    }

    /**
     * has and get run under the store lock, so no remove can fall between them.
     */
    private FileRecord getRecord(long songID) {
        String key = "" + songID;
        synchronized (store) {
            return ready && store.has(key) ? store.get(key) : null;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public KeySet getKeys() {
        return keys;
    }

    /**
     * Also true for a record still being written, or one only reserved by willHaveAudioForSong.
     */
    public boolean has(Song song) {
        return getRecord(song.getID()) != null;
    }

    public boolean hasFullyDownloaded(long songID) {
        FileRecord record = getRecord(songID);
        return record != null && record.isReady();
    }

    public boolean isReadyToStream(Song song) {
        return song != null && isReadyToStream(song.getID());
    }

    /**
     * Needs a finished record, a key set that is not empty, and a key for that record's version. A
     * record stamped with a version the set lacks gives false until the keys are refreshed.
     */
    public boolean isReadyToStream(long songID) {
        return getKeyFor(getRecord(songID)) != null;
    }

    private Key getKeyFor(FileRecord record) {
        if (record == null || !record.isReady() || !keys.isValid()) {
            return null;
        }
        Integer version = keyVersion(record);
        return version == null ? null : keys.getKey(version.intValue());
    }

    /**
     * The song's downloaded audio, decrypted as it is read.
     */
    public WrappedFile getConnection(long songID) throws IOException {
        // When key is not null, getKeyFor has already proved that record exists and is finished.
        FileRecord record = getRecord(songID);
        Key key = getKeyFor(record);
        if (key == null) {
            throw new IOException("No streamable audio for song " + songID);
        }
        WrappedFile file = record.openConnection();
        if (file == null) {
            throw new IOException("No file for song " + songID);
        }
        return new EncryptedFile(key, false, file);
    }

    /**
     * Makes sure a record exists for the song and holds at least one retain. Repeated calls leave
     * the count as it is, so they do not pile up. store.put may return null, and then nothing is
     * retained.
     */
    public void willHaveAudioForSong(Song song) {
        if (!ready) {
            Log.warning(TAG, "willHaveAudioForSong before the store is ready: " + song);
            return;
        }
        String key = "" + song.getID();
        synchronized (store) {
            FileRecord record = store.has(key) ? store.get(key) : store.put(key);
            if (record != null && record.getRetainCount() <= 0) {
                record.retain();
            }
        }
    }

    public void willHaveAudioForSongs(Vector songs) {
        if (songs != null) {
            for (int i = 0; i < songs.size(); i++) {
                willHaveAudioForSong((Song) songs.elementAt(i));
            }
        }
    }

    /**
     * A second request for the running song is ignored. Any other request made while a download
     * runs or waits is refused, not queued. The accepted song waits in pendingSong until startNext
     * finds the store ready and not paused.
     */
    public synchronized void downloadAudioForSong(Song song) {
        if (current != null && current.song.getID() == song.getID()) {
            return;
        }
        if (current != null || pendingSong != null) {
            Log.warning(TAG, "Already downloading, not starting " + song);
            return;
        }
        pendingSong = song;
        startNext();
    }

    /**
     * Reached from store readiness, unpausing, a new request and the end of each download. Each
     * condition here must hold, so a call made in any other situation does nothing.
     */
    private synchronized void startNext() {
        if (ready && !paused && current == null && pendingSong != null) {
            current = new Download(pendingSong);
            pendingSong = null;
            new Thread(current, "AudioDownload").start();
        }
    }

    /**
     * Pausing only stops new downloads from starting; a running Download carries on to its end.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            startNext();
        }
    }

    public synchronized boolean isDownloading() {
        return current != null || pendingSong != null;
    }

    /**
     * Stops the download of the song, or of whatever song is downloading when songID is -1.
     */
    public void cancelDownload(long songID) {
        Song dropped = null;
        synchronized (this) {
            if (current != null && (songID == -1 || current.song.getID() == songID)) {
                current.cancel();
            } else if (pendingSong != null && (songID == -1 || pendingSong.getID() == songID)) {
                dropped = pendingSong;
                pendingSong = null;
            }
        }
        if (dropped != null) {
            fireEnded(dropped, false);
        }
    }

    public void clear() {
        cancelDownload(-1);
        store.clear();
    }

    private void fireEnded(final Song song, final boolean success) {
        listeners.apply(new ListenerSet.Action() {
            public void apply(Object l, Object v) throws Exception {
                ((Listener) l).onAudioStoreDownloadEnded(song, success);
            }
        }, null);
    }

    /**
     * Compares by identity, so only the current Download frees the slot.
     */
    private synchronized void downloadFinished(Download download) {
        if (current == download) {
            current = null;
        }
    }

    public void addListener(Listener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(Listener listener) {
        listeners.removeListener(listener);
    }

    /**
     * One song's transfer. The connection field lets cancel close it from another thread, and run
     * checks cancelled before reading and after each chunk.
     */
    private class Download implements Runnable {
        final Song song;
        private volatile boolean cancelled;
        private HttpSongConnection connection;

        Download(Song song) {
            this.song = song;
        }

        /**
         * The flag is set first, so run stops at its next check even when no connection exists
         * yet. An existing connection is closed from the caller's thread.
         */
        void cancel() {
            cancelled = true;
            HttpSongConnection conn = connection;
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    Log.warning(TAG, "Closing download failed: " + e);
                }
            }
        }

        public void run() {
            boolean success = false;
            String key = "" + song.getID();
            WrappedFile file = null;
            InputStream in = null;
            OutputStream out = null;
            FileRecord record;
            Log.info(TAG, "Downloading audio for " + song);
            try {
                synchronized (store) {
                    // Reuses the record of an earlier or reserved download, or creates one.
                    record = store.has(key) ? store.get(key) : store.put(key);
                }
                if (record == null) {
                    throw new IOException("Store not ready");
                }
                // Marked unfinished before the file is rewritten, so readers and the startup sweep
                // do not take partial bytes for a whole file.
                record.setReady(false);
                connection = new HttpSongConnection(song, Server.SONGURL_ENCRYPTED, false);
                // Catches a cancel that came while the connection was being built, before cancel
                // could see it to close it.
                if (cancelled) {
                    throw new IOException("Canceled");
                }
                in = connection.getInputStream();
                // An existing file is truncated, so no bytes of an earlier attempt stay behind the
                // new ones.
                synchronized (FileStore.getConnectionLock()) {
                    file = record.openConnection();
                    if (!file.exists()) {
                        file.create();
                    } else {
                        file.truncate();
                    }
                }
                out = file.getOutputStream();
                byte[] buffer = new byte[HttpSongConnection.READ_SIZE];
                int total = 0, lastPercent = -1, count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    int length = connection.getLength();
                    // Computed in long so large totals do not overflow, and capped at 99. For
                    // example, 512000 of 1024000 bytes gives 50, and all 1024000 bytes still give
                    // 99. An unknown length (0 or less) gives 0.
                    int percent = length > 0 ? (int) Math.min(99, (long) total * 100 / length) : 0;
                    // Listeners hear at most once per change of percent, not once per buffer.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        final int p = percent;
                        final int kbps = connection.getBufferingRate();
                        listeners.apply(new ListenerSet.Action() {
                            public void apply(Object l, Object v) throws Exception {
                                ((Listener) l).onAudioStoreProgress(song, p, kbps);
                            }
                        }, null);
                    }
                }
                out.flush();
                // A stream that was not allowed leaves the record unfinished and success false.
                if (!connection.isStreamAllowed()) {
                    Log.warning(TAG, "Download not allowed for " + song);
                    listeners.apply(new ListenerSet.Action() {
                        public void apply(Object l, Object v) throws Exception {
                            ((Listener) l).onAudioStoreDownloadNotAllowed(song);
                        }
                    }, null);
                } else if (!cancelled && total > 0 && total >= connection.getLength()) {
                    int version = connection.getKeyVersion();
                    record.setInfo("" + version);
                    record.setReady(true);
                    success = true;
                    // The file is kept, but it cannot be streamed until the key set holds this
                    // version, so the set is fetched again.
                    if (keys.getKey(version) == null) {
                        keys.refresh();
                    }
                } else {
                    Log.warning(TAG, "Download of " + song + " ended after " + total + " bytes");
                }
            } catch (Exception e) {
                Log.warning(TAG, "Download of " + song + " failed: " + e);
            } finally {
                // The output and file close before the input and the HTTP connection, on success,
                // failure and cancel alike.
                StreamHelper.closeStream(out);
                StreamHelper.closeConnection(file);
                StreamHelper.closeStream(in);
                StreamHelper.closeConnection(connection);
            }
            Log.info(TAG, "Download of " + song + " ended, success: " + success);
            // The slot is freed before listeners hear of the end, so a listener that asks for
            // another song in onAudioStoreDownloadEnded is accepted. startNext then starts
            // whatever song is waiting.
            downloadFinished(this);
            fireEnded(song, success);
            startNext();
        }
    }
}

/*
 * Records playback events (play, periodic play time, skip, finish) as JSON objects in an in-memory
 * array, encrypts and uploads them to the server in batches of at most thirty, and keeps unsent
 * ones in an encrypted per-user record of a file store. The singleton registers with the session
 * and the file store, and once both are ready it reads the saved array on a background task,
 * replacing what is in memory, and starts an upload. Each play opens a transaction ID that later
 * events for the same song reuse. The array's monitor guards the queue and its upload and persist
 * flags, and serverResponse either trims the sent batch and uploads again or saves what remains.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.crypto.CryptoHelper;
import com.cyvonix.common.crypto.EncryptedFile;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.ConnectionFactory;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.BackgroundThreadPool;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StreamHelper;
import com.sun.me.web.request.Response;

import java.io.DataInputStream;
import java.util.Date;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

/**
 * The UserEventLog logs all the events that a user performs while listening
 * to music. This includes stuff like when they started listening to a song.
 * These events are uploaded to a backend for logging.
 * 
 * Events are kept in a JSONArray and persisted to disk in the "userdata"
 * file store, in a record named "eventlog" followed by the user ID.
 * 
 * Events are uploaded to the server whenever possible.
 */
public class UserEventLog implements Server.ServerCallback, Session.SessionListener, FileStore.Listener {

    private static final String TAG = "UserEventLog";

    /**
     * Field names written into each event object, so renaming one changes both the uploaded and
     * the persisted JSON.
     */
    private static final String KEY_EVENTS = "events";
    private static final String KEY_EVENTTYPE = "type";
    private static final String KEY_ID = "id";
    private static final String KEY_TETHERED = "tethered";
    private static final String KEY_PLAYTIME = "playTime";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_TID = "tid";
    private static final String KEY_SOURCEID = "sourceID";
    private static final String KEY_SOURCESECONDARYID = "sourceSID";
    private static final String KEY_SOURCETYPE = "sourceType";

    /**
     * Values of the type field; only startedPlaying writes play, and enqueueEvent checks for time
     * when deciding whether to save while offline.
     */
    private static final String EVENT_PLAY = "play";
    private static final String EVENT_PLAYSKIPPED = "skip";
    private static final String EVENT_PLAYFINISHED = "finish";
    private static final String EVENT_PLAYTIME = "time";

    /**
     * Largest number of events per request; a queue of 70 goes out as 30, 30 and then 10, each
     * sent after the previous one gets a 200.
     */
    public static final int UPLOAD_BATCH_SIZE = 30;

    private FileStore fileStore;

    private Session session;

    /**
     * Unsent events in arrival order; its monitor also guards the flags and uploadingIndex below.
     */
    private JSONArray events;
    /**
     * Set together with currentTID by startedPlaying; later events are dropped unless they pass
     * this same Song instance.
     */
    private Song currentSong;
    private String currentTID;
    /**
     * Set once initFromDisk passes its checks, so the disk record is read at most once per
     * instance; restart builds a new instance to read again.
     */
    private boolean loadedFromDisk;
    /**
     * Stays null until initFromDisk runs, and write does nothing while it is null.
     */
    private FileRecord fileRecord;
    /**
     * True from when uploadEvents schedules a task until serverResponse runs or the upload task
     * fails, so enqueueEvent never schedules a second upload.
     */
    private volatile boolean uploading;
    private volatile boolean persisting;
    /**
     * Index of the last event in the batch being sent; serverResponse removes entries 0 through it
     * and then sets it to -1.
     */
    private int uploadingIndex;
    /**
     * True when the queue changed since the last write; persistToDisk returns without writing
     * while it is false.
     */
    private volatile boolean hasNewEvents;

    private static UserEventLog instance;

    /**
     * @return an instance of the UserEventLog
     */
    public static synchronized UserEventLog getInstance() {
        // Created lazily under the class lock, so concurrent first calls get one shared log.
        if (instance == null) {
            instance = new UserEventLog();
        }
        return instance;
    }

    /**
     * Saves pending events synchronously through the shutdown path, drops the instance and builds
     * a new one, which registers again and re-reads the disk record; does nothing if no instance
     * exists yet.
     */
    public static synchronized void restart() {
        if (instance != null) {
            instance.onFileStoreShutdown(null);
            instance = null;
            getInstance();
        }
    }

    /**
     * Registers for both callbacks before checking state, so whichever of the store and the
     * session becomes ready last triggers initFromDisk.
     */
    private UserEventLog() {
        events = new JSONArray();
        fileStore = FileStoreFactory.get("userdata");
        fileStore.addListener(this);

        session = Session.getInstance();
        session.addListener(this);

        // Covers a session that was already ready before this listener was added.
        if (session.isLoggedIn() || session.isOffline()) {
            onSessionReady();
        }
    }

    @Override
    public void onSessionConnecting() {
    }

    @Override
    public void onSessionReady() {
        if (session.isLoggedIn() || session.isOffline()) {
            initFromDisk();
        }
    }

    @Override
    public void onSessionError(Exception e) {
    }

    @Override
    public void onFileStoreInitialized(FileStore store) {
        // initFromDisk rechecks the session, so this has no effect until the session is also
        // ready.
        initFromDisk();
    }

    @Override
    public void onFileStoreShutdown(FileStore store) {
        // Forces a write on the calling thread so pending events reach disk before the store goes
        // away.
        persistToDisk(true);
    }

    /**
     * Needs a ready store, a session that is logged in or offline and not connecting, and no
     * earlier load.
     */
    private synchronized void initFromDisk() {
        if (fileStore.isReady() && !session.isConnecting() && (session.isLoggedIn() || session.isOffline()) && !loadedFromDisk) {
            // Only allow this to happen once
            loadedFromDisk = true;

            Log.info(TAG, "initFromDisk()");
            fileRecord = getEventLogFileRecord();
            // The record is ready only after writeStringToFile has stored a non-empty array; write
            // marks it not ready when the queue empties.
            if (fileRecord.isReady()) {
                BackgroundThreadPool.run(read, BackgroundThreadPool.PRIORITY_BG_QUICK);
            } else {
                Log.info(TAG, "No persisted events");
            }
        }
    }

    /**
     * Current events are persisted to disk
     */
    private void persistToDisk(boolean force) {
        if (!fileStore.isReady() || fileRecord == null) {
            Log.error(TAG, "Unable to persist to disk. Bad state");
        }
        synchronized (events) {
            // Checking and setting the flags under the events lock allows only one write in
            // flight; write clears both flags.
            if (!hasNewEvents) {
                Log.info(TAG, "Nothing to persist");
                return;
            } else if (persisting) {
                Log.warning(TAG, "Ignoring persist call. Already in progress");
                return;
            }

            persisting = true;
        }
        // force runs the write on the calling thread, as on shutdown, clear and after the queue is
        // fully uploaded; otherwise it goes to the background pool.
        if (force) {
            try {
                write.run();
            } catch (Exception e) {
                Log.error(TAG, "Couldnt synchronously write events", e);
            }
        } else {
            BackgroundThreadPool.run(write, BackgroundThreadPool.PRIORITY_BG_QUICK);
        }
    }

    private FileRecord getEventLogFileRecord() {
        // The name is per user, e.g. user ID 42 gives eventlog42, so each user on the device keeps
        // a separate log.
        String logName = "eventlog" + session.getCurrentUser().getID();
        // Lookup and creation share the store's lock so two callers cannot both put the same name.
        synchronized (fileStore) {
            FileRecord recordFile = fileStore.get(logName);
            if (recordFile == null) {
                recordFile = fileStore.put(logName);
            }
            return recordFile;
        }
    }

    private JSONArray readJSONFromFile(FileRecord recordFile) throws Exception {
        // The whole array is stored as one UTF string, decrypted with the user's key while the
        // store-wide connection lock is held.
        synchronized (FileStore.getConnectionLock()) {
            EncryptedFile fileFromDisk = null;
            DataInputStream is = null;
            try {
                fileFromDisk = new EncryptedFile(session.getUserKey(), true, recordFile.openConnection());
                is = fileFromDisk.getDataInputStream();
                return new JSONArray(is.readUTF());
            } finally {
                // The stream is closed before its connection.
                StreamHelper.closeStream(is);
                StreamHelper.closeConnection(fileFromDisk);
            }
        }
    }

    private void writeStringToFile(String string, FileRecord recordFile) throws Exception {
        EncryptedFile fileFromDisk = null;
        try {
            fileFromDisk = new EncryptedFile(session.getUserKey(), true, recordFile.openConnection());
            // Created on first write and truncated on later ones, so a shorter array leaves no
            // bytes of the old one behind.
            if (!fileFromDisk.exists()) {
                fileFromDisk.create();
            } else {
                fileFromDisk.truncate();
            }
            fileFromDisk.getDataOutputStream().writeUTF(string);
            // Marks the record as holding data so the next initFromDisk reads it.
            recordFile.setReady(true);
        } finally {
            StreamHelper.closeConnection(fileFromDisk);
        }
    }

    /**
     * User started playing a song.
     */
    public void startedPlaying(Song song, SongSourceModel sourceModel) {
        // Every play opens a new transaction, and later time, skip and finish events carry this
        // ID.
        currentTID = makeTransactionID();
        currentSong = song;

        try {
            JSONObject event = new JSONObject();

            event.put(KEY_EVENTTYPE, EVENT_PLAY);
            event.put(KEY_DEVICE, Session.deviceTypeID);
            event.put(KEY_TID, currentTID);
            event.put(KEY_ID, song.getID());
            // Whole seconds since the epoch, e.g. 12,345 ms becomes 12.
            event.put(KEY_TIMESTAMP, new Date().getTime() / 1000);
            // tethered is added only when the audio store is ready to stream the song, and left
            // out otherwise instead of set to false.
            if (AudioStore.getInstance().isReadyToStream(song)) {
                event.put(KEY_TETHERED, true);
            }

            // Include the source info
            if (sourceModel != null && sourceModel != song) {
                event.put(KEY_SOURCEID, sourceModel.getID());
                long sid = sourceModel.getSecondaryID();
                if (sid >= 0) {
                    event.put(KEY_SOURCESECONDARYID, sid);
                }
                event.put(KEY_SOURCETYPE, sourceModel.getType());

            }

            Log.info(TAG, "New transaction " + event.toString());
            enqueueEvent(event);
        } catch (Exception e) {
            // This should never happen!
            Log.error(TAG, "startedPlaying", e);
        }
    }

    /**
     * User has passed some time of the song.
     */
    public void playedPastTime(Song song, int seconds) {
        // Dropped with an error logged unless a play was started and the same Song instance is
        // passed.
        if (validateSongEvent(song)) {
            try {
                JSONObject event = new JSONObject();
                event.put(KEY_EVENTTYPE, EVENT_PLAYTIME);
                event.put(KEY_PLAYTIME, seconds);
                event.put(KEY_TID, currentTID);
                event.put(KEY_TIMESTAMP, new Date().getTime() / 1000);
                enqueueEvent(event);
            } catch (Exception e) {
                // This should never happen!
                Log.error(TAG, "playedPastTime", e);
            }
        }
    }

    /**
     * User finished playing a song.
     */
    public void finishedPlaying(Song song) {
        if (validateSongEvent(song)) {
            try {
                JSONObject event = new JSONObject();
                event.put(KEY_EVENTTYPE, EVENT_PLAYFINISHED);
                event.put(KEY_TID, currentTID);
                event.put(KEY_TIMESTAMP, new Date().getTime() / 1000);
                enqueueEvent(event);
            } catch (Exception e) {
                // This should never happen!
                Log.error(TAG, "finishedPlaying", e);
            }
        }
    }

    /**
     * User skipped a song to the next.
     */
    public void skippedSong(Song song, int secondsIn) {
        if (validateSongEvent(song)) {
            try {
                JSONObject event = new JSONObject();
                event.put(KEY_EVENTTYPE, EVENT_PLAYSKIPPED);
                event.put(KEY_PLAYTIME, secondsIn);
                event.put(KEY_TID, currentTID);
                event.put(KEY_TIMESTAMP, new Date().getTime() / 1000);
                enqueueEvent(event);
            } catch (Exception e) {
                // This should never happen!
                Log.error(TAG, "skippedSong", e);
            }
        }
    }

    /**
     * Counts every queued event, including a batch whose upload is still in progress.
     */
    public int getPendingEvents() {
        return events.length();
    }

    /**
     * Clears the unsent events and also the file store
     */
    public void clear() {
        // hasNewEvents is forced true so the synchronous write runs even with no new events, and
        // on an empty queue write only marks the record not ready; uploadingIndex -1 stops an
        // outstanding response from trimming the emptied queue.
        synchronized (events) {
            hasNewEvents = true;
            uploadingIndex = -1;
            events.clear();
            persistToDisk(true);
        }
    }

    /**
     * MD5 of user ID, device ID and current milliseconds joined as text, so two plays in the same
     * millisecond on one device get the same ID.
     */
    private String makeTransactionID() {
        StringBuffer buf = new StringBuffer();
        buf.append(Session.getInstance().getCurrentUser().getID());
        buf.append(Session.deviceID);
        buf.append(new Date().getTime());
        return CryptoHelper.getInstance().md5(buf.toString().getBytes());
    }

    private boolean validateSongEvent(Song song) {
        if (currentTID == null) {
            Log.error(TAG, "validateSongEvent called with no transaction in progress!");
            return false;
        } else if (currentSong != song) {
            Log.error(TAG, "validateSongEvent called with unexpected song " + song);
            return false;
        } else {
            return true;
        }
    }

    private void enqueueEvent(JSONObject event) {
        synchronized (events) {
            events.put(event);
            hasNewEvents = true;

            // Offline, nothing is uploaded and only time events trigger a background write; play,
            // skip and finish events wait in memory for the next write. Online, each event starts
            // an upload unless one is running.
            if (session.isOffline()) {
                // While offline, only persist on play time events to limit disk I/O.
                try {
                    if (EVENT_PLAYTIME.equals(event.getString(KEY_EVENTTYPE))) {
                        persistToDisk(false);
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Could not serialize on enqueueEvent", e);
                }
            } else if (!uploading) {
                uploadEvents();
            }
        }
    }

    private void uploadEvents() {
        synchronized (events) {
            if (uploading) {
                Log.warning(TAG, "Already uploading?");
            } else if (!ConnectionFactory.hasNetworkConnection()) {
                Log.info(TAG, "No connection. Uploading later...");
            } else if (events.length() > 0) {
                // Set before scheduling so another enqueue cannot schedule a second task before
                // upload runs.
                uploading = true;
                BackgroundThreadPool.run(upload, BackgroundThreadPool.PRIORITY_BG_SLOW, BackgroundThreadPool.ENQUEUE_FRONT);
            }
        }
    }

    /**
     * Handles the server's response to an event upload. Inherited from ServerCallback
     */
    @Override
    public void serverResponse(Response response) {
        if (!uploading) {
            Log.error(TAG, "Got response when not uploading!?");
        }
        synchronized (events) {
            uploading = false;
            // Only a 200 counts as delivered; any other code or a null response keeps every event.
            if (response != null && response.getCode() == 200) {
                Log.info(TAG, "Finished uploading events");

                // Clear the last uploading batch
                if (uploadingIndex > -1) {
                    // Example: with index 29 and 45 queued, the first 30 are removed and 15 remain
                    // for the next upload; events added during the request sit after the index and
                    // are kept.
                    if (uploadingIndex == events.length() - 1) {
                        // Got them all! easy.
                        events.clear();
                    } else if (uploadingIndex < events.length()) {
                        for (int i = 0; i <= uploadingIndex; i++) {
                            events.remove(0);
                        }
                    } else {
                        Log.warning(TAG, "Unexpected uploading index " + uploadingIndex);
                    }
                    uploadingIndex = -1;
                }

                // Leftovers go straight into the next batch; once the queue is empty a synchronous
                // write marks the disk record not ready.
                if (events.length() > 0) {
                    // Hit the server again
                    uploadEvents();
                } else {
                    persistToDisk(true);
                }
            } else {
                int code = response != null ? response.getCode() : -1;
                Log.error(TAG, "Unable to send events to the server! Keeping them for later. code " + code);
                // Persist
                persistToDisk(false);
            }
        }
    }

    /**
     * Runs on the background pool after initFromDisk; the disk contents replace the in-memory
     * queue instead of merging with it.
     */
    private Runnable read = new Runnable() {

        @Override
        public void run() {
            try {
                synchronized (fileStore) {
                    if (fileRecord == null) {
                        Log.warning(TAG, "Could not load. No filerecord!");
                        return;
                    }
                }
                JSONArray eventsFromDisk = readJSONFromFile(fileRecord);
                synchronized (events) {
                    Log.info(TAG, "Reading " + eventsFromDisk.length() + " events from disk");
                    // If the in memory list isn't empty, there are potentially duplicate events.
                    // Disregard those.
                    if (events.length() > 0) {
                        Log.error(TAG, "Discarding " + events.length() + " events in memory in order to load from disk");
                    }
                    events.clear();
                    for (int i = 0; i < eventsFromDisk.length(); i++) {
                        events.put(eventsFromDisk.get(i));
                    }
                    if (events.length() > 0) {
                        // Marked new so the next persist rewrites the record after the upload
                        // trims the queue.
                        hasNewEvents = true;
                        // Try uploading them
                        uploadEvents();
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG, "Unable to load old events from disk!", ex);
            }
        }
    };

    /**
     * Snapshots the queue as a string under the lock and writes it outside the lock, so enqueues
     * are not held up by disk I/O. Both flags are cleared before the write, so a failed write is
     * retried only after a later event or clear.
     */
    private Runnable write = new Runnable() {

        @Override
        public void run() {
            FileRecord recordFile = null;
            synchronized (fileStore) {
                recordFile = fileRecord;
                if (recordFile == null) {
                    Log.warning(TAG, "Could not load. No filerecord!");
                    persisting = false;
                    return;
                }
            }

            String str = null;

            synchronized (events) {
                if (events.length() == 0) {
                    Log.info(TAG, "Clearing on disk event log");
                    // An empty queue writes nothing and only marks the record not ready, so
                    // initFromDisk skips it.
                    recordFile.setReady(false);
                } else {
                    str = events.toString();
                }

                persisting = false;
                hasNewEvents = false;
            }

            if (str != null) {
                try {
                    Log.info(TAG, "Writing event log to disk");
                    writeStringToFile(str, fileRecord);
                } catch (Exception ex) {
                    Log.error(TAG, "Unable to persist event log!", ex);
                }
            }
        }
    };

    /**
     * Builds the batch and sets uploadingIndex under the lock so serverResponse knows how many to
     * remove, then encrypts the JSON with the user key and sends it with this log as the callback.
     */
    private Runnable upload = new Runnable() {

        @Override
        public void run() {
            String str = null;
            try {
                synchronized (events) {
                    if (events.length() > 0) {
                        // Example: 31 events send indices 0 to 29 with uploadingIndex 29, while 12
                        // events send all of them with uploadingIndex 11.
                        if (events.length() > UPLOAD_BATCH_SIZE) {
                            // Index of the last event in this batch
                            uploadingIndex = UPLOAD_BATCH_SIZE - 1;
                            JSONArray tempEvents = new JSONArray();
                            for (int i = 0; i < UPLOAD_BATCH_SIZE; i++) {
                                tempEvents.put(events.get(i));
                            }
                            str = tempEvents.toString();
                        } else {
                            uploadingIndex = events.length() - 1;
                            str = events.toString();
                        }

                        Log.info(TAG, "Uploading " + events.length() + " events");
                        uploading = true;
                    } else {
                        // With an empty queue no request is made and no response will come, so the
                        // flag is released here.
                        uploading = false;
                    }
                }

                if (str != null) {
                    byte[] data = CryptoHelper.getInstance().encrypt(Session.getInstance().getUserKey(),
                            str.getBytes());

                    Server.getInstance().uploadEvents(data, UserEventLog.this);
                }
            } catch (Exception e) {
                Log.error(TAG, "Could not upload events!", e);
                // A failure before the request leaves no response to clear the flag, so it is
                // cleared here.
                uploading = false;
            }
        }
    };

}

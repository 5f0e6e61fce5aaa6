/*
 * Builds a shuffled queue of up to 25 tracks from the current user's library and loads them as one
 * source. The constructor picks the candidate IDs: the server list when online, or the offline
 * list filtered by OfflineStore when offline. It shuffles those IDs and wraps the first 25 in new
 * Song objects that report back to this model. load() then loads each track from the server or
 * from the offline store, and onModelLoaded marks the whole source loaded once every track has
 * loaded.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.ArrayHelper;

import java.util.Vector;

/**
 * A custom playlist that uses random tracks from the current user's library.
 */

public class ShuffleSourceModel extends SongSourceModel
    implements Model.Listener {
    /**
     * Type code for this source's key, so the key is "c" followed by the user ID.
     */
    public static final String TYPE_RADIO_USER_COLLECTION = "c";

    public ShuffleSourceModel() {
        super(TYPE_RADIO_USER_COLLECTION);
        // The source is keyed by the current user's ID; a secondaryID of -1 keeps makeKey from
        // adding a "|" suffix.
        id = Session.getInstance().getCurrentUser().getID();
        secondaryID = -1;

        LibraryCollection collection =
            Session.getInstance().getCurrentUser().getCollection();

        // collect songs in the collection that we can actually play
        long[] songIds;
        boolean useServer = false;

        if (!Session.getInstance().isOffline()) {
            useServer = true;
        }

        if (useServer) {
            songIds = collection.getSongIDs();
        } else {
            songIds = collection.getOfflineSongIDs();
        }

        Vector playableSongs = new Vector();
        for (int i = 0; i < songIds.length; i++) {
            Song song = new Song(songIds[i]);
            // Online, every library song counts as playable; offline, only songs the store reports
            // as playable are kept.
            if (useServer || OfflineStore.getInstance().isPlayable(song)) {
                playableSongs.addElement(song);
            }
        }

        // shuffle the ids of the songs we can play
        long[] playableIds = new long[playableSongs.size()];
        for (int i = 0; i < playableIds.length; i++) {
            Song song = (Song) playableSongs.elementAt(i);
            playableIds[i] = song.getID();
        }
        ArrayHelper.shuffle(playableIds);

        // these will be our shuffled tracks to play
        int shuffleSize = Math.min(25, playableSongs.size());
        songs = new SongList();
        for (int i = 0; i < shuffleSize; i++) {
            Song song = new Song(playableIds[i]);
            // Registering this model as listener is what lets onModelLoaded see each track finish.
            song.addListener(this);
            songs.list.addElement(song);
        }
    }

    public void load() {
        boolean useServer = false;
        if (!Session.getInstance().isOffline()) {
            useServer = true;
        }

        if (useServer) {
            super.load();
        }

        for (int i = 0; i < songs.list.size(); i++) {
            Song song = (Song) songs.list.elementAt(i);
            if (useServer) {
                song.load();
            } else {
                // Offline tracks are filled from the store and marked loaded directly, with no
                // server fetch.
                OfflineStore.getInstance().getPlayable(song);
                song.setLoaded(true);
            }
        }

        // With no tracks there are no per-track callbacks, so the loaded check runs here to finish
        // loading at once.
        if (songs.list.size() == 0) {
            onModelLoaded(this);
        }
    }

    public void onModelStartedLoading(Model model) {
        notifyListeners();
    }

    /**
     * Runs for each track that loads, and once directly when there are none; it sets the loaded
     * flags and notifies only when no track is left unloaded, so earlier calls do nothing.
     */
    public void onModelLoaded(Model model) {
        boolean allSongsLoaded = true;

        for (int i = 0; i < songs.list.size(); i++) {
            Song song = (Song) songs.list.elementAt(i);
            if (!song.isLoaded()) {
                allSongsLoaded = false;
                break;
            }
        }

        if (allSongsLoaded) {
            songs.setLoaded(true);
            hasLoadedDetails = true;
            loading = false;
            loaded = true;
            notifyListeners();
        }
    }

    public void onModelError(Model model) {
        notifyListeners();
    }
}

/*
 * A single track that serves as its own one-element song list. It reads track fields (duration,
 * album, artist, sync permission) on top of the shared source fields and fetches its data from the
 * server through load().
 */
package com.cyvonix.common.data;

import com.cyvonix.common.net.Server;

import rdio.org.json.me.JSONObject;

public class Song extends SongSourceModel {
    public static final String TYPE_SONG = "t";
    public static final String TYPE_OFFLINE_SONG = "ot";
    private long duration;
    private String album;
    private long albumID;
    private long artistID;
    private String artist;
    private boolean canSync;

    /**
     * Returns at once; the Song is handed to Server.getSong as the receiver and is filled in
     * later.
     */
    public static Song songWithID(long songID) {
        Song song = new Song(songID);
        song.load();
        return song;
    }
 
    public Song() {
        super(TYPE_SONG);
        init();
    }

    public Song(long id) {
        super(TYPE_SONG);
        this.id = id;
        init();
    }

    public Song(JSONObject json) {
        super(json);
        init();
    }
    
    protected void init() {
        // Runs after the superclass constructor, so songs always ends up as a list holding only
        // this track, replacing any list built from "tracks".
        Song[] justThisSong = { this };
        songs = new SongList(justThisSong);
    }

    public void load() {
        super.load();
        // Setting loadDetails makes buildModelFromResult throw if the reply lacks details.
        loadDetails = true;
        Server.getInstance().getSong(id, this);
    }

    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);

        duration = json.getLong("duration");
        album = json.getString("album");
        albumID = json.getLong("albumID");
        artist = json.getString("artist");
        // The artist doubles as creator, replacing any creator or owner value the superclass read.
        creator = artist;

        if (json.has("artistID")) {
            artistID = json.getLong("artistID");
        }

        if (json.has("can_tether")) {
            canSync = json.getBoolean("can_tether");
        } else {
            // Without can_tether the track is treated as syncable.
            canSync = true;
        }

        // For a track, having details means the JSON has an "icon" key; this overrides the
        // superclass's "tracks" test.
        hasLoadedDetails = json.has("icon");
    }

    public long getDuration() {
        return duration;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumID() {
        return albumID;
    }
    
    public long getArtistID() {
        return artistID;
    }

    public String getArtist() {
        return artist;
    }    

    public int getLength() {
        return 1;
    }

    public boolean canSyncOffline() {
        return canSync;
    }
}

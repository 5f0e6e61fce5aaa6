package com.cyvonix.common.data;

import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.net.Server;

import rdio.org.json.me.JSONObject;

public class Album extends SongSourceModel {
    public static final String TYPE_ALBUM = "a";
    public static final String TYPE_ALBUM_IN_COLLECTION = "al";
    private String artist;
    private long artistID;
    private String releaseDate;
    private long[] trackIDs;
    private boolean canSync;

    /**
     * Returns at once with a load already started, from the server and, when stored, from the
     * offline store.
     */
    public static Album albumWithID(long id) {
        Album album = new Album(id) {
            public void load() {
                super.load();
                OfflineStore.getInstance().getPlayable(this);
            }
        };
        album.load();
        return album;
    }

    /**
     * The anonymous subclass sends the request before super.load sets loading, as
     * Playlist.recentFriendsPlaylists does.
     */
    public static ListModel albumsForArtist(long artistID) {
        final long aid = artistID;
        AlbumList list = new AlbumList() {
            public void load() {
                Server.getInstance().getAlbumsForArtist(aid, this);
                super.load();
            }
        };
        list.load();
        return list;
    }

    /**
     * The user's most played albums this week; with attemptEveryone the server may answer with
     * everyone's when the user has none.
     */
    public static ListModel heavyRotationForUser(long userID, boolean attemptEveryone) {
        final long uid = userID;
        final boolean everyone = attemptEveryone;
        AlbumList list = new AlbumList() {
            public void load() {
                Server.getInstance().getHeavyRotation(uid, "albums", "self", "week", everyone, this);
                super.load();
            }
        };
        list.load();
        return list;
    }

    protected Album(long id) {
        super(TYPE_ALBUM);
        this.id = id;
        this.secondaryID = -1;
    }

    /**
     * The user's copy of an album in the collection, keyed "al<albumID>|<userID>".
     */
    public Album(long userID, long albumID) {
        super(TYPE_ALBUM_IN_COLLECTION);
        this.id = albumID;
        this.secondaryID = userID;
    }

    public Album(JSONObject json) {
        super(json);
    }

    public void load() {
        super.load();
        loadDetails = true;
        if (TYPE_ALBUM_IN_COLLECTION.equals(type)) {
            Server.getInstance().getAlbumFromCollection(id, secondaryID, this);
        } else {
            Server.getInstance().getAlbum(id, this);
        }
    }

    /**
     * artist and releaseDate are required. trackIDs lists every track of the album, also when
     * "tracks" holds only some of them.
     */
    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);

        artist = json.getString("artist");
        creator = artist;
        releaseDate = json.getString("releaseDate");

        if (json.has("artistID")) {
            artistID = json.getLong("artistID");
        }

        if (json.has("trackIDs")) {
            trackIDs = json.getJSONArray("trackIDs").getAsLongArray();
        }

        if (json.has("can_tether")) {
            canSync = json.getBoolean("can_tether");
        } else {
            canSync = true;
        }
    }

    public String getArtist() {
        return artist;
    }

    public long getArtistID() {
        return artistID;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public int getReleaseYear() {
        return releaseDate != null && releaseDate.length() >= 4 ? Integer.parseInt(releaseDate.substring(0, 4)) : 0;
    }

    /**
     * Every track of the album when the reply listed them, otherwise the loaded songs, otherwise
     * null.
     */
    public long[] getSongIDs() {
        if (trackIDs != null) {
            return trackIDs;
        }
        if (songs == null || !songs.isLoaded()) {
            return null;
        }
        long[] ids = new long[songs.list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Song) songs.list.elementAt(i)).getID();
        }
        return ids;
    }

    public boolean canSyncOffline() {
        return canSync;
    }

    /**
     * The catalogue key "a<id>", under which the offline and metadata stores keep albums.
     */
    public String getPlainKey() {
        return makeKey(TYPE_ALBUM, id, -1);
    }

    public void updateType(String type, long id, long secondaryID) {
        this.type = type;
        this.id = id;
        this.secondaryID = secondaryID;
        cachedKey = null;
    }

    public static class AlbumList extends ListModel {
        protected Object buildListItemFromJSON(JSONObject json) throws Exception {
            return new Album(json);
        }
    }
}

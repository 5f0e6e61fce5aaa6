package com.cyvonix.common.data;

import rdio.org.json.me.JSONObject;

public class Artist extends SongSourceModel {
    public static final String TYPE_ARTIST = "r";
    private long[] albumIDs;
    private boolean hasRadio;

    /**
     * The artist starts unloaded; callers fetch it with Server.getArtist, the artist being the
     * callback.
     */
    public static Artist artistWithID(long id) {
        return new Artist(id);
    }

    protected Artist(long id) {
        super(TYPE_ARTIST);
        this.id = id;
    }

    public Artist(JSONObject json) {
        super(json);
    }

    /**
     * albumIDs stays null when absent, meaning unknown. hasRadio defaults to false.
     */
    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);

        albumIDs = null;
        if (json.has("albumIDs")) {
            albumIDs = json.getJSONArray("albumIDs").getAsLongArray();
        }
        hasRadio = json.has("hasRadio") && json.getBoolean("hasRadio");
    }

    public long[] getAlbumIDs() {
        return albumIDs;
    }

    public boolean getHasRadio() {
        return hasRadio;
    }

    /**
     * The catalogue key "r<id>", under which the offline and metadata stores keep artists.
     */
    public String getPlainKey() {
        return makeKey(TYPE_ARTIST, id, -1);
    }

    public static class ArtistList extends ListModel {
        protected Object buildListItemFromJSON(JSONObject json) throws Exception {
            return new Artist(json);
        }
    }
}

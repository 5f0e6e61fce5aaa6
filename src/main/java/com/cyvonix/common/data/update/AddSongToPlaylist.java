/*
 * Represents an activity entry for a song added to a playlist. It parses the nested playlist
 * object and also copies the owner name and id out of that same object.
 */
package com.cyvonix.common.data.update;

import com.cyvonix.common.data.Playlist;

import rdio.org.json.me.JSONObject;

public class AddSongToPlaylist extends Update {
    
    protected Playlist playlist;
    
    String ownerName;
    int ownerId;
    
    public AddSongToPlaylist(JSONObject json) {
        super(json);
    }

    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);
        if (json.has("playlist")) {
            JSONObject pl = json.getJSONObject("playlist");
            playlist = new Playlist(pl);
            // The owner fields keep their defaults, 0 for the id and null for the name, when the
            // playlist or these keys are absent.
            if (pl.has("ownerID")) {
                ownerId = pl.getInt("ownerID");
            }
            if (pl.has("owner")) {
                ownerName = pl.getString("owner");
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getOwnerId() {
        return ownerId;
    }
}

/*
 * Represents an activity entry for songs added to the library or to the offline store. It keeps
 * the base update fields, an optional list of albums, and an offline flag set by whichever
 * constructor builds it.
 */
package com.cyvonix.common.data.update;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.ListModel;

import rdio.org.json.me.JSONObject;

public class AddSongToLibrary extends Update {

    protected ListModel albums;
    protected Boolean offline;
    
    public AddSongToLibrary(JSONObject json) {
        super(json);
        offline = false;
    }
    
    public AddSongToLibrary(JSONObject json, Boolean offlineSync) {
        super(json);
        // This is assigned after super returns, so the flag is not yet set while
        // buildModelFromJSON runs inside the base constructor.
        offline = offlineSync;
    }

    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);
        if (json.has("albums")) {
            // This anonymous list only defines how each array element becomes an Album item.
            albums = new ListModel() {
                protected Object buildListItemFromJSON(JSONObject item) throws Exception {
                    return new Album(item);
                }            
            };
            albums.buildModelFromJSONArray(json.getJSONArray("albums"));
        }
    }

    public ListModel getAlbums() {
        return albums;
    }
    
    public Boolean getOfflineSynced() {
        return offline;
    }
}

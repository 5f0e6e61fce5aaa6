/*
 * A list model of Song objects. It is built either empty and then filled from JSON, with each item
 * becoming a Song, or preloaded from an array.
 */
package com.cyvonix.common.data;

import rdio.org.json.me.JSONObject;

public class SongList extends ListModel {
    public SongList() {
    }

    // construct a list that has data loaded in
    public SongList(Song[] songs) {
        for (int i = 0; i < songs.length; i += 1) {
            list.addElement(songs[i]);
        }
        
        // Marked loaded so that SongSourceModel.getLength uses this list's size.
        loaded = true;
    }

    protected Object buildListItemFromJSON(JSONObject json) throws Exception {
        return new Song(json);
    }
}

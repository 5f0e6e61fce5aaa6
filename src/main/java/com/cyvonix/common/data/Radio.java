/*
 * Radio station model built from a JSON object into fields it shares with SongSourceModel.
 * artistRadio creates a station and sends the artist radio request at once, using the mix flag
 * chosen for it. buildModelFromJSON fills the fields itself rather than calling the superclass
 * version, and builds the song list only when the JSON has tracks.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.net.Server;
import com.cyvonix.common.utils.ImageServerHelper;

import java.util.Hashtable;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public class Radio extends SongSourceModel {
    private boolean mix;
    
    public static final String TYPE_RADIO_ARTIST="rr";

    /**
     * mix is set before the request, so the build reads artistName instead of name when the
     * response is handled. load is not called, so the flags stay unset until then.
     */
    public static Radio artistRadio(long artistId, boolean mix) {
        Radio radio = new Radio();
        radio.mix = mix;
        Server.getInstance().getArtistRadio(artistId, mix, radio);
        return radio;
    }

    private Radio() {
        super(TYPE_RADIO_ARTIST);
    }
    public Radio(JSONObject json)
    {
        super(json);
    }



    public void load() {
        super.load();
        Server.getInstance().getPlaylist(id, this);
    }

    /**
     * length, id, type and the name key are required and throw if absent. Other fields fall back
     * in order: icon before baseIcon, creator before owner, and secondary_id before secondaryID,
     * else -1. Streaming and sampling default to allowed, and explicit keeps its old value when
     * absent.
     */
    protected void buildModelFromJSON(JSONObject json) throws Exception {
        this.length = json.getInt("length");
        this.id = json.getLong("id");
        this.type = json.getString("type");
        if (mix)
            this.name = json.getString("artistName");
        else this.name = json.getString("name");
        

        if (json.has("icon")) this.iconURL = json.getString("icon");
        else if (json.has("baseIcon")) this.iconURL = ImageServerHelper.toImageServerUrl(json.getString("baseIcon"), new Hashtable());

        if (json.has("length")) this.length = json.getInt("length");

        if (json.has("creator")) this.creator = json.getString("creator");
        else if (json.has("owner")) this.creator = json.getString("owner");

        
        if (json.has("secondary_id")) this.secondaryID = json.getLong("secondary_id");
        else if (json.has("secondaryID")) this.secondaryID = json.getLong("secondaryID");
        else this.secondaryID = -1;
        
        if (json.has("can_stream")) this.canStream = json.getBoolean("can_stream");
        else this.canStream = true;
        
        if (json.has("can_sample")) this.canSample = json.getBoolean("can_sample");
        else this.canSample = true;

        if (json.has("is_explicit")) this.explicit = json.getBoolean("is_explicit");
        
        if (json.has("user")) user = new User(json.getJSONObject("user"));

        // Without tracks, songs is left as it was and hasLoadedDetails is false.
        hasLoadedDetails = json.has("tracks");
        if (hasLoadedDetails) {
            JSONArray jsonSongs = json.getJSONArray("tracks");
            Song[] songArray = new Song[jsonSongs.length()];
            for (int i=0; i<jsonSongs.length(); ++i) {
                songArray[i] = new Song(jsonSongs.getJSONObject(i));
            }
            songs = new SongList(songArray);
        }
    }

    public SongList getSongs() {
        return super.getSongs();
    }

    public int getLength(){
        return length;
    }
}

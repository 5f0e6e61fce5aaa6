/*
 * Abstract base for activity-stream entries. The constructor parses the JSON at once by calling
 * the overridable buildModelFromJSON, so each subclass first lets this class read the type, owner
 * and date and then reads its own keys. The static factory reads update_type to pick the subclass,
 * and UpdateList uses it to turn each array element into an item.
 */
package com.cyvonix.common.data.update;

import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.User;
import com.cyvonix.common.utils.DateParser;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.Result;

import java.util.Date;

import rdio.org.json.me.JSONObject;

public abstract class Update extends Model {
    protected int updateType;
    protected User owner;
    protected Date date;
    
    /**
     * The subclass override runs before the subclass's own constructor body and field
     * initializers, so any field filled in buildModelFromJSON must not have an initializer, which
     * would overwrite it. A parse failure is logged and sets errors, and the fields assigned
     * before the exception keep their values.
     */
    protected Update(JSONObject json) {
        try {
            buildModelFromJSON(json);
            loaded = true;
        } catch (Exception e) {
            Log.warning("ObjectModel", "Exception building from json" + e.toString());
            errors = true;
        }
    }

    public static Update instantiateFromJSON(JSONObject json) throws Exception {
        Update update = null;
        // This throws if update_type is missing. A type with no case, such as USER_JOINED, leaves
        // update null, and null is returned.
        int type = json.getInt("update_type");
        switch(type) {
            case UpdateType.ADD_SONG_TO_LIBRARY: {
                update = new AddSongToLibrary(json, false);
                break;
            }
            // Match-collection additions are treated like plain library additions, with the
            // offline flag false.
            case UpdateType.ADD_SONG_TO_LIBRARY_FROM_MATCH_COLLECTION: {
                update = new AddSongToLibrary(json, false);
                break;
            }
            case UpdateType.ADD_SONG_TO_OFFLINE: {
                update = new AddSongToLibrary(json, true);
                break;
            }
            case UpdateType.ADD_SONG_TO_PLAYLIST: {
                update = new AddSongToPlaylist(json);
                break;
            }
            case UpdateType.USER_FOLLOWED: {
                update = new UserFollowed(json);
                break;
            }
            case UpdateType.REVIEWED_SONG: 
            case UpdateType.REVIEWED_ALBUM: 
            case UpdateType.REVIEWED_ARTIST:
            case UpdateType.REVIEWED_PLAYLIST: {
                update = new ReviewedItem(json);
                break;
            }
            case UpdateType.USER_SUBSCRIBED: {
                update = new UserSubscribed(json);
                break;
            }
        }
        
        return update;
    }

    protected void buildModelFromResult(Result result) throws Exception {
        JSONObject json = result.getJSONObject();
        buildModelFromJSON(json);
    }

    protected void buildModelFromJSON(JSONObject json) throws Exception {
        if (json.has("update_type")) {
            updateType = json.getInt("update_type");
        } else {
            updateType = UpdateType.UNKNOWN;
        }
        if (json.has("owner")) {
            owner = new User(json.getJSONObject("owner"));
        }
        if (json.has("date")) {
            date = new Date(DateParser.parseHttpDate(json.getString("date")));
        }
    }

    public int getUpdateType() {
        return updateType;
    }

    public User getOwner() {
        return owner;
    }

    public Date getDate() {
        return date;
    }
}

/*
 * A playlist model and two list models of playlists. A Playlist adds length, description, owner
 * and edit permission to what SongSourceModel builds, and loads by asking the Server for its id;
 * playlistWithID also asks the offline store. RecentPlaylistList holds friends' recent playlists.
 * PlaylistList builds one combined list from owned, collaboration and subscribed arrays, keeps
 * each category in its own Vector, and drops later duplicate keys from the combined list. It can
 * also delete a playlist on the server and, on success, remove it from every Vector and republish
 * the list.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.local.FileStore;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.Result;
import com.sun.me.web.request.Response;

import java.util.Hashtable;
import java.util.Vector;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public class Playlist extends SongSourceModel {
    private String description;
    private int length;
    private int ownerID;
    public static final String TYPE_PLAYLIST="p";
    public static final String TYPE_OFFLINE_PLAYLIST="op";
    private boolean canEdit;

    /**
     * load is called once here, so the list is already loading when it is returned. Each load
     * sends the friends request before Model.load flags loading.
     */
    public static ListModel recentFriendsPlaylists(long userID) {
        final long uid = userID;
        RecentPlaylistList list = new RecentPlaylistList() {
            public void load() {
                Server.getInstance().getRecentPlaylistsForUser(uid, "friends", this);
                super.load();
            }
        };
        list.load();

        return list;
    }
    /**
     * load here runs Playlist.load first, which flags loading and requests the playlist from the
     * Server, then asks OfflineStore for the stored copy, so both sources are asked. The model is
     * returned without being loaded.
     */
    public static Playlist playlistWithID(final long id) {
        Playlist playlist = new Playlist(id) {
            public void load() {
                super.load();
                OfflineStore.getInstance().getPlayable(this);
            }
        };
        return playlist;
    }

    protected Playlist(long id) {
        super(TYPE_PLAYLIST);
        this.id = id;
    }
    public Playlist(JSONObject json)
    {
        super(json);
    }



    public void load() {
        super.load();
        Server.getInstance().getPlaylist(id, this);
    }

    /**
     * length is required, and a missing key throws and fails the build. An empty description
     * becomes null, canEdit defaults to false, and ownerID keeps its previous value when absent.
     */
    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);
        
        this.length = json.getInt("length");

        this.description = null;
        if (json.has("description"))
        {
            this.description = json.getString("description");
            if (this.description.length() == 0) this.description = null;
        }
        if (json.has("ownerID"))
        {
            this.ownerID = json.getInt("ownerID");
        }
        if (json.has("canEdit"))
        {
            this.canEdit = json.getBoolean("canEdit");
        } else {
            this.canEdit = false;
        }
    }

    public SongList getSongs() {
        return super.getSongs();
    }

    public int getLength() {
        return this.length;
    }

    public String getDescription() {
        return description;
    }

    public int getOwnerID() {
        return ownerID;
    }
    
    public boolean isEditable() {
        return canEdit;
    }

    /**
     * Builds each item as a Playlist from its JSON object.
     */
    private static class RecentPlaylistList extends ListModel {
        protected Object buildListItemFromJSON(JSONObject json) throws Exception {
            return new Playlist(json);
        }
    }
    
    public static class PlaylistList extends ListModel implements FileStore.JSONObjectReadCallback {
        private static final String TAG = "PlaylistList";
        
        /**
         * Category views of the same Playlist objects held in list. They are not deduplicated, so
         * a key dropped from list can still appear in more than one of them.
         */
        private Vector owned = new Vector();
        private Vector collaborations = new Vector();
        private Vector subscribed = new Vector();
        protected Object buildListItemFromJSON(JSONObject json) throws Exception {
            return new Playlist(json);
        }
        
        /**
         * The response is an object of three arrays rather than a bare array, so the base array
         * path is not used.
         */
        protected void buildModelFromResult(Result result) throws Exception {
            JSONObject json = result.getJSONObject();
            buildModelFromJSONObject(json);
        }
        
        /**
         * Adds each item to both the combined list and the given category, flagging errors the
         * same way as the base method.
         */
        private void buildModelFromJSONArray(JSONArray jsonObjects, Vector secondaryList) throws Exception {
            for (int i = 0; i < jsonObjects.length(); i++) {
                JSONObject json = jsonObjects.getJSONObject(i);
                Object o = buildListItemFromJSON(json);
                
                if (o instanceof Model) {
                    Model m = (Model) o;
                    if (m.hasErrors())
                        errors = true;
                } else if (o == null) {
                    errors = true;
                }
                list.addElement(o);
                secondaryList.addElement(o);
            }
        }
        
        /**
         * All four Vectors are cleared together so the categories stay in step with list. The
         * three arrays are required; a missing one throws after the earlier categories have been
         * filled.
         */
        protected void buildModelFromJSONObject(JSONObject json) throws Exception {
            list.removeAllElements();
            owned.removeAllElements();
            collaborations.removeAllElements();
            subscribed.removeAllElements();
            
            
            buildModelFromJSONArray(json.getJSONArray("owned"), owned);
            buildModelFromJSONArray(json.getJSONArray("collaborations"), collaborations);
            buildModelFromJSONArray(json.getJSONArray("subscribed"), subscribed);
            
            // drop playlists whose key already appeared earlier in the combined list
            Hashtable hashedItems = new Hashtable(list.size());
            // Stepping i back after a removal re-checks the item that shifted into slot i.
            // Example: keys A, B, A, C leave A, B, C with the first occurrence kept, so an owned
            // playlist wins over the same key in subscribed.
            for (int i = 0; i < list.size(); i++) {
            	Playlist playlist = (Playlist) list.elementAt(i);
            	String key = playlist.getKey();
            	if (hashedItems.containsKey(key)) {
            		list.removeElementAt(i);
            		i--;
            	} else {
            		hashedItems.put(key, key);
            	}
            }
        }
        
        public void loadedFromFileStore(JSONObject json) {
            // A copy read after the load has finished would replace newer items, so it is not built.
            if (!loading && !Session.getInstance().isOffline()) {
                loadedFromFileStore((Vector) null);
                return;
            }
            list.removeAllElements();
            owned.removeAllElements();
            collaborations.removeAllElements();
            subscribed.removeAllElements();
            try {
                buildModelFromJSONObject(json);
            } catch (Exception e) {
                Log.error("Model", "exception building model from filestore json", e);
                errors = true;
            }
            
            // loadedFromFileStore(Vector) then publishes the combined list, or chains it to the
            // server load.
            loadedFromFileStore(list);
        }
        
        
        public Vector getOwned() {
            return owned;
        }
        public Vector getSubscribed() {
            return subscribed;
        }
        public Vector getCollaborations() {
            return collaborations;
        }
        
        /**
         * The local Vectors change only after the server answers 200; any other code is logged and
         * leaves the lists as they were.
         */
        public void deletePlaylist(final Playlist p) {
            Server.getInstance().deletePlaylist(
                    p.getID(), 
                    new Server.ServerCallback() {
                        public void serverResponse(Response result) {
                            if (result.getCode() == 200) {
                                Log.info(TAG, "Deleted playlist successfully");
                                
                                if (list.contains(p)) list.removeElement(p);
                                if (owned.contains(p)) owned.removeElement(p);
                                if (collaborations.contains(p)) collaborations.removeElement(p);
                                if (subscribed.contains(p)) subscribed.removeElement(p);
                                // force a full reload
                                Log.info(TAG, "Forcing reload of playlists model");
                                // loading is set so loadedFromFileStore accepts the list. Online,
                                // a non-empty list is republished through setList and
                                // loadFromServer is called; offline, it is republished directly.
                                loading = true;
                                loadedFromFileStore(list);
                            } else {
                                Log.error(TAG, "Failed to delete playlist successfully");
                            }
                        }
                    }
                );
        }
    }
}

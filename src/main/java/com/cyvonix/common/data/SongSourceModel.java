/*
 * Shared base for playable sources (albums, playlists, tracks, artists, radio), holding their
 * common fields parsed from JSON and their optional track list. Each source is identified by a
 * string key made of a type code, a primary ID and an optional secondary ID; makeKey builds it and
 * the getXFromKey helpers take it apart. instantiateFromJSON picks the subclass from the "type"
 * field. getSources fetches several sources by key into a list whose result JSON maps keys to
 * source JSON. When loadDetails is set, a result without details makes loading fail.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.net.Server;
import com.cyvonix.common.utils.Comparator;
import com.cyvonix.common.utils.ImageServerHelper;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StringHelper;
import com.sun.me.web.path.Result;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public abstract class SongSourceModel extends ObjectModel {
    private static final String TAG = "SongSourceModel";

    protected SongList songs;
    protected String type;
    protected String creator;
    protected int length;
    protected boolean explicit;
    protected boolean clip;
    protected boolean canStream;
    protected boolean canSample;
    protected String iconURL;
    protected boolean loadDetails;
    protected boolean hasLoadedDetails;
    protected String sortableName;
    protected String cachedKey;
    protected long secondaryID;
    protected User user;

    /**
     * Returns null for an unknown type after logging the JSON, so callers must handle null, as
     * SongSourceModelHashList does.
     */
    public static SongSourceModel instantiateFromJSON(JSONObject json)
            throws Exception {
        SongSourceModel model = null;
        String type = json.getString("type");

        if (type.equals("a") ||
            type.equals("al")) {
            model = new Album(json);
        } else if (type.equals("p")) {
            model = new Playlist(json);
        } else if (type.equals(Song.TYPE_SONG)) {
            model = new Song(json);
        } else if (type.equals("r")) {
            model = new Artist(json);
        } else if (type.equals("rr")) {
            model = new Radio(json);
        } else {
            Log.error(TAG, "Could not instantiate a model for json: " + json.toString());
        }
        return model;
    }

    /**
     * The anonymous list asks the server for all the keys, passing itself as receiver, then runs
     * the usual list loading; load() is called before returning, so the list is already loading.
     */
    public static ListModel getSources(final Vector keys) {
        SongSourceModelList list = new SongSourceModelHashList() {
            public void load() {
                Server.getInstance().getSources(keys, this);
                super.load();
            }
        };
        list.load();
        return list;
    }

    public static String makeKey(SongSourceModel sourceModel) {
        return makeKey(sourceModel.getType(), sourceModel.getID(), sourceModel.getSecondaryID());
    }

    /**
     * Example: ("p", 12, 7) gives "p12|7", while a secondary ID of 0 or -1 gives "p12".
     */
    public static String makeKey(String type, long primaryID, long secondaryID) {
        if (secondaryID > 0) {
            return type + primaryID + "|" + secondaryID;
        } else {
            return type + primaryID;
        }
    }

    /**
     * Returns the characters before the first digit, e.g. "rr34" gives "rr"; a key with no digits
     * comes back whole.
     */
    public static String getTypeFromKey(String key) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (Character.isDigit(c)) {
                break;
            } else {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    /**
     * Collects digits up to the first '|' and skips other characters, e.g. "p12|7" gives 12; a key
     * with no digits before '|' makes Long.parseLong throw NumberFormatException.
     */
    public static long getPrimaryIDFromKey(String key) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (Character.isDigit(c)) {
                buffer.append(c);
            } else if (c == '|') {
                break;
            }
        }

        return Long.parseLong(buffer.toString());
    }

    public SongSourceModel(String type) {
        this.type = type;
    }

    public SongSourceModel(JSONObject json) {
        super(json);
    }

    /**
     * id, type and name are required, since JSONObject.getX throws on a missing key and fails the
     * whole build; the other fields fall back to defaults.
     */
    protected void buildModelFromJSON(JSONObject json) throws Exception {
        id = json.getLong("id");
        type = json.getString("type");
        name = json.getString("name");

        // A full "icon" URL wins; otherwise "baseIcon" is turned into an image-server URL with no
        // extra parameters.
        if (json.has("icon")) {
            iconURL = json.getString("icon");
        } else if (json.has("baseIcon")) {
            String baseURL = json.getString("baseIcon");
            iconURL = ImageServerHelper.toImageServerUrl(baseURL, new Hashtable());
        }

        if (json.has("length")) {
            length = json.getInt("length");
        }

        if (json.has("creator")) {
            creator = json.getString("creator");
        } else if (json.has("owner")) {
            creator = json.getString("owner");
        }

        if (json.has("secondary_id")) {
            secondaryID = json.getLong("secondary_id");
        } else if (json.has("secondaryID")) {
            secondaryID = json.getLong("secondaryID");
        } else {
            // -1 marks "no secondary ID", which makeKey leaves out of the key.
            secondaryID = -1;
        }

        if (json.has("can_stream")) {
            canStream = json.getBoolean("can_stream");
        } else {
            // Missing permission flags count as allowed, so absent fields never make a source a
            // clip.
            canStream = true;
        }

        if (json.has("can_sample")) {
            canSample = json.getBoolean("can_sample");
        } else {
            canSample = true;
        }

        if (json.has("is_explicit")) {
            explicit = json.getBoolean("is_explicit");
        }

        if (json.has("user")) {
            user = new User(json.getJSONObject("user"));
        }

        // Details mean the track list is present; when it is, every entry becomes a Song in a
        // preloaded SongList.
        hasLoadedDetails = json.has("tracks");

        if (hasLoadedDetails) {
            JSONArray jsonSongs = json.getJSONArray("tracks");
            Song songArray[] = new Song[jsonSongs.length()];
            for (int i = 0; i < jsonSongs.length(); i += 1) {
                songArray[i] = new Song(jsonSongs.getJSONObject(i));
            }
            songs = new SongList(songArray);
        }
    }

    protected void buildModelFromResult(Result result) throws Exception {
        super.buildModelFromResult(result);

        // When details were asked for but the JSON held only basic fields, throwing here makes the
        // load fail instead of leaving songs unset.
        if (loadDetails && (!hasLoadedDetails)) {
            throw new Exception("SongSourceModel expected to details in json, but found only basic info");
        }
    }

    public boolean hasLoadedDetails() {
        return hasLoadedDetails;
    }

    public boolean willLoadDetails() {
        return loadDetails;
    }

    public void setLoadDetails(boolean loadDetails) {
        this.loadDetails = loadDetails;
    }

    //
    // return the type of Model
    //  t for Song
    //  p for Playlist
    //  r for Artist
    //  a or al for Album
    //  rr for Radio
    //
    public String getType() {
        return type;
    }

    public String getCreator() {
        return creator;
    }

    public String getIconURL() {
        return iconURL;
    }

    // only available once the details (tracks) have been loaded
    public SongList getSongs() {
        return songs;
    }

    public User getUser() {
        return user;
    }

    public long getSecondaryID() {
        return secondaryID;
    }

    /**
     * A clip can be sampled but not streamed; with both flags defaulting to true, a source is a
     * non-clip unless the JSON says otherwise.
     */
    public boolean isClip() {
        return (canSample && !canStream);
    }

    public boolean isExplicit() {
        return explicit;
    }

    public boolean canStream() {
        return canStream;
    }

    public boolean canSample() {
        return canSample;
    }

    /**
     * The loaded list's size wins over the "length" field, which stays 0 if the JSON had none.
     */
    public int getLength() {
        if (songs != null && songs.isLoaded() && songs.list != null) {
            return songs.list.size();
        }

        return length;
    }

    /**
     * Computed once and cached, so changing type, id or secondaryID afterwards does not change the
     * returned key.
     */
    public String getKey() {
        if (cachedKey == null) {
            cachedKey = makeKey(this);
        }
        return cachedKey;
    }

    /**
     * Orders sources by getSortable(), so names compare lowercased and without the stop word.
     */
    public static Comparator NAME_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            String n1 = ((SongSourceModel)o1).getSortable();
            String n2 = ((SongSourceModel)o2).getSortable();
            return n1.compareTo(n2);
        }
    };

    private static final String STOP_WORD = "the ";
    /**
     * Cached on the first call: the name is lowercased (a null name becomes ""), then STOP_WORD is
     * removed with StringHelper.replace, e.g. "The Wall" becomes "wall".
     */
    public String getSortable() {
        if (sortableName == null) {
            sortableName = getName();

            if (sortableName != null) {
                sortableName = sortableName.toLowerCase();
            } else {
                sortableName = "";
            }

            sortableName = StringHelper.replace(sortableName, STOP_WORD, "");
        }
        return sortableName;
    }

    /**
     * A list whose items come from instantiateFromJSON, so each item is the subclass its "type"
     * names, or null.
     */
    private static class SongSourceModelList extends ListModel {
        protected Object buildListItemFromJSON(JSONObject json) throws Exception {
            return instantiateFromJSON(json);
        }
    }

    private static class SongSourceModelHashList extends SongSourceModelList {
        /**
         * The result is an object keyed by source key rather than an array, and list order follows
         * json.keys(), not the order requested. Clearing first keeps a repeated load from
         * duplicating items. Null models, or models with errors, are dropped and set the list's
         * errors flag, while the rest are still added.
         */
        protected void buildModelFromResult(Result result) throws Exception {
            list.removeAllElements();
            JSONObject json = result.getJSONObject();
            Enumeration enumeration = json.keys();

            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                JSONObject modelJson = json.getJSONObject(key);

                SongSourceModel model = (SongSourceModel) buildListItemFromJSON(modelJson);

                if (model != null && !model.hasErrors()) {
                    list.addElement(model);
                } else {
                    errors = true;
                }
            }
        }
    }
}

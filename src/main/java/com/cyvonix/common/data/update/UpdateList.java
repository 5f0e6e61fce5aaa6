/*
 * Holds a paged activity stream. A static getter creates a list bound to a scope and starts the
 * first request. Each response supplies the updates, a last_id cursor and the owning user, and
 * fetchMoreActivity passes that cursor back to request the next page.
 */
package com.cyvonix.common.data.update;

import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.User;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.sun.me.web.path.Result;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public class UpdateList extends ListModel {
    
    protected String lastID;

    protected User user;
    private String scope;
    private boolean firstLoad = true;

    protected void buildModelFromResult(Result result) throws Exception {
        JSONObject json = result.getJSONObject();
        JSONArray updates = json.getJSONArray("updates");
        // This is overwritten on every response, so the cursor reflects the latest page received.
        lastID = json.getString("last_id");
        user = new User(json.getJSONObject("user"));
        
        buildModelFromJSONArray(updates);
    }
    
    protected Object buildListItemFromJSON(JSONObject item) throws Exception {
        return Update.instantiateFromJSON(item);
    }

    public static UpdateList getOwnUpdates() {
        return getUpdates("self");
    }

    public static UpdateList getFriendUpdates() {
        return getUpdates("friends");
    }

    public static UpdateList getEveryoneUpdates() {
        return getUpdates("everyone");
    }
    
    private static UpdateList getUpdates(final String scope) {
        final long uid = Session.getInstance().getCurrentUser().getID();
        // This anonymous subclass's load first requests the stream with an empty cursor and the
        // session user's id, then runs the base load.
        UpdateList updates = new UpdateList() {
            public void load() {
                Server.getInstance().getActivityStream(uid, scope, "", this);
                super.load();
            }
        };
        updates.scope = scope;
        updates.load();
        return updates;
    }

    public User getUser() {
        return user;
    }

    /**
     * Call this only after a response has been built, since user and lastID come from it. It
     * clears firstLoad permanently.
     */
    public void fetchMoreActivity() {
        firstLoad = false;
        Server.getInstance().getActivityStream(user.getID(), scope, lastID, this);
    }
    
    public boolean isInitialLoad() {
        return firstLoad;
    }
}

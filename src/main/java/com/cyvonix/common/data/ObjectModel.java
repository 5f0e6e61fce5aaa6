/*
 * Base for a single server object with an id and a name, built from a JSON object at construction,
 * from a server Result, or from a file-store read. Subclasses implement buildModelFromJSON.
 * loadFromJSON settles the flags, and loadedFromFileStore adds the notification.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.local.FileStore;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.Result;

import rdio.org.json.me.JSONObject;

public abstract class ObjectModel extends Model implements FileStore.JSONObjectReadCallback {
    protected long id;
    protected String name;

    public ObjectModel() {
        super();
    }
    public ObjectModel(JSONObject json)
    {
        super();
        try {
            buildModelFromJSON(json);
            loaded = true;
        } catch (Exception e) {
            Log.warning("ObjectModel", "Exception building from json" + e.toString());
            e.printStackTrace();
            errors = true;
        }
    }

    protected void buildModelFromResult(Result result) throws Exception {
        JSONObject json = result.getJSONObject();
        buildModelFromJSON(json);
    }

    /**
     * On failure errors is set but loading and loaded keep their values; since errors takes
     * priority, the next notify still reports onModelError.
     */
    public void loadFromJSON(JSONObject json) {
        try {
            buildModelFromJSON(json);
            loaded = true;
            errors = false;
            loading = false;
        } catch (Exception e) {
            Log.warning("ObjectModel", "Exception building from json" + e.toString());
            errors = true;            
        }
    }
    
    public void loadedFromFileStore(JSONObject json)
    {
        loadFromJSON(json);
        notifyListeners();
    }
    
    protected abstract void buildModelFromJSON(JSONObject json) throws Exception;

    public long getID() {
        return id;
    }

    public String getName()
    {
        return name;
    }
    /**
     * Returns null when no name has been built.
     */
    public String toString()
    {
        return name;
    }

}

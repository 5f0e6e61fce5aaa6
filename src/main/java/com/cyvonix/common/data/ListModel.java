/*
 * Keeps a list of items, each built from one JSON object, on top of Model's loading, loaded and
 * errors flags and its listener callbacks. Items come from a JSON array or Vector given to a
 * constructor, from a cached file-store copy, or from a server response, and subclasses turn each
 * object into an item through buildListItemFromJSON. A file-store read that arrives while a load
 * is running fills the list and then hands over to loadFromServer. While offline, the cached list
 * is published as it is. After construction, changes of state are reported through
 * notifyListeners, which picks the callback from the flags.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.local.FileStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.Result;
import com.sun.me.web.request.Response;

import java.util.Enumeration;
import java.util.Vector;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public abstract class ListModel<T> extends Model implements FileStore.JSONArrayReadCallback {
    private static final String TAG = "ListModel";
    /**
     * Public and shared, and setList(list, false) replaces it outright, so a caller holding the
     * old reference keeps a Vector this model no longer uses.
     */
    public Vector list;

    public ListModel() {
        super();
        this.list = new Vector();
    }

    public ListModel(JSONArray jsonObjects) {
        super();
        this.list = new Vector();

        try {
            buildModelFromJSONArray(jsonObjects);
            // loaded is set only when no exception was thrown. An item built with errors still
            // sets errors alongside loaded, and notifyListeners then reports an error.
            loaded = true;
        } catch (Exception e) {
            Log.error(TAG, "Exception building from json", e);
            errors = true;
        }
    }

    public ListModel(Vector list)
    {
        super();
        // Copies element by element, so later adds or removals on the caller's Vector do not reach
        // this model; the elements themselves are shared.
        Vector copy = new Vector(list.size());
        for(Enumeration i = list.elements(); i.hasMoreElements();) {
            copy.addElement(i.nextElement());
        }
        this.list = copy;
        this.loaded = true;
    }


    /**
     * With copy false the caller's Vector becomes the live list, so later edits on either side are
     * seen by both. It always clears errors and loading, so the notification is onModelLoaded.
     */
    public void setList(Vector list, boolean copy) {
        if (copy) {
            Vector listCopy = new Vector(list.size());
            for (Enumeration i = list.elements(); i.hasMoreElements();) {
                listCopy.addElement(i.nextElement());
            }
            this.list = listCopy;
        }
        else this.list = list;
        
        this.loaded = true;
        this.errors = false;
        this.loading = false;
        notifyListeners();
    }
    
    /**
     * If loaded is already true this does nothing and sends no notification.
     */
    public void loadFromServer() {
        if (!loaded) {
            loaded = true;
            loading = false;
            notifyListeners();
        }
    }
    
    public void loadedFromFileStore(Vector list) {
	boolean offline = Session.getInstance().isOffline();
        // A cached copy is used only while a load is in progress or the session is offline; online
        // after loading has finished, the call is ignored.
        if (loading || offline) {
            loading = false;
            loaded = true;
            
            if (!offline) {
                if (list != null && list.size() > 0) {
                    // A null or empty cache keeps the current list; otherwise setList notifies
                    // onModelLoaded so cached items show before the server answers.
                    setList(list, false);
                }
                // setList cleared loading, so it is set again. With the base loadFromServer,
                // loaded is already true here, so it returns without notifying and the model stays
                // loading until serverResponse.
                loading = true;
                loadFromServer();
            } else {
                setList(list != null ? list : this.list, false);
            }
        } else {
            Log.info(TAG, "loadedFromFileStore ignored, since online and not loading");
        }
    }
    
    public void loadedFromFileStore(JSONArray array) {
        // A copy read after the load has finished would replace newer items, so it is not built.
        if (!loading && !Session.getInstance().isOffline()) {
            loadedFromFileStore((Vector) null);
            return;
        }
        // Old items are discarded first, so a build that throws partway leaves only the items read
        // before the exception.
        list.removeAllElements();
        try {
            buildModelFromJSONArray(array);
        } catch (Exception e) {
            Log.error("Model", "exception building model from filestore json", e);
            errors = true;
        }
        
        // The Vector overload then decides between publishing the list offline and chaining to the
        // server load.
        loadedFromFileStore(list);
    }
    
    /**
     * Unlike Model.serverResponse, a failing response code keeps an earlier good list: errors is
     * set only if nothing was loaded or an error already stands. Example: cached items are shown
     * (loaded true, errors false) and a 500 arrives, so listeners get onModelLoaded, not
     * onModelError.
     */
    public void serverResponse(Response result) {
        if (result == null) {
            errors = true;
            loading = false;
        } else if (result.getCode() == 200) {
            loading = false;
            loaded = true;
            try {
                Result resultPath = result.getResult();
                buildModelFromResult(resultPath);
            } catch (Exception e) {
                Log.error(TAG, "exception building model from json", e);
                Log.error(TAG, "JSON returned was: "+result.getResult().getJSONObject());
                errors = true;
            }
        } else {
            Log.warning("Model", "Response code " + result.getCode() + " " + result.getException());
            loading = false;
            if (loaded && !errors) {
                 Log.warning(TAG, "Load failed, but we already have something, so ignoring failure");
            }
            else errors = true;
        }

        notifyListeners();
    }

    /**
     * Appends and never clears, so callers clear the list first when replacing it. A null item, or
     * a Model item with errors, sets errors but is still added, so on success the list grows by
     * exactly the array length.
     */
    public void buildModelFromJSONArray(JSONArray jsonObjects) throws Exception {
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
        }
    }

    protected void buildModelFromResult(Result result) throws Exception {
        list.removeAllElements();
        JSONArray json = result.getAsArray("");
        buildModelFromJSONArray(json);
    }

    protected abstract Object buildListItemFromJSON(JSONObject json) throws Exception;
}

/*
 * Base state for data loaded from the server, held in the errors, loading and loaded flags, plus
 * an outdated flag that is only stored. load sets loading and notifies. The Server later calls
 * serverResponse, which settles the flags and has the subclass build itself from the Result.
 * notifyListeners maps the flags to one callback, with errors ahead of loading and loading ahead
 * of loaded.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.net.Server;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.Result;
import com.sun.me.web.request.Response;

public abstract class Model implements Server.ServerCallback {
    /**
     * Listeners are called through the Action objects below, each of which casts the listener to
     * Listener and the argument to Model.
     */
    protected ListenerSet listeners;

    public interface Listener {
        public void onModelStartedLoading(Model model);

        public void onModelLoaded(Model model);

        public void onModelError(Model model);
    }

    protected boolean loading;
    protected boolean loaded;
    protected boolean errors;
    protected boolean outdated;

    public Model()
    {
        listeners = new ListenerSet();
    }

    public void addListener(Listener listener)
    {
        listeners.addListener(listener);
    }

    public void removeListener(Listener listener)
    {
        listeners.removeListener(listener);
    }

    public boolean isLoaded() {
        return loaded;
    }
    /**
     * Changes the flag without notifying listeners.
     */
    public void setLoaded(boolean loaded)
    {
       this.loaded=loaded;
    }

    public boolean isLoading() {
        return loading;
    }
    
    public boolean isOutdated() {
        return this.outdated;
    }
    
    public void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }
    
    public boolean hasErrors() {
        return errors;
    }

    /**
     * Only setting errors notifies. Clearing it is silent, so listeners learn of recovery at the
     * next load or response.
     */
    public void setHasErrors(boolean errors) {
        this.errors = errors;
        if (errors)
            notifyListeners();
    }

    public void load() {
        // errors is cleared here, so a model that has already failed reports onModelStartedLoading
        // when it loads again.
        errors = false;
        // loaded is cleared as well, so a reload reports loading until the server answers, even
        // while old data is still held.
        loaded = false;
        loading = true;

        notifyListeners();
    }

    /**
     * loading and loaded are set before the build, so a subclass build runs with loaded true. An
     * exception during the build turns the response into an error.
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
                Log.error("Model", "exception building model from json", e);
                errors = true;
            }
        } else {
            Log.warning("Model", "Response code " + result.getCode() + " " + result.getException());
            errors = true;
            loading = false;
        }

        notifyListeners();
    }

    protected abstract void buildModelFromResult(Result result) throws Exception;

    private ListenerSet.Action actionStartedLoading = new ListenerSet.Action() {
        public void apply(Object listener, Object arg) throws Exception {
            ((Listener)listener).onModelStartedLoading((Model)arg);
        }
    };
    private ListenerSet.Action actionLoaded = new ListenerSet.Action() {
        public void apply(Object listener, Object arg) throws Exception {
            ((Listener)listener).onModelLoaded((Model)arg);
        }
    };
    private ListenerSet.Action actionError = new ListenerSet.Action() {
        public void apply(Object listener, Object arg) throws Exception {
            ((Listener)listener).onModelError((Model)arg);
        }
    };

    /**
     * Sends exactly one callback per call, chosen by priority. Example: errors and loading both
     * true gives only onModelError. With no flag set, as right after construction, only a log line
     * is written.
     */
    protected void notifyListeners() {
        if (errors) {
            listeners.apply(actionError, this);
        }
        else if (loading) {
            listeners.apply(actionStartedLoading, this);
        }
        else if (loaded) {
            listeners.apply(actionLoaded, this);
        }
        else {
            Log.error("Model", "notifyListeners called in unexpected state");
        }
    }
}

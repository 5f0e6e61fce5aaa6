package com.cyvonix.common.net;

import com.cyvonix.common.utils.Log;
import com.sun.me.web.request.Response;

/**
 * Can be used in place of ServerCallback when synchronous behaviour is needed instead of the default async
 */
public class SyncServerCallback implements Server.ServerCallback {

    private Response response;

    /**
     * Blocks while waiting for the response to happen or the timeout to expire
     * @param timeOutMS Max time to wait 
     * @return the response, or null if none arrived in time
     */
    synchronized public Response getResponse(long timeOutMS) {
        // Waits only once with no loop. A wakeup, an interrupt or the timeout all return whatever
        // is set, possibly null. After a response arrives, calls return it at once.
        if (response == null) {
            //Response hasn't arrived, so wait some time for it to do so
            try {
                wait(timeOutMS); //Will release the lock
            }
            catch (InterruptedException ex) {
                Log.warning("SyncServerCallback", "Interrupted while waiting for response");
            }
        }
        //Will be null if we never got it
        return response;
    }

    /**
     * notify wakes a single waiting caller.
     */
    synchronized public void serverResponse(Response response) {
        this.response = response;
        //Signal that there is a response
        notify();
    }
}

/*
 * Stand-in for the web-request library (com.sun.me.web.request) the app was built with, which
 * cannot be had. Written from the app's calls (Server and the reply handlers).
 * Told once a request has its final reply; called on the request's own thread.
 */
package com.sun.me.web.request;

public interface RequestListener
{
    void done(Object context, Response response) throws Exception;
}

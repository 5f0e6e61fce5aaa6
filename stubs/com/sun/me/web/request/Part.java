/*
 * Stand-in for the web-request library (com.sun.me.web.request) the app was built with, which
 * cannot be had. Written from the app's calls (Server and the reply handlers).
 * One piece of a raw request body, with headers to send along with it (may be null).
 */
package com.sun.me.web.request;

public class Part
{
    final byte[] data;
    final Arg[] headers;

    public Part(byte[] data, Arg[] headers)
    {
        this.data = data;
        this.headers = headers;
    }
}

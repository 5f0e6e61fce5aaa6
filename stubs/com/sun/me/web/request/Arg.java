/*
 * Stand-in for the web-request library (com.sun.me.web.request) the app was built with, which
 * cannot be had. Written from the app's calls (Server and the reply handlers).
 * A name and value: a request parameter, a request header or a reply header.
 */
package com.sun.me.web.request;

public class Arg
{
    private final String key;
    private final String value;

    public Arg(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}

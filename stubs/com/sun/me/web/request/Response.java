/*
 * Stand-in for the web-request library (com.sun.me.web.request) the app was built with, which
 * cannot be had. Written from the app's calls (Server and the reply handlers).
 * The outcome of one attempt of a Request.
 */
package com.sun.me.web.request;

import com.sun.me.web.path.Result;

public class Response
{
    /** The request this answers. */
    public final Request request;

    private final int code;
    private final Result result;
    private final Arg[] headers;
    private final Exception exception;
    private final boolean retry;

    Response(Request request, int code, Result result, Arg[] headers, Exception exception, boolean retry)
    {
        this.retry = retry;
        this.request = request;
        this.code = code;
        this.result = result;
        this.headers = headers;
        this.exception = exception;
    }

    /** The HTTP status, or -1 when no reply came. */
    public int getCode()
    {
        return code;
    }

    /** The reply body; never null for a 200 reply, null when no reply came. */
    public Result getResult()
    {
        return result;
    }

    /** The reply headers in order, each Set-Cookie line its own Arg; null when no reply came. */
    public Arg[] getHeaders()
    {
        return headers;
    }

    /** What made the attempt fail without a reply, or null. */
    public Exception getException()
    {
        return exception;
    }

    /**
     * True when the attempt got no reply or a server error (5xx), retries are left and the
     * ConnectionFactory allows one. Never for a client error (4xx).
     */
    public boolean shouldRetry()
    {
        return retry;
    }

    /** Sends the same request again, with one retry fewer. */
    public void retryRequest()
    {
        request.retry();
    }
}

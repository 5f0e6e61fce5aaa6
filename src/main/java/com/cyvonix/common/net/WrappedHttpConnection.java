/*
 * Declares an HTTP connection abstraction over an underlying connection object, which
 * wrappedConnection exposes as a plain Object. Callers set the method and request properties,
 * connect, and then read the response code, headers and streams through it. The constants provide
 * request method names and HTTP status codes to compare against.
 */
package com.cyvonix.common.net;

import com.cyvonix.common.utils.WrappedConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface WrappedHttpConnection extends WrappedConnection {

    // ------------------------ Basic HttpConnection methods -----------------------

    public Object wrappedConnection();

    public void addRequestProperty(String field, String newValue);

    public void connect() throws IOException;

    public void dumpDebuggingInfo();

    public boolean getAllowUserInteraction();

    public String getContentEncoding();

    public int getContentLength();

    public String getContentType();

    public long getDate();

    public long getExpiration();

    /**
     * Header access by index pairs with getHeaderFieldKey at the same position.
     */
    public String getHeaderField(int pos);

    public String getHeaderField(String key);

    public long getHeaderFieldDate(String field, long defaultValue);

    public int getHeaderFieldInt(String field, int defaultValue);

    public String getHeaderFieldKey(int pos);

    public InputStream getInputStream() throws IOException;

    public long getLastModified();
    
    public OutputStream getOutputStream() throws IOException;

    public String getRequestMethod();

    public String getRequestProperty(String field);

    public int getResponseCode() throws IOException;

    public String getResponseMessage() throws IOException;

    /**
     * Takes one of the POST or GET constants below; may throw a checked Exception.
     */
    public void setRequestMethod(String method) throws Exception;

    public void setRequestProperty(String field, String newValue);

    // --------------------------- field statics --------------------------

    public static final String POST = "POST";
    public static final String GET = "GET";

    /**
     * Standard HTTP status codes to compare with the value returned by getResponseCode.
     */
    public static final int HTTP_ENTITY_TOO_LARGE = 413;
    public static final int HTTP_PROXY_AUTH = 407;
    public static final int HTTP_OK = 200;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_BAD_GATEWAY = 502;
    public static final int HTTP_GATEWAY_TIMEOUT = 504;


}

/*
 * Adapts HttpURLConnection to WrappedHttpConnection. The constructor enables input, adds an
 * Accept-encoding header, and sets 30-second connect and read timeouts; after that, almost every
 * method forwards to the wrapped connection. Three methods differ. The two indexed header
 * accessors shift positions by one. setRequestMethod also turns output on for POST and off for any
 * other method. dumpDebuggingInfo logs the target URL, its resolved addresses and the request
 * headers at error level.
 */
package com.cyvonix.android.net;

import com.cyvonix.common.net.WrappedHttpConnection;
import com.cyvonix.common.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WrappedHttpURLConnection implements WrappedHttpConnection
{
    private static final String TAG = "AndroidHttpUrlConnection";

    /**
     * Held for the wrapper's lifetime; close disconnects it.
     */
    private HttpURLConnection connection;

    /*
     * Logs the destination, its resolved addresses and the request headers.
     */
    public void dumpDebuggingInfo()
    {
        URL url = connection.getURL();
        Log.error(TAG, "Request is destined for: " + url);
        try
        {
            // Performs a DNS lookup on the calling thread; an unknown host is logged, and the
            // header dump still runs.
            InetAddress[] addrs = InetAddress.getAllByName(url.getHost());
            for (InetAddress addr : addrs)
            {
                Log.error(TAG, "Resolved " + url.getHost() + " to " + addr.getHostAddress());
            }
        } catch (UnknownHostException e)
        {
            Log.error(TAG, "Unknown host: ", e);
            e.printStackTrace();
        }
        // HttpURLConnection throws IllegalStateException from getRequestProperties once connected,
        // so this dump only works before connect.
        Map<String,List<String>> requestProperties = connection.getRequestProperties();
        Set<String> keys = requestProperties.keySet();
        for (String str : keys)
        {
            List<String> values = requestProperties.get(str);
            for (String value : values)
                Log.error(TAG, "request header: " + str + " => " + value);
        }
    }

    public WrappedHttpURLConnection(HttpURLConnection connection)
    {
        this.connection = connection;

        // These settings run before any connect, as HttpURLConnection requires for request
        // settings; 30 * 1000 milliseconds gives a 30-second limit for connecting and for each
        // read.
        connection.setDoInput(true);
        // addRequestProperty appends rather than replaces, so overriding this value needs
        // setRequestProperty with the same field.
        connection.addRequestProperty("Accept-encoding", "*/*");

        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
    }

    public Object wrappedConnection()
    {
        return connection;
    }

    public void addRequestProperty(String field, String newValue)
    {
        connection.addRequestProperty(field, newValue);
    }

    public void connect() throws IOException
    {
        connection.connect();

    }

    public void close()
    {
        connection.disconnect();
    }

    public boolean equals(Object obj)
    {
        // Compares the wrapped connection with obj, and hashCode likewise delegates, so the two
        // stay consistent with each other.
        return connection.equals(obj);
    }

    public boolean getAllowUserInteraction()
    {
        return connection.getAllowUserInteraction();
    }

    public int getConnectTimeout()
    {
        return connection.getConnectTimeout();
    }

    public Object getContent() throws IOException
    {
        return connection.getContent();
    }

    public Object getContent(Class[] types) throws IOException
    {
        return connection.getContent(types);
    }

    public String getContentEncoding()
    {
        return connection.getContentEncoding();
    }

    public int getContentLength()
    {
        return connection.getContentLength();
    }

    public String getContentType()
    {
        return connection.getContentType();
    }

    public long getDate()
    {
        return connection.getDate();
    }

    public boolean getDefaultUseCaches()
    {
        return connection.getDefaultUseCaches();
    }

    public boolean getDoInput()
    {
        return connection.getDoInput();
    }

    public boolean getDoOutput()
    {
        return connection.getDoOutput();
    }

    public InputStream getErrorStream()
    {
        return connection.getErrorStream();
    }

    public long getExpiration()
    {
        return connection.getExpiration();
    }

    /**
     * Example: pos 0 reads the connection's index 1, the first header after the status line; a
     * position past the last header yields null.
     */
    public String getHeaderField(int pos)
    {
        // the underlying connection keeps the status line at index 0,
        // so header positions are shifted by one
        return connection.getHeaderField(pos + 1);
    }

    public String getHeaderField(String key)
    {
        return connection.getHeaderField(key);
    }

    public long getHeaderFieldDate(String field, long defaultValue)
    {
        return connection.getHeaderFieldDate(field, defaultValue);

    }

    public int getHeaderFieldInt(String field, int defaultValue)
    {
        return connection.getHeaderFieldInt(field, defaultValue);
    }

    /**
     * Uses the same shift as getHeaderField(int), so one pos gives a matching key and value.
     */
    public String getHeaderFieldKey(int posn)
    {
        // the underlying connection keeps the status line at index 0,
        // so header positions are shifted by one
        return connection.getHeaderFieldKey(posn + 1);
    }

    public Map<String,List<String>> getHeaderFields()
    {
        return connection.getHeaderFields();
    }

    public long getIfModifiedSince()
    {
        return connection.getIfModifiedSince();
    }

    /**
     * For error status codes HttpURLConnection throws here, and the response body is read through
     * getErrorStream instead.
     */
    public InputStream getInputStream() throws IOException
    {
        return connection.getInputStream();
    }

    public boolean getInstanceFollowRedirects()
    {
        return connection.getInstanceFollowRedirects();
    }

    public long getLastModified()
    {
        return connection.getLastModified();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return connection.getOutputStream();
    }

    public Permission getPermission() throws IOException
    {
        return connection.getPermission();
    }

    public int getReadTimeout()
    {
        return connection.getReadTimeout();
    }

    public String getRequestMethod()
    {
        return connection.getRequestMethod();
    }

    public Map<String,List<String>> getRequestProperties()
    {
        return connection.getRequestProperties();
    }

    public String getRequestProperty(String field)
    {
        return connection.getRequestProperty(field);
    }

    public int getResponseCode() throws IOException
    {
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException
    {
        return connection.getResponseMessage();
    }

    public URL getURL()
    {
        return connection.getURL();
    }

    public boolean getUseCaches()
    {
        return connection.getUseCaches();
    }

    public int hashCode()
    {
        return connection.hashCode();
    }

    public void setAllowUserInteraction(boolean newValue)
    {
        connection.setAllowUserInteraction(newValue);

    }

    /**
     * Streaming modes must be chosen before connect, since HttpURLConnection rejects them
     * afterwards with IllegalStateException.
     */
    public void setChunkedStreamingMode(int chunklen)
    {
        connection.setChunkedStreamingMode(chunklen);
    }

    public void setConnectTimeout(int timeout)
    {
        connection.setConnectTimeout(timeout);
    }

    public void setDefaultUseCaches(boolean newValue)
    {
        connection.setDefaultUseCaches(newValue);
    }

    public void setDoInput(boolean newValue)
    {
        connection.setDoInput(newValue);
    }

    public void setDoOutput(boolean newValue)
    {
        connection.setDoOutput(newValue);
    }

    public void setFixedLengthStreamingMode(int contentLength)
    {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    public void setIfModifiedSince(long newValue)
    {
        connection.setIfModifiedSince(newValue);
    }

    public void setInstanceFollowRedirects(boolean followRedirects)
    {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    public void setReadTimeout(int timeout)
    {
        connection.setReadTimeout(timeout);
    }

    /**
     * Throws ProtocolException for an unknown method or an already connected request, leaving
     * doOutput unchanged. Example: "POST" turns doOutput on so getOutputStream can write a body,
     * and "GET" turns it off, undoing an earlier setDoOutput(true).
     */
    public void setRequestMethod(String method) throws ProtocolException
    {
        connection.setRequestMethod(method);
        setDoOutput("POST".equals(method));
    }

    public void setRequestProperty(String field, String newValue)
    {
        connection.setRequestProperty(field, newValue);
    }

    public void setUseCaches(boolean newValue)
    {
        connection.setUseCaches(newValue);
    }

    public String toString()
    {
        return connection.toString();
    }

    public boolean usingProxy()
    {
        return connection.usingProxy();
    }

}

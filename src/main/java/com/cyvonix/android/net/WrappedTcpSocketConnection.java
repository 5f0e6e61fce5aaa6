/*
 * Opens a TCP connection with keep-alive enabled and hands out the socket's own streams through
 * WrappedConnection. Closing shuts down input, then output, then the socket, and logs instead of
 * throwing when either half-shutdown fails.
 */
package com.cyvonix.android.net;

import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.WrappedConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class WrappedTcpSocketConnection implements WrappedConnection
{
    private static final String TAG = "WrappedTcpSocketConnection";

    private Socket socket = new Socket();

    protected WrappedTcpSocketConnection(String url, int port) throws IOException
    {
        SocketAddress address = new InetSocketAddress(url, port);
        socket.setKeepAlive(true);
        // connect is called without a timeout, so the constructor blocks until the connection
        // succeeds or fails; failures such as an unresolvable host reach the caller as
        // IOException.
        socket.connect(address);
    }

    public void close() throws IOException
    {
        try { socket.shutdownInput(); }  catch(Exception e){ Log.info(TAG, "Could not shut down input: " + e.toString()); }
        try { socket.shutdownOutput(); } catch(Exception e){ Log.info(TAG, "Could not shut down output: " + e.toString()); }
        // Unlike the two shutdowns, an IOException from close itself reaches the caller.
        socket.close();
    }

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }
}

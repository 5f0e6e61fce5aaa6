package com.cyvonix.common.net;

import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.OiUtil;
import com.cyvonix.common.utils.WrappedConnection;

import java.io.IOException;

/**
 * Static facade. Every public method delegates to the single implementation installed with
 * setImplementation(), so that must be called before any connection is opened.
 */
public abstract class ConnectionFactory {

    protected static ConnectionFactory instance;

    public synchronized static void setImplementation(ConnectionFactory impl) {
        instance = impl;
    }

    /** Return the ConnectionFactory implementation that's been set */
    private static ConnectionFactory getInstance() {
        // A missing implementation is only logged. The caller then gets a NullPointerException
        // when it uses the returned null.
        if (instance == null) {
            Log.error("ConnectionFactory", "Implementation not set!");
        }
        return instance;
    }

    private static final String PROPERTY_USERAGENT = "User-Agent";
    private static final String PROPERTY_CACHECONTROL = "Cache-Control";
    private static final String PROPERTY_CACHECONTROL_NOTRANSFORM = "no-transform";

    /**
     * Open a client HTTP connection to a given URL.
     * @param url the URL
     * @return a preconfigured HTTP connection
     */
    public static WrappedHttpConnection openHttp(String url) {
        ConnectionFactory factory = getInstance();

        WrappedHttpConnection connection = factory.openHttpInternal(url);
        String userAgent = factory.getUserAgent();
        // On Oi devices the Oi agent token is appended to the platform user agent, separated by ",
        // ".
        if (OiUtil.isOi()) {
            userAgent += ", " + OiUtil.USER_AGENT_OI;
        }
        // These headers are added after openHttpInternal(), so every implementation's connections
        // carry them. "no-transform" asks intermediaries not to re-encode the audio body.
        connection.addRequestProperty(PROPERTY_USERAGENT, userAgent);
        connection.addRequestProperty(PROPERTY_CACHECONTROL, PROPERTY_CACHECONTROL_NOTRANSFORM);

        return connection;
    }

    /**
     * Open a raw TCP socket.
     * @param host the hostname to connect to
     * @param port the port to which to connect
     * @return the new connection
     * @throws IOException if there is a problem opening the connection
     */
    public static WrappedConnection openTcp(String host, int port) throws IOException {
        WrappedConnection conn;
        ConnectionFactory factory = getInstance();

        conn = factory.openTcpInternal(host, port);

        return conn;
    }

    public static boolean hasNetworkConnection() {
        return getInstance().hasNetworkConnectionInternal();
    }

    public static void setSuccess() {
        getInstance().onConnectionSuccess();
    }

    public static boolean setFailure(boolean tryAgain, String message) {
        return getInstance().onConnectionFailure(tryAgain, message);
    }

    protected abstract WrappedHttpConnection openHttpInternal(String url);
    protected abstract WrappedConnection openTcpInternal(String host, int port) throws IOException;
    protected abstract boolean hasNetworkConnectionInternal();
    protected abstract void onConnectionSuccess();
    protected abstract boolean onConnectionFailure(boolean wantRetry, String message);
    protected abstract String getUserAgent();
}

/*
 * Supplies the Android implementations behind ConnectionFactory. HTTP connections are returned as
 * WrappedHttpURLConnection and TCP connections as WrappedTcpSocketConnection. It also builds a
 * cached user-agent string from the package version and device build, and checks for network
 * against the active network.
 */
package com.cyvonix.android.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.common.net.ConnectionFactory;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.WrappedHttpConnection;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.WrappedConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class AndroidConnectionFactory extends ConnectionFactory
{
    private static final String TAG = "AndroidConnectionFactory";
    private String userAgent;

    public static void init()
    {
        setImplementation(new AndroidConnectionFactory());
    }

    protected WrappedHttpConnection openHttpInternal(String url)
    {
        WrappedHttpURLConnection c = null;
        try 
        {
            URL u = new URL(url);
            // URLs starting with this Server base URL are sent through a fixed HTTP proxy on port
            // 80; all other URLs use the default route.
            if (url.startsWith(Server.TELUS_BASE_URL))
            {
                Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("203.0.113.18", 80));
                c = new WrappedHttpURLConnection((HttpURLConnection)u.openConnection(p));
            }
            else
            {
                c = new WrappedHttpURLConnection((HttpURLConnection)u.openConnection());
            }
        }
        catch (Exception e)
        {
            // Any failure here, not only a malformed URL, is logged and yields null, so callers
            // must handle a null connection.
            Log.error(TAG, "Malformed url passed to openInternal", e);
            c = null;
        }

        return c;
    }

    protected WrappedConnection openTcpInternal(String host, int port) throws IOException
    {
        return new WrappedTcpSocketConnection(host, port);
    }

    protected String getUserAgent()
    {
        // Built on the first call and cached afterwards. Example: versionName 2.0 on release 2.2
        // gives a string ending "v2.0, Device <Build.DEVICE>, Build 2.2". A failed package lookup
        // puts "Unknown" in place of the version.
        if (userAgent == null) 
        {
            Context context = RDIOApplication.getInstance();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            try 
            {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
                pi = null;
                Log.error(TAG, "Unknown app version");
            }
            String appVersion = (pi == null) ? "Unknown" : pi.versionName;

            userAgent = "Rdio Android v" + appVersion + ", Device " + Build.DEVICE + ", Build "
                    + Build.VERSION.RELEASE;
        }

        return userAgent;
    }

    @Override
    protected void onConnectionSuccess()
    {
    }

    @Override
    protected boolean onConnectionFailure(boolean explicit, String serverURL)
    {
        // Returns true for every failure, whatever explicit and serverURL hold.
        return true;
    }

    @Override
    protected boolean hasNetworkConnectionInternal()
    {
        ConnectivityManager connManager = (ConnectivityManager) RDIOApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // Only the active network counts here, and it must be fully connected; one that is still
        // connecting reports false.
        return (info != null && info.isConnected());
    }

}

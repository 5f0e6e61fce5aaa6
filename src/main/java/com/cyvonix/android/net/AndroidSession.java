/*
 * Extends Session with Android connectivity handling. The constructor registers a receiver for
 * connectivity changes on the given application, and the receiver scans every network. For a
 * signed-in user with a key, it switches the session offline when no network is up. When a network
 * returns after that, it logs in again with the stored credentials. logIn checks connectivity
 * first only to choose a toast and a log message, then always hands over to Session.logIn.
 */
package com.cyvonix.android.net;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.android.ui.R;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

public class AndroidSession extends Session
{
    private static final String TAG = "AndroidSession";

    public AndroidSession(Application app)
    {
        BroadcastReceiver statusReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.info(TAG, "Connection state changed" + intent.getAction());
                ConnectivityManager cr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean noConnectivity = true;
                // A network that is still connecting counts as connectivity, so one connecting
                // interface is enough to stay online.
                for (NetworkInfo network : cr.getAllNetworkInfo())
                {
                    if (network.isConnectedOrConnecting())
                    {
                        noConnectivity = false;
                        break;
                    }
                }

                // Broadcasts are ignored until both a user and a key exist, so connectivity
                // changes before the first sign-in change nothing.
                if (getCurrentUser() != null && getUserKey() != null) {
                    if (noConnectivity) {
                        Log.info(TAG, "NO CONNECTIVITY FOUND");
                        offline = true;
                        // Going offline keeps the signed-in user and marks the session offline
                        // before sessionReady runs.
                        sessionReady();
                    }  else {
                        Log.info(TAG, "SOME CONNECTIVITY MAINTAINED");
                        if (offline) {
                            // connectivity came back while offline, so attempt a new log in to the server
                            offline = false;
                            Log.info(TAG, "Automatically attempting to go online");
                            String username = SettingsStore.getUserName();
                            String password = SettingsStore.getPassword();
                            logIn(username, password);
                        }
                    }
                }
            }
        };

        app.registerReceiver(statusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void logIn(String user, String password)
    {
        Context ctx = RDIOApplication.getInstance().getApplicationContext();
        ConnectivityManager cr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean noConnectivity = false;
        // With manual offline set, the network scan is skipped and noConnectivity stays false, so
        // no toast is shown.
        if (!getManualOffline()) {
            noConnectivity = true;
            for (NetworkInfo network : cr.getAllNetworkInfo())
            {
                if (network.isConnectedOrConnecting())
                {
                    noConnectivity = false;
                    break;
                }
            }
            if (noConnectivity) {
                // With no network, a user without a stored key gets the sign-in failure toast,
                // while one with a key gets the offline-mode toast.
                if (getUserKey() == null) {
                    Log.warning(TAG, "Attempting to sign in, but no network connection was found.");
                    Toast.makeText(ctx, ctx.getText(R.string.login_NoNetwork), Toast.LENGTH_LONG).show();
                } else {
                    // offline mode
                    Log.warning(TAG, "Attempting to login, but no network connection was found.");
                    Toast.makeText(ctx, ctx.getText(R.string.offlineDialog_NoNetworkToast), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Log.info(TAG, "network found, calling common login");
            }
        }
        else
        {
            Log.warning(TAG, "Attempting to login when the user set manual offline mode.");
        }
        // Reached in every branch: the checks above only log and show toasts, and the login
        // attempt itself is left to Session.
        super.logIn(user, password);
    }

    public void sendDebugLog(String subject)
    {
        RdioExceptionHandler.sendDebugLog(subject);
    }

}

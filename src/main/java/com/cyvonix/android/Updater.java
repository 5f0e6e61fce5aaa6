/*
 * Checks whether the installed build is below a minimum version code published on the server, and
 * if it is, posts a notification that opens an update link. checkForUpdates lazily creates the
 * single instance, whose constructor reads the installed version. run then asks Server for the
 * version file, with this object as the callback. serverResponse hands a parsed JSON body to
 * doVersionCheck, which compares the codes, notifies and marks the check complete. isUpdateNeeded
 * reports the outcome to other code.
 */
package com.cyvonix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyvonix.android.ui.R;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.request.Response;

import rdio.org.json.me.JSONException;
import rdio.org.json.me.JSONObject;

public class Updater implements Server.ServerCallback {
    private static final String TAG = "Updater";
    /**
     * Path of the version file passed to Server.getFile; it is public and non-final, so other code
     * can repoint it before a check runs.
     */
    public static String URL = "media/android/minVersionCode.txt";
    
    private static Updater instance;

    /**
     * Static and only ever set to true, so once a check finds an outdated build the flag stays
     * true for the rest of the process.
     */
    private static boolean updateNeeded = false;
    /**
     * Set after a version file is parsed, or when the installed version is unknown; while it is
     * false, each checkForUpdates call fetches the file again, so failed fetches get retried.
     */
    private boolean checkComplete;
    
    private String currentVersionName;
    private int    currentVersionCode;
    
    public static void checkForUpdates() {
        if (instance == null) instance = new Updater();
        instance.run();
    }

    public Updater() {
        try {
            RDIOApplication app = RDIOApplication.getInstance();
            
            ComponentName comp = new ComponentName(app, app.getClass());
            // Version data comes from the package manager for this app's own package; if the
            // package can't be found, the check is skipped by marking it complete.
            PackageInfo pack = app.getPackageManager().getPackageInfo(comp.getPackageName(), 0);        
            currentVersionName = pack.versionName;
            currentVersionCode = pack.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(TAG, "Unknown app version");
            checkComplete = true;
        }
        
        Log.info(TAG, "RDIO app version " + currentVersionName + " code " + currentVersionCode);
    }
    
    private void run()
    {
        if (checkComplete) {
            Log.info(TAG, "already run this session");
        }
        else {        
            // Asynchronous: the result arrives later through serverResponse, not here.
            Server.getInstance().getFile(URL, this);
        }
    }
    
    @Override
    public void serverResponse(Response response)
    {
        // Only HTTP 200 reaches the version check; any other code is logged and checkComplete
        // stays false.
        if (response.getCode() == 200)
        {
            try {
                JSONObject entityJsonObject = response.getResult().getJSONObject();
                // The catch below also covers failures escaping doVersionCheck, such as a
                // non-numeric versionCode, which throws NumberFormatException rather than
                // JSONException.
                doVersionCheck(entityJsonObject);
            } catch (Exception e) {
                Log.error(TAG, "Exception parsing json.", e);
            }
        }
        else {
            Log.error(TAG, "Error getting version file. Code=" + response.getCode() + " Exception=" + response.getException());
        }
    }
    
    private void doVersionCheck(JSONObject versionData) {
        int      versionCode;
        String   updateURL;
        
        try {
            versionCode = Integer.parseInt(versionData.getString("versionCode"));
            // Both keys must be present; a missing key throws JSONException, which returns early
            // and leaves checkComplete false.
            updateURL   = versionData.getString("updateURL");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.error(TAG, "Unable to parse version file", e);
            return;
        }
        
        Log.warning(TAG, "RDIO app kill-switch min version code " + versionCode);
        
        // The comparison is strictly greater: for example, a server code of 42 against an
        // installed 40 notifies, while 40 against 40 does not.
        if(versionCode > currentVersionCode) {
            Log.info(TAG, "Update available!");
            
            Intent update = new Intent(Intent.ACTION_VIEW, Uri.parse(updateURL));
            // The activity is launched from the application context rather than from an Activity,
            // which requires a new task.
            update.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            
            int icon = R.drawable.icn_launcher; 
            
            CharSequence tickerText = "Rdio Update Available"; // ticker-text 
            long when = System.currentTimeMillis(); // notification time 
            Context context = RDIOApplication.getInstance().getApplicationContext(); // application Context 
            CharSequence contentTitle = "Rdio Update"; // message title 
            CharSequence contentText = "Please update your Rdio application.."; // message text 
            
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, update, 0);
            
            final Notification notificaiton = new Notification(icon, tickerText, when);
            notificaiton.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            
            final NotificationManager nm = (NotificationManager) RDIOApplication.getInstance().getSystemService( Context.NOTIFICATION_SERVICE ); 
            
            // Fixed id 1, so a repeated notify replaces the earlier notification instead of adding
            // another.
            nm.notify(1, notificaiton);
            
            updateNeeded = true;
        }
        
        // Reached whether or not an update was found, so a later checkForUpdates only logs.
        checkComplete = true;
    }

    public static boolean isUpdateNeeded() {
        return updateNeeded;
    }
}

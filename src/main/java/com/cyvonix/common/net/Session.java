package com.cyvonix.common.net;

import com.cyvonix.common.crypto.CryptoHelper;
import com.cyvonix.common.crypto.Key;
import com.cyvonix.common.data.LibraryCollection;
import com.cyvonix.common.data.User;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StreamHelper;
import com.sun.me.web.request.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import rdio.org.json.me.JSONObject;

/**
 * Provides user to connections
 */
public class Session {

    //App and device properties
    public static int deviceTypeID;
    public static String deviceID;
    public static String appID;
    public static String appVersion;

    /**
     * Hashed together with deviceID and a per-call value in getSharedSecret.
     */
    private static String sharedSecret;//used to build the registration secret

    protected static Session instance;

    private static final String KEY_USER = "rdio.session.user";
    private static final String KEY_MANUALOFFLINE = "rdio.session.manualoffline";

    /**
     * Appended to the user ID to form the settings key holding that user's encrypted user key, so
     * each user ID has its own stored entry.
     */
    private static final String KEY_ENCRYPTION = "0827c196daf3492bae9ebb08730f1a";

    private User currentUser;
    private Key userKey;

    private static final String TAG = "Session";

    private int offlineMonitorTimerId = -1;
    private int offlineMonitorCounter;
    private static final int OFFLINE_MONITOR_THRESHOLD = 2;//how many consecutive online tests to make before auto-online
    private static final int TIME_OFFLINECHECK_MS = 10000;//how often to check to go online

    private ListenerSet.Action connectingAction = new ListenerSet.Action()
    {
        public void apply(Object listener, Object data) throws Exception
        {
            ( (SessionListener) listener ).onSessionConnecting();
        }
    };
    private ListenerSet.Action readyAction = new ListenerSet.Action()
    {
        public void apply(Object listener, Object data) throws Exception
        {
            ( (SessionListener) listener ).onSessionReady();
        }
    };
    private ListenerSet.Action errorAction = new ListenerSet.Action()
    {
        public void apply(Object listener, Object data) throws Exception
        {
            ( (SessionListener) listener ).onSessionError((Exception)data);
        }
    };

    //tracks whether we're still connecting to the server (don't care if it's failed or not)
    private boolean connecting = true;
    //whether we're currently offline
    protected boolean offline = false;
    /**
     * connecting starts out true, so this flag lets the very first logIn through; after that,
     * logIn is refused while a login is in progress.
     */
    private boolean doneFirstLogin;
    //offline flag
    protected boolean manualOffline;

    private ListenerSet listeners = new ListenerSet();

    /**
     * Create a new session object
     * Create is separate from init so that the init code can create an implementation of
     * the session to be used as the instance
     */
    protected Session() {
        // Only the exact stored string "true" enables manual offline; a missing or any other value
        // leaves it off.
        String modeString = SettingsStore.get(KEY_MANUALOFFLINE);
        manualOffline = modeString != null && modeString.equals("true");
    }
    
    /**
    * Must be called during app startup with app properties
    */
    public static void init( String appID, String appVersion, String deviceID, int deviceTypeID, String sharedSecret ) {
        Session.appID = appID;
        Session.appVersion = appVersion;
        Session.deviceID = deviceID;
        Session.deviceTypeID = deviceTypeID;
        Session.sharedSecret = sharedSecret;
        instance = new Session();
    }

    /**
     * Must be called during app startup with app properties, and an implementation
     * of the session to use as the instance
     */
    public static void init( String appID, String appVersion, String deviceID, int deviceTypeID, String sharedSecret, Session session ) {
        init( appID, appVersion, deviceID, deviceTypeID, sharedSecret );
        // The three-argument init has already built a default Session, which reads the stored
        // offline setting, before it is replaced here.
        instance = session;
    }

    /**
     * Retrieve the singleton instance of this class
     * Logs an error if init() not yet called
     */
    public static Session getInstance() {
        // Still returns null after logging, so callers must not use the result before init().
        if (instance == null) Log.error(TAG, "Must call init() before using session!", new Exception());
        return instance;
    }

    /**
     * Sets the instance implementation
     * Using this after init() will result in the instance created in that function being discarded
     */
    public static void setImplementation(Session inst) {
        instance = inst;
    }

    /**
     * Returns user has logged in and user key fetched. Doesn't guarantee a working connection. Object may be invalid.
     */
    public boolean isLoggedIn() {
        // Stays false while connecting, even when a stored user and key exist.
        return getCurrentUser() != null && getUserKey() != null && !connecting;
    }

    /**
     * Returns true while login has started but hasn't succeeded or failed
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Returns true while in offline mode
     */
    public boolean isOffline() {
        // The offline flag alone does not count; the session must also be logged in.
        return offline && isLoggedIn();
    }

    /**
     * Set state into offline mode. User will not be logged out, but will have no data.
     * Turning it off while offline logs in again with the stored credentials.
     * @param off  whether to go into manual offline mode
     */
    public void setManualOffline(boolean off) {
        // Must be set before logIn or sessionOffline run, because both read manualOffline. logIn
        // would take the offline path if this were still true, and sessionOffline may call back
        // into this method.
        manualOffline = off;

        Log.info(TAG, "Setting manual offline " + off);

        // Going online only logs in again when currently offline, and going offline only acts when
        // online and logged in; otherwise just the flag is stored.
        if (offline && !off) {
            // Going back online, log in with the stored credentials
            String email = SettingsStore.getUserName();
            String pass = SettingsStore.getPassword();
            logIn(email, pass);
        }
        else if (!offline && off && isLoggedIn())
        {
            sessionOffline();
        }

        //WARNING: Make sure boolean manualOffline is set before writing to SettingsStore
        SettingsStore.put(KEY_MANUALOFFLINE, "" + off);
    }

    /**
     * Get whether the app is set to start in offline mode
     */
    public boolean getManualOffline() {
        return manualOffline;
    }

    /**
     * Retrieve current loggedin user object for app
     */
    public User getCurrentUser() {
        // Lazily restored from settings. A user that parsed with errors is still kept and
        // returned. Only an exception leaves it null, and then the next call tries again.
        if (currentUser == null) {
            String userString = SettingsStore.get(KEY_USER);

            if (userString != null) {
                try {
                    JSONObject json = new JSONObject(userString);
                    currentUser = new User(json);

                    if (currentUser.hasErrors())
                    {
                        Log.error(TAG, "Errors parsing User from stored json");
                    }
                }
                catch (Exception ex) {
                    Log.error(TAG, "Exception parsing user from stored json", ex);
                }
            }
        }
        return currentUser;
    }

    /**
     * Replace current logged in user object for app.
     */
    private void setCurrentUser(User user) {

        // Same user ID: the existing LibraryCollection is moved to the new User object and pointed
        // back at it, so the loaded collection survives a re-login.
        if (currentUser != null && user != null &&
                currentUser.getID() == user.getID()) {

            // Save and use existing collection, if we can.
            LibraryCollection col = currentUser.getCollection();
            user.setCollection(col);
            col.setUser(user);
        }

        currentUser = user;
        // A null user removes the stored JSON.
        SettingsStore.put(KEY_USER, (user != null) ? currentUser.getJSONObject().toString() : null);
        // Dropped so getUserKey reloads the key stored under the new user's ID.
        userKey = null;
    }

    /*
     * Access to UserKey for crypto ops
     */
    public Key getUserKey() {
        if (getCurrentUser() == null) return null;

        if (userKey == null) {
            String key = currentUser.getID() + KEY_ENCRYPTION;
            String saveKeyStr = SettingsStore.get(key);
            // No stored key returns null; logIn then calls createUserKey to register a new one.
            if (saveKeyStr == null) return null;
            try {
                byte[] keyBytes = (byte[]) CryptoHelper.getInstance().base64Decode(saveKeyStr);
                keyBytes = CryptoHelper.getInstance().decrypt(CryptoHelper.getInstance().getGeneralKey(), keyBytes, true);
                userKey = CryptoHelper.getInstance().makeKey(keyBytes);
            }
            catch (Exception ex) {
                // Any failure to decode or decrypt is reported as having no key.
                return null;
            }
        }
        return userKey;
    }

    /**
     * A null key, or a failed encryption, writes null and so removes the stored entry, while the
     * in-memory key stays as set.
     */
    public void setUserKey(Key key) {
        userKey = key;

        if (getCurrentUser() != null) {
            //Save to datastore encrypted with general key
            String dsKey = currentUser.getID() + KEY_ENCRYPTION;
            String saveKeyStr = null;

            if (userKey != null) {
                try {
                byte[] keyBytes = CryptoHelper.getInstance().encrypt(CryptoHelper.getInstance().getGeneralKey(), userKey.getBytes(),true);
                saveKeyStr = CryptoHelper.getInstance().base64Encode(keyBytes);
                }
                catch (Exception ex) {
                    Log.error("Ssn", "Exception in sUK");
                }
            }

            SettingsStore.put(dsKey, saveKeyStr);
        }
    }

    /**
     * Clears only the stored copy; the in-memory key is kept until setCurrentUser drops it on the
     * next successful login. getUserKey then finds nothing stored, and a new key is registered.
     */
    public void resetUserKey() {
        Key tmpKey = userKey;
        setUserKey(null);
        userKey = tmpKey;
    }

    public void resetAndLoginUser() {

        // Re-posts itself onto the event thread so the reset and login always run there.
        if(!EventQueue.isEventThread()) {

            EventQueue.invokeLater(new Runnable() {

                public void run() {

                    Session.this.resetAndLoginUser();
                }
            });
        }
        else {
            resetUserKey();
            // Manual offline must be cleared first, or logIn would take the offline path instead
            // of contacting the server.
            if(this.getManualOffline()) {

                this.setManualOffline(false);
            }

            final String userName = SettingsStore.getUserName();
            final String password = SettingsStore.getPassword();

            // Will auto login
            logIn(userName, password);
        }
    }

    //Helper for shared secret
    private String getSharedSecret(String secret) {
        // Example: deviceID "d1", sharedSecret "s", user ID 42 give the MD5 of "d1s42".
        secret = deviceID + sharedSecret + secret;
        return CryptoHelper.getInstance().md5(secret.getBytes());
    }

    private void createUserKey() {
        // Registration runs only when no key is held in memory.
        if (userKey != null) {
            Log.error(TAG, "Already r");
            return;
        }

        Log.info(TAG, "r");

        // This key is stored only after the server's reply passes the check below.
        final Key newUserKey = CryptoHelper.getInstance().makeKey(null);

        JSONObject saljson = new JSONObject();
        try {
            saljson.put("appID", Session.appID);
            saljson.put("version", Session.appVersion);
            saljson.put("deviceID", Session.deviceID);
            saljson.put("secret", getSharedSecret("" + currentUser.getID()));
        } catch (Exception ex) {
            Log.error(TAG, "Could not make reg message", ex);
            return;
        }

        // Body layout: the new key encrypted for the server, followed by the registration JSON
        // encrypted under that new key.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(500);
        DataOutputStream raw = new DataOutputStream(baos);

        try {
            //Write the user key encrypted for the server
            raw.write(CryptoHelper.getInstance().encryptForServer(newUserKey.getBytes()));

            //Write the registration message encrypted with the new key
            OutputStream enc = CryptoHelper.getInstance().encryptStream(newUserKey, raw, true);
            DataOutputStream body = new DataOutputStream(enc);
            byte[] rbody = saljson.toString().getBytes();
            body.write(rbody);
            body.flush();
            // Closing before baos.toByteArray() pushes any final buffered encrypted bytes into
            // baos.
            body.close();

            //Send register request
            Server.getInstance().register(baos.toByteArray(), new Server.ServerCallback() {

                public void serverResponse(Response response) {
                    if (response.getCode() == 200) {
                        try {
                            //On success the last four decrypted bytes are 0
                            byte[] res = response.getResult().getBytes();
                            res = CryptoHelper.getInstance().decrypt(newUserKey, res, true);
                            boolean passed = true;
                            // A result shorter than four bytes gives a negative index, which
                            // throws and is handled as a failure by the catch.
                            for (int i = res.length - 4; i < res.length; i++) if (res[i] != 0) passed = false;
                            if (!passed) throw new Exception("r failed");
                        }
                        catch (Exception ex) {
                            Log.error(TAG, "r failed.", ex);
                            sessionError(ex);
                            return;
                        }
                        Log.info(TAG, "r complete");
                        // The key is persisted before sessionReady, so listeners see isLoggedIn()
                        // true.
                        setUserKey(newUserKey);
                        sessionReady();
                    }
                    else {
                        Log.error(TAG, "r failed. Code: " + response.getCode() + ". Exception " + response.getException());
                        sessionError(response.getException());
                    }
                }
            });
        }
        catch (Exception exx) {
            Log.error(TAG, "Failed to register.", exx);
            sessionError(exx);
        }
        finally {
            StreamHelper.closeStream(raw);
            StreamHelper.closeStream(baos);
        }
    }

    /**
     * loginFailure fires only when the server answers 200 with loggedIn false. Connection errors
     * and non-200 codes go to listeners only. loginSuccess runs before the session is ready.
     */
    public interface LoginCallback {
        public void loginSuccess(JSONObject result, User currentUser);
        public void loginFailure(JSONObject result);
    }

    /**
     * Initiates the login process.
     * @param email
     * @param password
     */
    public void logIn(String email, String password) {
        logIn(email, password, null );
    }

    public void logIn(final String email, final String password, final LoginCallback callback) {
        if (connecting && doneFirstLogin) {
            Log.error(TAG, "l called while in progress.");
            return;
        }
        // On the first call the monitor starts only if isOffline() already holds.
        if (!doneFirstLogin) {
            doneFirstLogin = true;
            updateOfflineMonitor();
        }

        //Check if user fields are valid
        if (email == null || email.equals("") || password == null || password.equals("")) {
            sessionError(new SessionEmailOrPasswordException());
            return;
        }

        sessionConnecting();
        
        // With a cached user, manual offline or no network goes offline without a request. With no
        // cached user, it errors and clears manual offline so the next attempt goes online.
        if (manualOffline || !ConnectionFactory.hasNetworkConnection()) {
            if (getCurrentUser() != null) {
                sessionOffline();
            }
            else {
                Log.warning(TAG, "Offline or no connection, but no logged in user");
                sessionError(new SessionNoConnectionException());
                if (manualOffline) {
                    setManualOffline(false);
                }
            }
        }
        else {
            Server.getInstance().login(email, password, new Server.ServerCallback() {

                public void serverResponse(Response response) {
                    // Cleared first so that isLoggedIn(), used by getUserKey and sessionOffline
                    // below, can be true.
                    connecting = false;
                    try {
                        Log.info(TAG, "Login finished, code " + response.getCode());

                        if (response.getCode() == 200) {
                            JSONObject json = response.getResult().getJSONObject();
                            boolean loggedIn = json.getBoolean("loggedIn");
                            if (!loggedIn) {
                                if (callback != null) {
                                    callback.loginFailure(json);
                                }

                                // Clear the password so that we don't attempt to automatically log in
                                // later with a bad password.
                                SettingsStore.setPassword("");
                                // Caught below and passed to listeners as a session error.
                                throw new SessionEmailOrPasswordException();
                            }

                            User currentUser = new User(json);
                            setCurrentUser(currentUser);

                            if (callback != null) {
                                callback.loginSuccess(json, currentUser);
                            }

                            // Reset before sessionReady so listeners see isOffline() false.
                            offline = false;

                            if (getUserKey() != null) {
                                //We have user key. Good to go
                                sessionReady();
                            }
                            else {
                                //Need to fetch/send user key
                                createUserKey();
                            }
                        }
                        else {
                            Exception ex = response.getException();
                            if (ex == null) {
                                Log.warning(TAG, "l failed. Code: " + response.getCode());
                            }
                            else {
                                Log.warning(TAG, "Exception in l " + ex.toString());
                            }

                            // Any failed response falls back to offline when a user is cached.
                            if (getCurrentUser() != null) {
                                sessionOffline();
                            }
                            else {
                                sessionError(new SessionNoConnectionException());
                            }
                        }
                    }
                    catch (Exception ex2) {
                        sessionError(ex2);
                    }
                }
            });
        }
    }

	public void sendDebugLog( String email ) {
        Log.warning(TAG, "debug log post requested, but no implementation provided");
	}

    public interface SessionListener {
        public void onSessionConnecting();
        public void onSessionError(Exception exception);
        public void onSessionReady();
    }

    public void addListener(SessionListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(SessionListener listener) {
        listeners.removeListener(listener);
    }

    //Session is starting basic login process
    private void sessionConnecting() {
        connecting = true;
        listeners.apply(connectingAction, null);
    }

    // Session has basic connection and can start loading data. For full offline mode, this
    // method may be called several times.
    protected void sessionReady() {
        // connecting must be false before listeners run, or they would see isLoggedIn() false.
        connecting = false;
        listeners.apply(readyAction, null);
    }

    //Session had an error at any point
    private void sessionError(Exception exception) {
        connecting = false;
        listeners.apply(errorAction, exception);
    }

    //Session is working using cached info from user and server cache
    private void sessionOffline() {
        // Cleared first because isLoggedIn(), checked next, is false while connecting.
        connecting = false;
        //Go offline, or stay offline, if logged in
        if (isLoggedIn()) {
            offline = true;
            sessionReady();
            updateOfflineMonitor();
        }
        else {
            //Not logged in so can't go offline. Continue with no connection error
            sessionError(new SessionNoConnectionException());
            if (manualOffline) {
                Log.warning(TAG, "Could not go offline, resetting manual offline flag");
                // offline is false here, so this only stores the flag and does not start a login.
                setManualOffline(false);
            }
        }
    }

    //If online/offline mode or manual flag changes, this is called to determine if state needs to change
    private void updateOfflineMonitor() {
        //Make sure 1) we're offline 2) manual offline not set 3) monitor not already running
        if (isOffline() && !manualOffline && offlineMonitorTimerId == -1) {
            Log.info(TAG, "Starting offline monitor");
            // The task cancels itself by its own ID once isOffline() turns false.
            offlineMonitorTimerId = EventQueue.invokeLater(new Runnable() {
                public void run() {
                    checkOffline();
                    if (!isOffline()) {
                        //Clear up
                        Log.info(TAG, "Stopping offline monitor");
                        EventQueue.cancelInvokeLater(offlineMonitorTimerId);
                        offlineMonitorTimerId = -1;
                    }
                }
            }, TIME_OFFLINECHECK_MS, true);
        }
    }

    //Checks for network connection. If the threshold number of calls return positive, go online
    private void checkOffline() {
        //Only check connection if not manually offline
        if (!manualOffline) {
            //Are we online
            if (offline && ConnectionFactory.hasNetworkConnection()) {
                offlineMonitorCounter++;
            }
            else {
                // Any negative check, or not being offline, resets the streak.
                offlineMonitorCounter = 0;
            }

            // Greater than 2 means three positive checks in a row, about 30 s at 10 s per check.
            if (offlineMonitorCounter > OFFLINE_MONITOR_THRESHOLD) {
                offlineMonitorCounter = 0;
                //We're offline but were starting to come online
                if (offline) {
                    Log.info(TAG, "Automatically attempting to go online");
                    String email = SettingsStore.getUserName();
                    String pass = SettingsStore.getPassword();
                    logIn(email, pass);
                }
            }
        }
    }

    /**
     * Inner, non-static classes, so each instance is tied to a Session.
     */
    public class SessionNoConnectionException extends Exception {
    }

    public class SessionEmailOrPasswordException extends Exception {
    }

    /**
     * Switches to offline mode when a connection failure happens
     */
    public void onConnectionFailing() {
        // Only switches while online; when already offline there is nothing to switch.
        if (!offline) {
            sessionOffline();
        }
    }
}

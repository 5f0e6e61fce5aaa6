/*
 * Holds the map from key version to audio Key that AudioStore uses to read downloads. The
 * constructor reads the saved set from the settings and then asks the server again whenever a
 * session becomes ready. refresh decrypts the server reply with the session's user key, parses it,
 * and saves the same JSON encrypted again for the next start. The loading flag allows one fetch at
 * a time, and every way a fetch ends goes through loaded, which notifies listeners.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.crypto.CryptoHelper;
import com.cyvonix.common.crypto.Key;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.request.Response;

import java.util.Enumeration;
import java.util.Hashtable;

import rdio.org.json.me.JSONObject;

/**
 * The audio keys by key version, fetched from the server's keyset and kept in the settings
 * encrypted with the general key. Listeners run on the event thread each time a load ends.
 */
public class KeySet {

    private static final String TAG = "KeySet";
    private static final String KEY_KEYSET = "rdio.keyset";

    /**
     * Listeners are plain Runnables; the action runs each one and ignores the value argument.
     */
    private static final ListenerSet.Action RUN = new ListenerSet.Action() {
        public void apply(Object listener, Object unused) throws Exception {
            ((Runnable) listener).run();
        }
    };

    /**
     * Replaced as a whole under this rather than changed in place. It maps Integer versions to
     * Keys.
     */
    private Hashtable keys = new Hashtable(4);
    private ListenerSet listeners = new ListenerSet();
    /**
     * True from the start of refresh until loaded, whatever the outcome.
     */
    private boolean loading;

    /**
     * The saved keys are loaded first, so isValid can be true before any network reply. Without a
     * session, only the saved keys are ever used.
     */
    public KeySet() {
        load();
        Session session = Session.getInstance();
        if (session != null) {
            session.addListener(new Session.SessionListener() {
                public void onSessionConnecting() {}
                public void onSessionError(Exception exception) {}
                public void onSessionReady() {
                    refresh();
                }
            });
            if (session.isLoggedIn()) {
                refresh();
            }
        }
    }

    /**
     * Any key at all makes the set valid; it does not check which versions are present.
     */
    public synchronized boolean isValid() {
        return !keys.isEmpty();
    }

    /**
     * Null when the version is missing. AudioStore treats that as audio it cannot yet play.
     */
    public synchronized Key getKey(int version) {
        return (Key) keys.get(new Integer(version));
    }

    /**
     * Fetches the key set again; without a user key or while offline the stored keys stay and
     * listeners are told at once.
     */
    public void refresh() {
        // A call made while a fetch is running returns without notifying; the running fetch
        // notifies everyone when it ends.
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
        }
        Session session = Session.getInstance();
        // Offline, or with no session, there is no user key, so the stored keys are kept.
        final Key userKey = session != null && !session.isOffline() ? session.getUserKey() : null;
        if (userKey == null) {
            Log.info(TAG, "No session to fetch keys with");
            loaded();
            return;
        }
        try {
            Server.getInstance().getKeySet(new Server.ServerCallback() {
                public void serverResponse(Response response) {
                    try {
                        // On a failed reply the keys and the saved copy stay as they were; only
                        // the log records it.
                        if (response.getCode() != 200 || response.getResult() == null) {
                            throw new Exception("Code: " + response.getCode() + " " + response.getException());
                        }
                        // The server copy is encrypted with the user key. The saved copy is
                        // encrypted with the general key instead, as store shows.
                        byte[] data = CryptoHelper.getInstance().decrypt(userKey, response.getResult().getBytes());
                        String json = new String(data, "UTF-8");
                        synchronized (KeySet.this) {
                            // If parse throws, store is never reached, so memory and settings keep
                            // the previous set together.
                            keys = parse(json);
                            store(json);
                        }
                        Log.info(TAG, "Fetched " + keys.size() + " keys");
                    } catch (Exception e) {
                        Log.warning(TAG, "Could not fetch key set: " + e);
                    }
                    // Reached on success and on each caught failure, so loading is always cleared.
                    loaded();
                }
            });
        } catch (Exception e) {
            // Covers a request that fails before any callback is made.
            Log.error(TAG, "Key set request failed", e);
            loaded();
        }
    }

    /**
     * Forgets every key, here and in the settings.
     */
    public void reset() {
        Log.info(TAG, "Resetting key set");
        synchronized (this) {
            keys = new Hashtable(4);
            store(null);
        }
        notifyListeners();
    }

    /**
     * The listener is added before refresh, so it is among those told when that fetch ends.
     */
    public void addListener(Runnable listener) {
        listeners.addListener(listener);
        if (!isValid()) {
            refresh();
        }
    }

    public void removeListener(Runnable listener) {
        listeners.removeListener(listener);
    }

    private void loaded() {
        synchronized (this) {
            loading = false;
        }
        notifyListeners();
    }

    private void notifyListeners() {
        listeners.apply(RUN, null, true);
    }

    /**
     * Expects an object whose "keys" member maps version strings to base64 keys. Entries that do
     * not decode to 16 bytes are skipped. A version that is not an integer makes the whole parse
     * throw.
     */
    private static Hashtable parse(String json) throws Exception {
        CryptoHelper crypt = CryptoHelper.getInstance();
        JSONObject list = new JSONObject(json).getJSONObject("keys");
        Hashtable parsed = new Hashtable(4);
        Enumeration names = list.keys();
        while (names.hasMoreElements()) {
            String version = (String) names.nextElement();
            byte[] bytes = crypt.base64Decode(list.getString(version));
            if (bytes != null && bytes.length == 16) {
                parsed.put(Integer.valueOf(version), crypt.makeKey(bytes));
            }
        }
        return parsed;
    }

    /**
     * A missing or unreadable saved set leaves the map empty, and the set then counts as invalid
     * until a fetch succeeds.
     */
    private void load() {
        try {
            String saved = SettingsStore.get(KEY_KEYSET);
            if (saved != null) {
                CryptoHelper crypt = CryptoHelper.getInstance();
                byte[] data = crypt.decrypt(crypt.getGeneralKey(), crypt.base64Decode(saved), true);
                keys = parse(new String(data, "UTF-8"));
            }
        } catch (Exception e) {
            Log.warning(TAG, "Could not read stored key set: " + e);
        }
    }

    /**
     * A null json removes the saved set. If encryption fails, saved stays null, so the stored set
     * is also removed.
     */
    private void store(String json) {
        String saved = null;
        try {
            if (json != null) {
                CryptoHelper crypt = CryptoHelper.getInstance();
                saved = crypt.base64Encode(crypt.encrypt(crypt.getGeneralKey(), json.getBytes("UTF-8"), true));
            }
        } catch (Exception e) {
            Log.error(TAG, "Could not store key set", e);
        }
        SettingsStore.put(KEY_KEYSET, saved);
    }
}

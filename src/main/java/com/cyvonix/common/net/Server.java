/*
 * Builds and sends the client's HTTP API calls and hands every reply back to a caller-supplied
 * ServerCallback. Each public call turns its parameters into Arg name/value pairs, picks a URL
 * from the static base strings and passes itself as the RequestListener, with the callback as
 * context. The network layer then calls done. done retries or tallies failures, stores any
 * Set-Cookie headers, and posts the Response to the callback on the EventQueue. The stored cookies
 * are replayed on every later request through getHttpArgs, and repeated failures make the Session
 * switch offline.
 */
package com.cyvonix.common.net;

import com.cyvonix.common.RdioInterruptedIOException;
import com.cyvonix.common.crypto.CryptoHelper;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.utils.CarrierInfoHelper;
import com.cyvonix.common.utils.DateParser;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StringHelper;
import com.sun.me.web.request.Arg;
import com.sun.me.web.request.Part;
import com.sun.me.web.request.PostData;
import com.sun.me.web.request.Request;
import com.sun.me.web.request.RequestListener;
import com.sun.me.web.request.Response;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rdio.org.json.me.JSONException;
import rdio.org.json.me.JSONObject;

public class Server implements RequestListener
{
    private static final String TAG = "Server";

    /**
     * Number of counted failures at which checkFailureCount resets the tally and tells the Session
     * the connection is failing.
     */
    private static final int FAILURE_THRESHOLD = 4;

    /**
     * Read only inside getInstance and a few calls, so it must be set before the first getInstance
     * call to change the base URL.
     */
    public static boolean useDevServer = false;

    /**
     * Base for every URL below. getInstance replaces it with DEV_URL when useDevServer is set, and
     * getFile appends relative paths straight to it.
     */
    public static String BASE_URL       = "http://www.streaming.example/";
    public static String DEV_URL        = "http://dev2.streaming.example:88/";
    public static String TELUS_BASE_URL = "http://carrier.streaming.example/";
    public static String API_PATH       = "api/json/";
    /**
     * Empty until the first getInstance call sets it to BASE_URL + API_PATH. Calls made before
     * then would build relative URLs.
     */
    public static String API_URL        = "";
    /**
     * Starts relative and is prefixed with BASE_URL once, inside the guarded first getInstance
     * call. A second prefixing would corrupt it, which is why the assignment sits inside the null
     * check.
     */
    public static String SECRET_URL     = "api/s3kr1t/";
    /**
     * Only login and signupUser look at this, and only when not on the dev server, to switch their
     * URL scheme to https.
     */
    public static boolean useSSL        = true;

    public static final String SONGURL_ENCRYPTED = "mp3-enc";
    public static final String SONGURL_HIGHQUALITY = "mp3-high";
    public static final String SONGURL_LOWQUALITY = "mp3-low";

    /**
     * Receives the Response for a request. setCarrierSubscription may instead pass null,
     * synchronously, when it cannot build its JSON body.
     */
    public interface ServerCallback
    {
        public void serverResponse(Response r);
    }

    private static Server instance;
    
    /**
     * Lazily creates the single instance and, on that first call only, fixes API_URL and
     * SECRET_URL from the current static settings. It is synchronized so two threads cannot both
     * run the one-time URL setup.
     */
    public static synchronized Server getInstance()
    {
        if (instance == null)
        {
            if (useDevServer)
            {
                BASE_URL = DEV_URL;
            }
            API_URL = BASE_URL + API_PATH;
            SECRET_URL = BASE_URL + SECRET_URL;
            instance = new Server();
        }

        return instance;
    }

    // state
    private int failureCount;
    /**
     * Maps each cookie name to the full Set-Cookie header text. It is written by done on response
     * delivery and read by getHttpArgs when building each request, so both sides lock on it.
     */
    private Hashtable cookies = new Hashtable();

    /**
     * Package-private; the rest of the client goes through getInstance so the static URLs get
     * initialized first.
     */
    Server()
    {
    }


    ///
    /// Helper functions
    ///
    private Arg listToStringArg(String argName, int[] ints)
    {
        // Joins the values with commas, e.g. {3, 7, 9} gives "3,7,9". Element 0 is read
        // unconditionally, so the array must hold at least one value.
        StringBuffer list = new StringBuffer();
        list.append(ints[0]);
        for (int i=1; i < ints.length; i++)
        {
            list.append(",");
            list.append(ints[i]);
        }

        return new Arg(argName, list.toString());
    }

    private Arg listToStringArg(String argName, long[] longs)
    {
        // Same comma join for longs. An empty array throws on longs[0], so callers must pass at
        // least one ID.
        StringBuffer list = new StringBuffer();
        list.append(longs[0]);
        for (int i=1; i < longs.length; i++)
        {
            list.append(",");
            list.append(longs[i]);
        }

        return new Arg(argName, list.toString());
    }

    private Arg listToStringArg(String argName, Vector data)
    {
        // Joins elements by their string form with commas. The vector must be non-empty, because
        // elementAt(0) throws otherwise.
        StringBuffer list = new StringBuffer();
        list.append(data.elementAt(0));
        for (int i=1; i < data.size(); i++)
        {
            list.append(",");
            list.append(data.elementAt(i));
        }

        return new Arg(argName, list.toString());
    }

    ///
    /// API Calls
    ///

    public void login(String user, String password, ServerCallback callback)
    {
        Arg[] args = {
            new Arg("email", user),
            new Arg("password", password),
        };
        // Rewrites the scheme so credentials go over https, except against the dev server, which
        // is reached on plain http.
        String url = API_URL + "logInUser/";
        if(useSSL && !useDevServer) {
            url = StringHelper.replace(url, "http:", "https:");
        }
        Request.post(url, args, getHttpArgs(null), this, null, callback);
    }

    public void register(byte[] message, ServerCallback callback)
    {
        // The raw message bytes become the single part of the POST body, with no form arguments.
        Part[] parts = {
            new Part(message, null),
        };
        PostData data = new PostData(parts, null);
        
        Request.post(SECRET_URL + "register/v1/", null, getHttpArgs(null), this, data, callback);
    }

    public void invite(String email, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("email", email)
        };

        String url = API_URL + "selfInvite/";
        Request.post(url, args, getHttpArgs(null), this, null, callback);
    }


    public void signupUser(String inviteCode, String firstName, String lastName, String birthday, String gender,
                           String password1, String password2, boolean seenTOS, String vanityName, String location,
                           int subscriptionProvider, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("invite_code", inviteCode),
                new Arg("first_name", firstName),
                new Arg("last_name", lastName),
                new Arg("birthday", birthday),
                new Arg("gender", gender),
                new Arg("password1", password1),
                new Arg("password2", password2),
                new Arg("seen_terms", new Boolean(seenTOS).toString()),
                new Arg("vanity_name", vanityName),
                new Arg("location", location),
                new Arg("carrier", subscriptionProvider + "")
        };
        String url = API_URL + "signupUser/";
        if(useSSL && !useDevServer) {
            url = StringHelper.replace(url, "http:", "https:");
        }
        Request.post(url, args, getHttpArgs(null), this, null, callback);
    }
    
    public void uploadEvents(byte[] eventMessage, ServerCallback callback)
    {
        Part[] parts = {
            new Part(eventMessage, null),
        };
        PostData data = new PostData(parts, null);

        // The device identifier travels in the query string, while the event bytes form the body.
        Request.post(SECRET_URL + "uploadEvents/?deviceID=" + Session.deviceID, null, getHttpArgs(null), this, data, callback, 3, 600);
    }

    public void getPubSubInfo(ServerCallback callback)
    {
        Arg[] args = new Arg[] {
        };
        Request.get(API_URL + "pubsubInfo/", args, getHttpArgs(null), this, callback);
    }
    
    public void getCollection(int version, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("version", ""+version)
        };
        Request.get(API_URL + "getLibrary/", args, getHttpArgs(null), this, callback);
    }

    public void getUserChanges(int version, long timestamp, boolean manualRefresh, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("version", ""+version),
            new Arg("timestamp", ""+timestamp),
            manualRefresh ? new Arg("manual", "1") :new Arg("manual", "0")
        };
        Request.get(API_URL + "getUserChanges/", args, getHttpArgs(null), this, callback);
    }

    public void addToCollection(String type, long[] ids, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("type", type),
                listToStringArg("ids", ids)
        };
         Request.post(API_URL + "addToLibrary/", args, getHttpArgs(null), this, null, callback);
    }

    public void removeFromCollection(String type, long[] ids, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("type", type),
                listToStringArg("ids", ids)
        };
         Request.post(API_URL + "removeFromLibrary/", args, getHttpArgs(null), this, null, callback);
    }

    public void getArtistsInCollection(long userID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("uid", ""+userID)
        };
         Request.get(API_URL + "getArtistsInCollection/", args, getHttpArgs(null), this, callback);
    }

    public void getAlbumsInCollection(long userID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("uid", ""+userID)
        };
        Request.get(API_URL + "getAlbumsInCollection/", args, getHttpArgs(null), this, callback);
    }

    public void getSongsInCollection(long userID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("uid", ""+userID)
        };
        Request.get(API_URL + "getSongsInCollection/", args, getHttpArgs(null), this, callback);
    }

    public void getAlbumsForArtistInCollection(long artistID, long userID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("id", ""+artistID),
            new Arg("uid", ""+userID)
        };
        Request.get(API_URL + "getAlbumsForArtistInCollection/", args, getHttpArgs(null), this, callback);
    }

    public void getSongsForAlbumInCollection(String albumID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("id", albumID),
        };
        Request.get(API_URL + "getSongsForAlbumInCollection/", args, getHttpArgs(null), this, callback);
    }

    public void getSong(long songID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", ""+songID)
        };
        Request.get(API_URL + "getTrack/", args, getHttpArgs(null), this, callback);
    }

    public void updateActivePlayer(boolean manual, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("manual", ""+manual),
            new Arg("player", ""+Session.deviceID)
        };
        Request.get(API_URL + "updateActivePlayer/", args, getHttpArgs(null), this, callback);
    }

    public void getActivityStream(long userID, String scope, String lastID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("id", ""+userID),
            new Arg("scope", scope),
            new Arg("last_id", lastID)
        };
        Request.get(API_URL + "getActivityStream/", args, getHttpArgs(null), this, callback);
    }

    public void createMobileTrial(ServerCallback callback)
    {
        Arg[] args = new Arg[] {
        };

        Request.post(API_URL + "createMobileTrial/", args, getHttpArgs(null), this, null, callback);
    }

    public void getSongURL(long songID, String type, boolean manualPlay, ServerCallback callback)
    {
    	Arg[] args = new Arg[] {
            new Arg("trackID", "" + songID),
            new Arg("deviceID", Session.deviceID),
            new Arg("manualPlay", "" + manualPlay),
            new Arg("type", type),
        };
        Request.get(SECRET_URL + "music_url/", args, getHttpArgs(null), this, callback);
    }

    /**
     * Synchronous wrapper around getSongURL. It blocks the calling thread until the
     * SyncServerCallback yields a response or getResponse(10000) gives up and returns null, so it
     * must not run on the thread that delivers callbacks.
     */
    public Vector getSongURLData(long songID, String type, boolean manualPlay)
        throws Exception
    {
        SyncServerCallback callback = new SyncServerCallback();
        getSongURL(songID, type, manualPlay, callback);
        Response response = callback.getResponse(10000);

        // A null response means the wait ended with nothing delivered, which is reported as an
        // interrupted I/O error rather than as a bad reply.
        if(response == null) 
        {
            // Request timeout
            Log.warning(TAG, "No response from getSongURL");
            throw new RdioInterruptedIOException();
        }

        if(response.getCode() == 403) {
            Log.error(TAG, "Got 403 attempting to get song URL data.  Resetting user keys and relogging in.");
            // A 403 triggers a key reset and re-login, but the code is still not 200, so the next
            // check throws anyway. The caller gets an exception, and only later requests benefit
            // from the fresh login.
            Session.getInstance().resetAndLoginUser();
        }
        
        if(response.getCode() != 200 || response.getResult() == null) 
        {
            Log.warning(TAG, "Failed to get audio info for id " + songID + ". Code: "
                        + response.getCode() + " " + response.getException());
            throw new Exception("Unable to get audio url for song " + songID);
        }
        else 
        {
            CryptoHelper crypt = CryptoHelper.getInstance();
            // The result body is decrypted with the current user key. The plaintext is split on
            // newlines, and the first line is discarded. The returned vector therefore starts with
            // the stream URL line.
            byte[] decrypted = crypt.decrypt(Session.getInstance().getUserKey(), response.getResult().getBytes());
            String data = new String(decrypted);
            Vector lines = StringHelper.splitString(data, "\n".charAt(0));
            lines.removeElementAt(0); // Drop the first line
            
            // Log URL so we can track down problems more easily
            if(lines.size() > 0) 
            {
                String streamURL = (String)lines.elementAt(0);

                // A first line that begins with neither "http" nor "None" is taken as a sign the
                // key is stale. The key is reset, but the lines are still returned to the caller
                // unchanged.
                if(!streamURL.startsWith("http") && !streamURL.startsWith("None")) {
                    Log.error( TAG, "Fetched url does not start with http. Reseting key" );
                    Session.getInstance().resetUserKey();
                }

                Log.info(TAG, "Got stream URL " + streamURL);
            }
            return lines;
        }
    }
    
    public void getSources(Vector keys, ServerCallback callback) 
    {
        // All keys go in one comma-joined argument; an empty vector throws from listToStringArg.
        Arg[] args = new Arg[] {
                listToStringArg("keys", keys)
        };
        Log.info("Bulk fetching keys "+args[0].getValue()); 
        Request.post(API_URL + "getBulkSources/", args, getHttpArgs(null), this, null, callback, 2, 600);
    }
    
    public void getSearchResults(String search, String type, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("query", search),
                new Arg("filter", type)
        };
        Request.get(API_URL + "search_v2/", args, getHttpArgs(null), this, callback);
    }

    public void getArtist(long artistID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", "" + artistID)
        };
        Request.get(API_URL + "getArtist/", args, getHttpArgs(null), this, callback);
    }

    public void getArtistRadio(long artistID, boolean mix, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", "" + artistID)
        };
        // With mix set this asks for artist radio. Otherwise it hits the same endpoint as
        // getTopSongsForArtist.
        if(mix) {
            Request.get(API_URL + "getArtistRadio/", args, getHttpArgs(null), this, callback);
        } else {
            Request.get(API_URL + "getTopSongsByArtist/", args, getHttpArgs(null), this, callback);
        }
    }

    public void getAlbum(long albumID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", "" + albumID)
        };
        Request.get(API_URL + "getAlbum/", args, getHttpArgs(null), this, callback);
    }

    public void getTopSongsForArtist(long artistID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", "" + artistID)
        };
        Request.get(API_URL + "getTopSongsByArtist/", args, getHttpArgs(null), this, callback);
    }

    public void getAlbumsForArtist(long artistID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", "" + artistID),
                new Arg("format", "data"),
                new Arg("scope", "by_this_artist")
        };
        Request.get(API_URL + "getAlbumsForArtist/", args, getHttpArgs(null), this, callback);
    }

    public void getAlbumFromCollection(long albumID, long userID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("id", "" + albumID), 
            new Arg("secondary_id", ""+userID), 
        };
        // A userID of -1 only logs an error with a stack trace. The request is still sent with
        // secondary_id "-1".
        if(userID == -1) {
            Log.error(TAG, "Stack trace: ", new Exception("Attempt to debug bug 8701393"), true);
        }
        
        Request.get(API_URL + "getAlbumByLibrary/", args, getHttpArgs(null), this, callback);
    }

    public void getQueue(ServerCallback callback)
    {
        Arg[] args = new Arg[] {
        };
        Request.get(API_URL + "getQueue/", args, getHttpArgs(null), this, callback);
    }

    public void getRecentlyPlayedForUser(long userID, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("uid", ""+userID)
        };
        Request.get(API_URL + "getPlayHistoryForUser/", args, getHttpArgs(null), this, callback);
    }

    public void getPlaylists(ServerCallback callback)
    {
        Request.get(API_URL + "getPlaylists/", null, getHttpArgs(null), this, callback);
    }

    public void getRecentPlaylistsForUser(long userID, String scope, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", ""+userID),
                new Arg("format", "data"),
                new Arg("scope", scope)
        };
        Request.get(API_URL + "getRecentPlaylistsForUser/", args, getHttpArgs(null),
                    this, callback, 1, 60);
    }

    public void getPlaylist(long id, ServerCallback callback)
    {
        // "fields" is repeated three times, so the request carries three parameters with the same
        // name.
        Arg[] args = new Arg[] {
                new Arg("id", ""+id),
                new Arg("fields", "BASE"),
                new Arg("fields", "DETAILS"),
                new Arg("fields", "canEdit")
        };
        Request.get(API_URL + "getPlaylist/", args, getHttpArgs(null), this, callback);
    }

    public void getSongsForPlaylist(String id, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", id)
        };
        Request.get(API_URL + "getSongsForPlaylist/", args, getHttpArgs(null), this, callback);
    }

    public void getHeavyRotation(long id, String type, String scope, String timeframe, ServerCallback callback)
    {
        getHeavyRotation(id, type, scope, timeframe, false, callback);
    }

    public void getHeavyRotation(long id, String type, String scope, String timeframe, boolean attemptEveryone, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", ""+id),
                new Arg("type", type),
                new Arg("scope", scope),
                new Arg("timeframe", timeframe),
                new Arg("attempt_everyone", attemptEveryone ? "true" : "false")
        };
        Request.get(API_URL + "getHeavyRotationForUser/", args, getHttpArgs(null), this, callback);
    }

    public void getRecentlyAddedForUser(long id, String type, String scope, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("id", ""+id),
            new Arg("type", type),
            new Arg("scope", scope)
        };
        Request.get(API_URL + "getRecentlyAddedForUser/", args, getHttpArgs(null), this, callback, 1, 60);
    }

    public void getRecentActivity(long id, String scope, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
            new Arg("id", ""+id),
            new Arg("scope", scope)
        };
        Request.get(API_URL + "getActivityStream/", args, getHttpArgs(null), this, callback, 1, 60);
    }

    public void getHitGraphData(long id, String type, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("id", ""+id),
                new Arg("type", type)
        };
        Request.get(API_URL + "getHitGraphData/", args, getHttpArgs(null), this, callback);
    }

    public void getObjectFromUrl(String url, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("url", url)
        };
        Request.get(API_URL + "getObjectFromUrl/", args, getHttpArgs(null), this, callback);
    }

    public void getObjectFromShortCode(String shortCode, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("short_code", shortCode)
        };
        Request.get(API_URL + "getObjectFromShortCode/", args, getHttpArgs(null), this, callback);
    }

    public void getSubscriptionUrl(String deviceId, ServerCallback callback) {
        Arg[] args = new Arg[] {
                new Arg("deviceid", deviceId)
        };
        Request.get(API_URL + "generateMobileSubscribeLink/", args, getHttpArgs(null), this, callback);
    }

    public void setCarrierSubscriptionStatus(String mdn, int carrier, int subscriptionType, ServerCallback callback) {
        Arg[] args = new Arg[] {
                new Arg("mdn", mdn),
                new Arg("carrier", carrier + ""),
                new Arg("carrierSubType", subscriptionType + "")
        };
        Request.get(API_URL + "setCarrierSubscriptionStatus/", args, getHttpArgs(null), this, callback);
    }
    
    public void getKeySet(ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("deviceID", Session.deviceID),
        };
        Request.get(SECRET_URL + "keyset/v1/", args, getHttpArgs(null), this, callback);
    }
    
    public void getFile(String relativeURL, ServerCallback callback)
    {
        // Bypasses the API path, fetching relativeURL directly under the base URL.
        Request.get(BASE_URL + relativeURL, null, getHttpArgs(null), this, callback);
    }
    
    public void addToPlaylist(long id, Song song, ServerCallback callback) {
        // song must be non-null, because its ID is read while building the arguments.
        Arg[] args = new Arg[] {
                new Arg("id", ""+id),
                new Arg("song", ""+song.getID())
        };

        Request.get(API_URL + "addToPlaylist", args, getHttpArgs(null), this, callback);
    }
    
    public void removeFromPlaylist(long id, int songIndex, ServerCallback callback) {
        Arg[] args = new Arg[] {
                new Arg("id", ""+id),
                new Arg("idx", ""+songIndex)
        };

        Request.get(API_URL + "removeFromPlaylist", args, getHttpArgs(null), this, callback);
    }
    
    public void deletePlaylist(long id, ServerCallback callback) {
        Arg[] args = new Arg[] {
                new Arg("id", ""+id)
        };

        Request.get(API_URL + "deletePlaylist", args, getHttpArgs(null), this, callback);
    }
    
     public void createPlaylist(String name, String description, Song song, ServerCallback callback) {
        Arg[] args = new Arg[] {
                new Arg("name", ""+name),
                new Arg("description", ""+description),
                new Arg("song", ""+song.getID())
        };

        Request.get(API_URL + "createPlaylist", args, getHttpArgs(null), this, callback);
     }

    public void getApplicationMetadata(String consumerKey, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("consumer_key", consumerKey)
        };

        Request.get(API_URL + "applicationMetadata", args, getHttpArgs(null), this, callback);
    }

    public void applyRedemptionCode(String code, ServerCallback callback)
    {
        Arg[] args = new Arg[] {
                new Arg("code", code)
        };

        Request.post(API_URL + "applyRedemptionCode/", args, getHttpArgs(null), this, null, callback);
    }

    public void echoRequestHeaders(ServerCallback callback) {
        Request.get(API_URL + "echoRequestHeaders/", null, getHttpArgs(null), this, callback);
    }

    public void setCarrierSubscription(Integer operation, Hashtable subscriptionInfo, ServerCallback callback)
    {
        // Copies every entry of the Hashtable into a JSON object. Each key is cast to String, so a
        // non-String key throws ClassCastException, and that exception is not caught here.
        JSONObject jsonObject = new JSONObject();
        try {
            for (Enumeration keys = subscriptionInfo.keys(); keys.hasMoreElements();) {
                String key = (String)keys.nextElement();
                jsonObject.put(key, subscriptionInfo.get(key));
            }
        } catch (JSONException e) {
            Log.error(TAG, "Exception building carrier subscription blob" + e);
            // On a JSON error the callback is told immediately with null, on the caller's thread,
            // and no request is sent.
            callback.serverResponse(null);
            return;
        }
        Arg[] args = new Arg[] {
                new Arg("operation", "" + operation),
                new Arg("subscriptionInfo", jsonObject.toString())
        };

        String apiUrl = API_URL;
        // On a particular carrier's devices, outside dev mode, the call goes to that carrier's own
        // base URL. The usual API_URL is not used.
        if(!useDevServer && CarrierInfoHelper.determineIsCarrier("TELUS")) {
            //Put this call in the telus space on telus devices
            apiUrl = TELUS_BASE_URL + API_PATH;
        }
        
        Request.post(apiUrl + "setCarrierSubscription/", args, getHttpArgs(null), this, null, callback);
    }
    
    
    ///
    /// RequestListener implementation
    ///
     
    public void done(Object context, Response result) throws Exception
    {
        // The context is the ServerCallback each API method passed as the last argument to
        // Request.get or Request.post.
        final ServerCallback callback = (ServerCallback) context;
        
        try {
            if(result.getCode() != 200) 
            {
                // While the request layer allows another attempt, each retry bumps failureCount
                // and returns early. The callback is not told and the failure check is skipped, so
                // it only runs when a final response arrives.
                if(result.shouldRetry()) 
                {
                    // Make the request again
                    failureCount++;
                    result.retryRequest();
                    return;
                }
                else
                {
                    // FAILURE_THRESHOLD/2 is integer division, so the message always reads 4/2 = 2
                    // times. A non-retryable failure is not added to failureCount and still flows
                    // on to the callback.
                    Log.error(TAG, "The request " + result.request.getUrl() + " has failed " + FAILURE_THRESHOLD/2 + " times.");
                }
            }
            else 
            {
                // Any 200 clears the tally, so only failures without a success in between can add
                // up to the threshold.
                failureCount = 0;
            }

            Arg[] args = result.getHeaders();
            
            if(args != null)
            {
                for (int i=0; i < args.length; i++)
                {
                    if (args[i].getKey().equalsIgnoreCase("set-cookie"))
                    {
                        String cookie = args[i].getValue();
                        // The cookie name is the text before the first '=', and the whole header
                        // is stored under it, so a newer cookie with the same name replaces the
                        // older one. A header with no '=' makes substring throw, which the catch
                        // below counts as a failure.
                        String cookieName = cookie.substring(0, cookie.indexOf('='));
                        Log.info(TAG, "Got cookie " + cookieName);
                        synchronized (cookies)
                        {
                            cookies.put(cookieName, cookie);
                        }
                    }
                }
            }
        }
        catch(Exception e) 
        {
            // Exceptions while reading the response or its headers count toward the offline
            // threshold. The callback is still delivered below.
            failureCount++;
            Log.warning(TAG, "Exception in server response " + e.toString());
        }
        
        // A final copy is needed so the anonymous Runnable can capture the response.
        final Response r = result;
        // The callback runs later on the event queue, not on the network thread. Exceptions it
        // throws are logged and swallowed, so one bad callback cannot break response handling.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    callback.serverResponse(r);
                }
                catch(Exception e)
                {
                    Log.warning(TAG, "exception in callback.response()" + e.toString());
                    e.printStackTrace();
                }
            }
        });

        // Runs after every non-retried response, including successful ones, where the count has
        // just been reset to zero.
        checkFailureCount();
    }

    /**
     * Builds the extra HTTP headers for a request. At most one is built, a Cookie header made from
     * the stored cookies; the eTag argument plays no part in the result.
     */
    private Arg[] getHttpArgs(String eTag)
    {
        Vector args = new Vector();
        synchronized (cookies)
        {
            Enumeration it = cookies.elements();
            String allCookies = "";
            while (it.hasMoreElements())
            {
                String cookie = (String) it.nextElement();
                // Locates the expires attribute. The date runs from just past the ten characters
                // of "; expires=" up to the next ';' or the end of the header text.
                int expireStart = cookie.indexOf("; expires=");
                if (expireStart >= 0)
                {
                    // The search starts one past expireStart so it skips the ';' that opens ";
                    // expires=" itself.
                    int end = cookie.indexOf(";", expireStart + 1);
                    if (end == -1)
                    {
                        end = cookie.length();
                    }
                    String cookieExpiration = cookie.substring(expireStart + 10, end);
                    Log.info(TAG, "cookieExpiration: " + cookieExpiration);
                    long expiration = DateParser.parseHttpDate(cookieExpiration);
                    long now = new Date().getTime();
                    Log.info(TAG, "expiration: " + expiration + " ?< " + now);
                    // Expired cookies are left out of this request but stay in the table, so the
                    // check runs again on every request.
                    if (expiration < now)
                    {
                        Log.warning(TAG, "skipping setting expired cookie: " + cookie);
                        continue;
                    }
                }
                int cookieEnd = cookie.indexOf(";");
                if (cookieEnd != -1)
                {
                    // Only the name=value part is sent. For example "a=1; path=/" gives "a=1; ",
                    // and a header without ';' such as "b=2" gives "b=2; ", so the two together
                    // would read "a=1; b=2; ". The order follows Hashtable enumeration, which is
                    // not fixed.
                    allCookies += cookie.substring(0, cookieEnd + 1) + " ";
                }
                else
                {
                    allCookies += cookie + "; ";
                }
            }
            // With no usable cookies no Cookie header is added, and the result is an empty array,
            // not null.
            if (allCookies.length() > 0)
            {
                args.addElement(new Arg("Cookie", allCookies));
            }            
        }
        Arg[] argsArr = new Arg[args.size()];
        args.copyInto(argsArr);
        for (int i = 0; i < argsArr.length; i++)
        {
            Log.info(TAG, "argument: "+argsArr[i].getKey());
        }
        return argsArr;
    }

    /**
     * Triggers at four counted failures, resets the count first, and then asks the Session to
     * handle the failing connection. Each later run of four failures fires it again.
     */
    private void checkFailureCount()
    {
        if (failureCount >= FAILURE_THRESHOLD)
        {
            Log.warning(TAG, "Observed " + failureCount + " failed connections. Switching offline.");
            failureCount = 0;
            Session.getInstance().onConnectionFailing();
        }
    }
}

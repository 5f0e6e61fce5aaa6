/*
 * Part of the stand-in API server (standin.ApiServer), a local replacement for the music service's
 * outside server: one account and the state the server keeps for it in memory, plus the small
 * records (playlist, play, activity update, carrier call, crash log) tests may read.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

public class Account {
    public final long id;
    public final String email;
    public String password, firstName, lastName, gender = "", vanityName = "", location = "", birthday = "";
    public int subscriptionProvider;
    /** Marks a paid unlimited subscriber. No server code sets it: only test code may. */
    public volatile boolean paid;
    /** Trial end in ms since the epoch, 0 for none: a day before the account was made, unless test code sets it. */
    public volatile long trialEnd;
    /** User keys from register/v1, by device ID. */
    public final Map<String, byte[]> deviceKeys = new LinkedHashMap<>();
    public final TreeSet<Long> songs = new TreeSet<>(), offlineSongs = new TreeSet<>();
    public final TreeSet<Long> subscribedPlaylists = new TreeSet<>(), offlinePlaylists = new TreeSet<>();
    public int libraryVersion = 1;
    /** Source keys such as "a102" or "t1007". */
    public final List<String> queue = new ArrayList<>();
    public final List<JSONObject> events = new ArrayList<>();
    public final List<Play> plays = new ArrayList<>();
    public String activePlayer;

    Account(long id, String email, String password) {
        this.id = id;
        this.email = email;
        this.password = password;
    }

    public String name() {
        return firstName + " " + lastName;
    }

    public static class Play {
        public final long trackID, time, sourceID;
        public final String sourceType;
        public Play(long trackID, long time, String sourceType, long sourceID) {
            this.trackID = trackID; this.time = time; this.sourceType = sourceType; this.sourceID = sourceID;
        }
    }

    public static class Playlist {
        public final long id, ownerID;
        public String name, description;
        public final List<Long> tracks = new ArrayList<>();
        public long modified;
        Playlist(long id, long ownerID, String name, String description) {
            this.id = id; this.ownerID = ownerID; this.name = name; this.description = description;
        }
    }

    /** An entry of the activity stream: update_type and the fields of its JSON (owner and date added on output). */
    public static class Update {
        public final long id, ownerID, time;
        public final JSONObject body;
        Update(long id, long ownerID, long time, JSONObject body) {
            this.id = id; this.ownerID = ownerID; this.time = time; this.body = body;
        }
    }

    /** A setCarrierSubscription (operation, info) or setCarrierSubscriptionStatus (mdn, carrier, carrierSubType) call. */
    public static class CarrierCall {
        public final String method;
        public final long userID, time;
        public final Map<String, String> params;
        CarrierCall(String method, long userID, long time, Map<String, String> params) {
            this.method = method; this.userID = userID; this.time = time; this.params = params;
        }
    }

    public static class CrashLog {
        public final long time;
        public final String host, log;
        public final boolean https;
        CrashLog(long time, String host, boolean https, String log) {
            this.time = time; this.host = host; this.https = https; this.log = log;
        }
    }
}

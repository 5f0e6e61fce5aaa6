/*
 * Stand-in for the music service's one outside server, which can't be had: a small working
 * replacement for local runs and tests (JDK HttpServer on 127.0.0.1). It serves the JSON API
 * (api/json/), the secret API (api/s3kr1t/: register, music_url, keyset, uploadEvents), song files,
 * the image server (_is/), the version file, the terms page, crash-log intake, the OAuth API and a pub/sub listener,
 * computing each reply from its catalogue (catalogue.json) and the per-user state it keeps in memory.
 * Accounts are unpaid: no subscription, a trial that ended the day before the account was made, 30-second
 * clips instead of whole songs, and no keys; only test code may set Account.paid. Usage: java standin.ApiServer [--port N] [--pubsub-port N] [--fixed-hosts] [--data DIR]
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Account.Playlist;
import standin.Catalogue.Album;
import standin.Catalogue.Artist;
import standin.Catalogue.Track;

public class ApiServer {
    static final InetAddress LOOPBACK = loopback();
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final int CHUNK = 131072;
    private static final long DAY = 24L * 3600 * 1000;
    private static final List<String> SONG_TYPES = List.of("mp3-high", "mp3-low", "mp3-enc");
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    public final Catalogue catalogue;
    private final File dir;
    private final byte[] aesIV;
    private final String sharedSecret, updateURL;
    private final PrivateKey serverKey;
    private final TreeMap<Integer, byte[]> keySet = new TreeMap<>();
    private final OAuth oauth;
    private final SecureRandom random = new SecureRandom();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private PubSub pubsub;
    private volatile int minVersionCode;
    public volatile boolean verbose;

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String> invites = new LinkedHashMap<>();
    private final Set<String> usedInvites = new HashSet<>();
    private final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    /** {playlist ID, user ID, time} for each user that lost a playlist by its deletion. */
    private final List<long[]> deletions = new ArrayList<>();
    private final List<Account.Update> updates = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<Account.CarrierCall> carrierCalls = new ArrayList<>();
    private final List<Account.CrashLog> crashLogs = new ArrayList<>();
    private long nextUserID = 501, nextPlaylistID = 9001, nextUpdateID = 1;

    public static class Resp {
        final int code;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    static class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    static HttpError fail(int code, String message) {
        return new HttpError(code, message);
    }

    static Resp json(int code, Object body) {
        return new Resp(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp bin(byte[] body) {
        return new Resp(200, "application/octet-stream", body);
    }

    /** One request: query and form parameters in order (keys repeat), raw body (register, uploadEvents), headers. */
    static class Req {
        final String method, path, rawPath, host;
        final boolean https;
        final Headers headers;
        final byte[] body;
        final List<String[]> params = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            path = uri.getPath();
            rawPath = uri.getRawPath();
            headers = ex.getRequestHeaders();
            https = ex instanceof HttpsExchange;
            String h = headers.getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
            parse(uri.getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.ISO_8859_1));
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    params.add(new String[] {
                        URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) });
                } catch (IllegalArgumentException e) {
                    // not form data after all (a raw body sent with the default form type)
                }
            }
        }

        String get(String key) {
            for (String[] p : params) if (p[0].equals(key)) return p[1];
            return null;
        }

        String opt(String key) {
            String v = get(key);
            return v == null ? "" : v.trim();
        }

        String need(String key) {
            String v = get(key);
            if (v == null || v.isEmpty()) throw fail(400, "Missing parameter " + key);
            return v;
        }

        long num(String key) {
            try {
                return Long.parseLong(need(key).trim());
            } catch (NumberFormatException e) {
                throw fail(400, "Bad number in " + key);
            }
        }

        List<String> all(String key) {
            List<String> out = new ArrayList<>();
            for (String p[] : params) if (p[0].equals(key)) out.add(p[1]);
            return out;
        }

        String cookie(String name) {
            String c = headers.getFirst("Cookie");
            if (c == null) return null;
            for (String part : c.split(";")) {
                part = part.trim();
                if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
            }
            return null;
        }

        String hostName() {
            int colon = host.lastIndexOf(':');
            return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
        }

        String base() {
            return (https ? "https" : "http") + "://" + host + "/";
        }
    }

    public ApiServer(File dir) throws Exception {
        this.dir = dir;
        JSONObject data = new JSONObject(read("catalogue.json"));
        catalogue = new Catalogue(data);
        sharedSecret = data.getString("sharedSecret");
        aesIV = HexFormat.of().parseHex(data.getString("aesIV"));
        updateURL = data.getString("updateURL");
        minVersionCode = data.getInt("minVersionCode");
        JSONObject keys = data.getJSONObject("keySet");
        for (Iterator<String> it = keys.keys(); it.hasNext();) {
            String v = it.next();
            keySet.put(Integer.parseInt(v), Base64.getDecoder().decode(keys.getString(v)));
        }
        serverKey = KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(read("server-key.pk8.b64").trim())));
        oauth = new OAuth(this);
        JSONArray list = data.getJSONArray("consumers");
        for (int i = 0; i < list.length(); i++) {
            oauth.consumers.put(list.getJSONObject(i).getString("key"), list.getJSONObject(i).getString("secret"));
        }
        list = data.getJSONArray("inviteCodes");
        for (int i = 0; i < list.length(); i++) invites.put(list.getJSONObject(i).getString("code"), list.getJSONObject(i).getString("email"));
        list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = addAccount(o.getString("email"), o.getString("password"), o.getString("firstName"), o.getString("lastName"));
            a.gender = o.optString("gender");
            a.vanityName = o.optString("vanityName");
            JSONArray ids = o.getJSONArray("collection");
            for (int j = 0; j < ids.length(); j++) a.songs.add(catalogue.track(ids.getLong(j)).id);
            ids = o.getJSONArray("queue");
            for (int j = 0; j < ids.length(); j++) a.queue.add(ids.getString(j));
            ids = o.getJSONArray("plays");
            for (int j = 0; j < ids.length(); j++) {
                Track t = catalogue.track(ids.getLong(j));
                a.plays.add(new Account.Play(t.id, System.currentTimeMillis(), "a", t.albumID));
            }
            JSONArray pls = o.getJSONArray("playlists");
            for (int j = 0; j < pls.length(); j++) {
                Playlist p = newPlaylist(a, pls.getJSONObject(j).getString("name"), pls.getJSONObject(j).getString("description"));
                ids = pls.getJSONObject(j).getJSONArray("tracks");
                for (int k = 0; k < ids.length(); k++) p.tracks.add(catalogue.track(ids.getLong(k)).id);
            }
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- lifecycle and test API

    /** Starts a server with the data in stubs/standin (or -Dstandin.dir) on the port (0 = a free one). */
    public static ApiServer start(int port) throws Exception {
        return new ApiServer(new File(System.getProperty("standin.dir", "stubs/standin"))).listen(port, 0);
    }

    public synchronized ApiServer listen(int port, int pubsubPort) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 50);
        serve(s);
        pubsub = new PubSub(LOOPBACK, pubsubPort);
        return this;
    }

    private void serve(HttpServer s) {
        s.createContext("/", this::handle);
        s.setExecutor(pool);
        s.start();
        servers.add(s);
    }

    /** Also listens, once, on 127.0.0.1 ports 80 (HTTP) and 443 (HTTPS, certificate for the fixed host names). */
    public synchronized ApiServer startFixedHosts() throws Exception {
        if (servers.size() > 1) return this;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "standin.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        serve(HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 50));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https);
        return this;
    }

    public synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (pubsub != null) pubsub.stop();
        pool.shutdownNow();
    }

    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public PubSub pubsub() {
        return pubsub;
    }

    public synchronized Account account(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    public synchronized Account addAccount(String email, String password, String firstName, String lastName) {
        if (account(email) != null) throw new IllegalArgumentException("Account exists: " + email);
        Account a = new Account(nextUserID++, email, password);
        a.trialEnd = System.currentTimeMillis() - DAY;
        a.firstName = firstName;
        a.lastName = lastName;
        accounts.put(a.id, a);
        return a;
    }

    /** The unused invite code for the email (from catalogue.json or selfInvite), or null. */
    public synchronized String inviteCode(String email) {
        for (Map.Entry<String, String> e : invites.entrySet()) {
            if (e.getValue().equalsIgnoreCase(email) && !usedInvites.contains(e.getKey())) return e.getKey();
        }
        return null;
    }

    /** Every uploaded event, decrypted, with "userID" and "deviceID" added. */
    public synchronized List<JSONObject> uploadedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<Account.CarrierCall> carrierCalls() {
        return new ArrayList<>(carrierCalls);
    }

    public synchronized List<Account.CrashLog> crashLogs() {
        return new ArrayList<>(crashLogs);
    }

    public synchronized List<Playlist> playlists() {
        return new ArrayList<>(playlists.values());
    }

    public void setMinVersionCode(int code) {
        minVersionCode = code;
    }

    /** The plain song file bytes for mp3-high, mp3-low or (before encryption) mp3-enc. */
    public byte[] audio(long trackID, String type) {
        return Catalogue.audio(catalogue.track(trackID).id, !"mp3-low".equals(type));
    }

    public synchronized String playbackToken(String consumerKey, String email) throws Exception {
        return oauth.playbackToken(consumerKey, account(email).id);
    }

    public static void main(String[] args) throws Exception {
        int port = 18080, pubsubPort = 0;
        boolean fixed = false;
        String data = System.getProperty("standin.dir", "stubs/standin");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--pubsub-port": pubsubPort = Integer.parseInt(args[++i]); break;
                case "--fixed-hosts": fixed = true; break;
                case "--data": data = args[++i]; break;
                default:
                    System.err.println("usage: java standin.ApiServer [--port N] [--pubsub-port N] [--fixed-hosts] [--data DIR]");
                    System.exit(2);
            }
        }
        ApiServer s = new ApiServer(new File(data));
        s.verbose = true;
        s.listen(port, pubsubPort);
        if (fixed) s.startFixedHosts();
        System.out.println("standin.ApiServer on " + s.baseUrl() + ", pub/sub port " + s.pubsub.port()
            + (fixed ? ", fixed host names on ports 80 and 443" : ""));
    }

    // ---- dispatch

    private void handle(HttpExchange ex) {
        Resp resp;
        try {
            resp = route(new Req(ex));
        } catch (HttpError e) {
            resp = json(e.code, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
        }
        try {
            if (verbose) System.out.println(resp.code + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
            ex.getResponseHeaders().set("Content-Type", resp.type);
            for (String[] h : resp.headers) ex.getResponseHeaders().add(h[0], h[1]);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(resp.code, head || resp.body.length == 0 ? -1 : resp.body.length);
            if (!head) ex.getResponseBody().write(resp.body);
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Resp route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/api/json/")) synchronized (this) { return api(r, trim(p.substring(10))); }
        if (p.startsWith("/api/s3kr1t/")) synchronized (this) { return secret(r, trim(p.substring(12))); }
        if (p.startsWith("/oauth/") || p.equals("/1/") || p.equals("/1")) synchronized (this) { return oauth.handle(r); }
        if (p.equals("/media/android/minVersionCode.txt")) {
            JSONObject o = new JSONObject().put("versionCode", minVersionCode).put("updateURL", updateURL);
            return new Resp(200, "text/plain; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (p.equals("/_is/") || p.equals("/_is")) return image(r);
        if (p.startsWith("/audio/")) return songFile(r);
        if (p.equals("/mobile/termsOfService")) {
            String page = "<html><body><h1>Terms of Service</h1><p>The stand-in server's terms: it keeps what you send"
                + " in memory only, for this run.</p></body></html>";
            return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        if (p.equals("/subscribe")) {
            String page = "<html><body><p>Subscriptions can't be bought on this stand-in server (user "
                + r.num("user") + ").</p></body></html>";
            return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        throw fail(404, "No such path: " + p);
    }

    private static String trim(String method) {
        return method.endsWith("/") ? method.substring(0, method.length() - 1) : method;
    }

    private Resp api(Req r, String m) throws Exception {
        switch (m) {
            case "logInUser": {
                Account a = checkPassword(r.get("email"), r.get("password"));
                if (a == null) return json(200, new JSONObject().put("loggedIn", false).put("message", "Wrong email or password"));
                String sid = token();
                sessions.put(sid, a.id);
                Resp resp = json(200, user(a).put("loggedIn", true).put("email", a.email));
                resp.headers.add(new String[] {"Set-Cookie", "sid=" + sid + "; Path=/"});
                return resp;
            }
            case "selfInvite": return json(200, selfInvite(r.opt("email")));
            case "signupUser": return json(200, signup(r));
            case "submitCrashLog":
                crashLogs.add(new Account.CrashLog(System.currentTimeMillis(), r.host, r.https, r.need("log")));
                return json(200, new JSONObject().put("success", true));
        }
        Account a = session(r);
        switch (m) {
            case "getUserChanges": {
                String since = r.get("timestamp");
                return json(200, new JSONObject().put("changed_playlists", playlistChanges(a, since == null ? 0 : r.num("timestamp")))
                    .put("library", library(a)));
            }
            case "getLibrary": return json(200, library(a));
            case "addToLibrary": return json(200, changeLibrary(a, r.need("type"), ids(r.need("ids")), true));
            case "removeFromLibrary": return json(200, changeLibrary(a, r.need("type"), ids(r.need("ids")), false));
            case "getArtistsInCollection": return json(200, collectionArtists(account(r, "uid", a)));
            case "getAlbumsInCollection": return json(200, collectionAlbums(account(r, "uid", a), -1));
            case "getAlbumsForArtistInCollection": return json(200, collectionAlbums(account(r, "uid", a), r.num("id")));
            case "getSongsInCollection": {
                List<Track> list = new ArrayList<>();
                for (long id : account(r, "uid", a).songs) list.add(catalogue.tracks.get(id));
                list.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
                return json(200, catalogue.songs(list));
            }
            case "getTrack": return json(200, catalogue.song(catalogue.track(r.num("id"))));
            case "getAlbum": return json(200, catalogue.album(catalogue.album(r.num("id")), "a", -1, null, true));
            case "getAlbumByLibrary": {
                Account u = account(r, "secondary_id", a);
                Album al = catalogue.album(r.num("id"));
                return json(200, catalogue.album(al, "al", u.id, inCollection(u, al), true));
            }
            case "getAlbumsForArtist": {
                long id = catalogue.artist(r.num("id")).id;
                boolean own = "by_this_artist".equals(r.opt("scope")) || r.opt("scope").isEmpty();
                JSONArray out = new JSONArray();
                for (Album al : catalogue.albums.values()) {
                    boolean on = false;
                    for (long t : al.trackIDs) on |= catalogue.tracks.get(t).artistID == id;
                    if (own ? al.artistID == id : on) out.put(catalogue.album(al, "a", -1, null, true));
                }
                return json(200, out);
            }
            case "getArtist": {
                Artist ar = catalogue.artist(r.num("id"));
                return json(200, catalogue.artist(ar, "r", -1, ar.albumIDs, null, false));
            }
            case "getTopSongsByArtist": return json(200, radio(catalogue.artist(r.num("id")), false));
            case "getArtistRadio": return json(200, radio(catalogue.artist(r.num("id")), true));
            case "search_v2": return json(200, search(r.need("query").trim(), r.get("filter") == null ? "all" : r.get("filter")));
            case "getQueue": {
                JSONArray sources = new JSONArray();
                for (String key : a.queue) {
                    JSONObject s = source(key, a);
                    if (s != null) sources.put(s);
                }
                JSONObject o = new JSONObject().put("sources", sources);
                if (!a.plays.isEmpty()) o.put("currentSource", catalogue.song(catalogue.tracks.get(a.plays.get(a.plays.size() - 1).trackID)));
                return json(200, o);
            }
            case "getPlayHistoryForUser": return json(200, history(account(r, "uid", a)));
            case "getHeavyRotationForUser": return json(200, heavyRotation(r, a));
            case "getActivityStream": return json(200, activity(account(r, "id", a), r.get("scope") == null ? "self" : r.get("scope"), r.opt("last_id")));
            case "getPlaylists": {
                JSONArray owned = new JSONArray(), subscribed = new JSONArray();
                for (Playlist p : playlists.values()) {
                    if (p.ownerID == a.id) owned.put(playlist(p, a, false));
                    else if (a.subscribedPlaylists.contains(p.id)) subscribed.put(playlist(p, a, false));
                }
                return json(200, new JSONObject().put("owned", owned).put("collaborations", new JSONArray()).put("subscribed", subscribed));
            }
            case "getPlaylist": {
                List<String> fields = r.all("fields");
                return json(200, playlist(playlist(r.num("id")), a, fields.isEmpty() || fields.contains("DETAILS")));
            }
            case "getRecentPlaylistsForUser": {
                Account u = account(r, "id", a);
                String scope = r.get("scope") == null ? "friends" : r.get("scope");
                List<Playlist> list = new ArrayList<>();
                for (Playlist p : playlists.values()) {
                    if (scope.equals("everyone") || (scope.equals("self") == (p.ownerID == u.id))) list.add(p);
                }
                list.sort((x, y) -> Long.compare(y.modified, x.modified));
                JSONArray out = new JSONArray();
                for (Playlist p : list.subList(0, Math.min(20, list.size()))) out.put(playlist(p, a, false));
                return json(200, out);
            }
            case "createPlaylist": {
                Playlist p = newPlaylist(a, r.need("name"), r.opt("description"));
                if (r.get("song") != null) addToPlaylist(a, p, catalogue.track(r.num("song")));
                a.libraryVersion++;
                return json(200, playlist(p, a, true));
            }
            case "addToPlaylist": {
                Playlist p = ownPlaylist(a, r.num("id"));
                addToPlaylist(a, p, catalogue.track(r.num("song")));
                return json(200, playlist(p, a, true));
            }
            case "removeFromPlaylist": {
                Playlist p = ownPlaylist(a, r.num("id"));
                long idx = r.num("idx");
                if (idx < 0 || idx >= p.tracks.size()) throw fail(400, "No track at index " + idx);
                p.tracks.remove((int) idx);
                p.modified = System.currentTimeMillis();
                return json(200, playlist(p, a, true));
            }
            case "deletePlaylist": {
                Playlist p = ownPlaylist(a, r.num("id"));
                playlists.remove(p.id);
                for (Account u : accounts.values()) {
                    boolean lost = u.subscribedPlaylists.remove(p.id) | u.offlinePlaylists.remove(p.id) | u == a;
                    if (lost) {
                        u.libraryVersion++;
                        deletions.add(new long[] {p.id, u.id, System.currentTimeMillis()});
                    }
                }
                return json(200, new JSONObject().put("success", true).put("id", p.id));
            }
            case "updateActivePlayer": {
                a.activePlayer = r.need("player");
                publish(a, new JSONObject().put("event", "activePlayer").put("player", a.activePlayer));
                return json(200, new JSONObject().put("success", true).put("player", a.activePlayer));
            }
            case "applyRedemptionCode": {
                String code = r.opt("code");
                return json(200, new JSONObject().put("success", false)
                    .put("message", code.isEmpty() ? "Please enter a code." : "The code " + code + " is not valid."));
            }
            case "generateMobileSubscribeLink":
                return json(200, new JSONArray().put(r.base() + "subscribe?user=" + a.id + "&device=" + URLEncoder.encode(r.opt("deviceid"), StandardCharsets.UTF_8)));
            case "createMobileTrial":
                return json(200, new JSONObject().put("success", false).put("message",
                    a.paid ? "You already have a subscription." : "A mobile trial isn't available for this account."));
            case "setCarrierSubscription": return json(200, carrierSubscription(r, a));
            case "setCarrierSubscriptionStatus": {
                Map<String, String> params = new LinkedHashMap<>();
                for (String k : new String[] {"mdn", "carrier", "carrierSubType"}) params.put(k, r.need(k));
                carrierCalls.add(new Account.CarrierCall(m, a.id, System.currentTimeMillis(), params));
                return json(200, new JSONObject().put("success", true));
            }
            case "pubsubInfo":
                return json(200, new JSONObject().put("host", r.hostName()).put("port", pubsub.port()).put("topic", "/user/" + a.id));
            case "getBulkSources": {
                JSONObject out = new JSONObject();
                for (String key : r.need("keys").split(",")) {
                    JSONObject s = source(key.trim(), a);
                    if (s != null) out.put(key.trim(), s);
                }
                return json(200, out);
            }
            default:
                throw fail(404, "Unknown method " + m);
        }
    }

    private Resp secret(Req r, String m) throws Exception {
        Account a = session(r);
        switch (m) {
            case "register/v1": return register(r, a);
            case "music_url": return musicUrl(r, a);
            case "keyset/v1": {
                byte[] key = deviceKey(a, r.need("deviceID"));
                JSONObject keys = new JSONObject();
                if (a.paid) for (Map.Entry<Integer, byte[]> e : keySet.entrySet()) keys.put("" + e.getKey(), Base64.getEncoder().encodeToString(e.getValue()));
                return bin(aes(Cipher.ENCRYPT_MODE, key, new JSONObject().put("keys", keys).toString().getBytes(StandardCharsets.UTF_8)));
            }
            case "uploadEvents": {
                String device = r.need("deviceID");
                byte[] key = deviceKey(a, device);
                JSONArray list;
                try {
                    list = new JSONArray(new String(aes(Cipher.DECRYPT_MODE, key, r.body), StandardCharsets.UTF_8));
                } catch (GeneralSecurityException | JSONException e) {
                    throw fail(400, "Events not readable: " + e);
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject e = list.getJSONObject(i);
                    a.events.add(e);
                    events.add(new JSONObject(e.toString()).put("userID", a.id).put("deviceID", device));
                    if ("play".equals(e.optString("type")) && e.has("id")) {
                        String st = e.optString("sourceType");
                        long sid = e.optLong("sourceID", -1), time = e.optLong("timestamp", System.currentTimeMillis() / 1000) * 1000;
                        a.plays.add(new Account.Play(e.getLong("id"), time, st, sid));
                        if (!a.queue.remove(st + sid)) a.queue.remove("t" + e.getLong("id"));
                    }
                }
                return json(200, new JSONObject().put("success", true).put("received", list.length()));
            }
            default:
                throw fail(404, "Unknown secret method " + m);
        }
    }

    // ---- crypto

    byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(aesIV));
        return c.doFinal(data);
    }

    /** AES-128-CTR over each 128 KiB chunk on its own, from the same key and IV. */
    byte[] ctr(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += CHUNK) {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(aesIV));
            c.doFinal(data, off, Math.min(CHUNK, data.length - off), out, off);
        }
        return out;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static byte[] deviceKey(Account a, String deviceID) {
        byte[] key = a.deviceKeys.get(deviceID);
        if (key == null) throw fail(403, "Device " + deviceID + " is not registered");
        return key;
    }

    /** Body: RSA(user key) of 256 bytes, then AES(user key) of the JSON; reply: AES(user ID, status), status 0 = OK. */
    private Resp register(Req r, Account a) throws Exception {
        byte[] body = r.body;
        if (body.length <= 256) throw fail(400, "Key exchange message too short");
        byte[] key;
        JSONObject msg;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, serverKey);
            key = rsa.doFinal(body, 0, 256);
            if (key.length != 16) throw fail(400, "User key must be 16 bytes");
            msg = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(body, 256, body.length)), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | JSONException e) {
            throw fail(400, "Key exchange message not readable: " + e);
        }
        String device = msg.optString("deviceID");
        byte[] md5 = MessageDigest.getInstance("MD5").digest((device + sharedSecret + a.id).getBytes(StandardCharsets.UTF_8));
        boolean ok = !device.isEmpty() && HexFormat.of().formatHex(md5).equalsIgnoreCase(msg.optString("secret"));
        if (ok) a.deviceKeys.put(device, key);
        return bin(aes(Cipher.ENCRYPT_MODE, key, ByteBuffer.allocate(12).putLong(a.id).putInt(ok ? 0 : 1).array()));
    }

    private Resp musicUrl(Req r, Account a) throws Exception {
        Track t = catalogue.track(r.num("trackID"));
        String type = r.need("type"), device = r.need("deviceID");
        byte[] key = deviceKey(a, device);
        if (!SONG_TYPES.contains(type)) throw fail(400, "Unknown type " + type);
        String url = "None", extra = "None";
        if (a.paid) {
            url = r.base() + "audio/" + type + "/" + t.id + ".mp3";
            if (type.equals("mp3-enc")) {
                url += "?v=" + keySet.lastKey();
                extra = "" + keySet.lastKey();
            } else {
                if ("true".equals(r.get("manualPlay")) || a.activePlayer == null) a.activePlayer = device;
                if (!device.equals(a.activePlayer)) extra = "Location Changed";
            }
        } else if (!type.equals("mp3-enc")) {
            url = r.base() + "audio/" + type + "/" + t.id + ".mp3?clip=30";
        }
        return bin(aes(Cipher.ENCRYPT_MODE, key, ("t" + t.id + " " + type + "\n" + url + "\n" + extra).getBytes(StandardCharsets.UTF_8)));
    }

    private Resp songFile(Req r) throws Exception {
        String[] parts = r.path.split("/");
        if (parts.length != 4 || !parts[3].endsWith(".mp3")) throw fail(404, "No such song file");
        String type = parts[2];
        Track t;
        try {
            t = catalogue.track(Long.parseLong(parts[3].substring(0, parts[3].length() - 4)));
        } catch (NumberFormatException e) {
            throw fail(404, "No such song file");
        }
        if (!SONG_TYPES.contains(type)) throw fail(404, "No such song file");
        byte[] data = r.get("clip") != null ? Catalogue.clip(t, !"mp3-low".equals(type)) : audio(t.id, type);
        if (type.equals("mp3-enc")) {
            byte[] key = keySet.get(r.get("v") == null ? keySet.lastKey() : (int) r.num("v"));
            if (key == null) throw fail(404, "No such key version");
            data = ctr(key, data);
        }
        String range = r.headers.getFirst("Range");
        Resp resp;
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] se = range.substring(6).split("-", -1);
            long start = Long.parseLong(se[0]), end = se[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(se[1]), data.length - 1);
            if (start >= data.length || start > end) {
                resp = new Resp(416, "text/plain", new byte[0]);
                resp.headers.add(new String[] {"Content-Range", "bytes */" + data.length});
                return resp;
            }
            resp = new Resp(206, "audio/mpeg", Arrays.copyOfRange(data, (int) start, (int) end + 1));
            resp.headers.add(new String[] {"Content-Range", "bytes " + start + "-" + end + "/" + data.length});
        } else {
            resp = new Resp(200, "audio/mpeg", data);
        }
        resp.headers.add(new String[] {"Accept-Ranges", "bytes"});
        return resp;
    }

    private Resp image(Req r) throws Exception {
        String m = r.get("m");
        if (m == null || m.isEmpty()) throw fail(404, "No image named");
        Matcher sq = Pattern.compile("square-(\\d+)").matcher(m);
        int size = sq.find() ? Integer.parseInt(sq.group(1)) : 200;
        int w = dimension(r.get("w"), size), h = dimension(r.get("h"), w);
        String seed = m.lastIndexOf('/') > 0 ? m.substring(0, m.lastIndexOf('/')) : m;
        return new Resp(200, "image/png", Catalogue.png(w, h, seed));
    }

    private static int dimension(String v, int fallback) {
        try {
            return v == null || v.isEmpty() ? fallback : Math.max(1, Math.min(600, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            throw fail(400, "Bad image size " + v);
        }
    }

    // ---- accounts and sessions

    Account checkPassword(String email, String password) {
        Account a = email == null ? null : account(email.trim());
        return a != null && a.password.equals(password) ? a : null;
    }

    private Account session(Req r) {
        Long id = sessions.get(r.cookie("sid"));
        if (id == null) throw fail(401, "Not signed in");
        return accounts.get(id);
    }

    private Account account(Req r, String param, Account self) {
        String v = r.get(param);
        if (v == null || v.isEmpty()) return self;
        Account u;
        try {
            u = accounts.get(Long.parseLong(v.trim()));
        } catch (NumberFormatException e) {
            throw fail(400, "Bad user ID " + v);
        }
        if (u == null) throw fail(404, "No user " + v);
        return u;
    }

    JSONObject user(Account a) throws Exception {
        int sub = a.paid ? 2 : 0;
        JSONObject o = new JSONObject().put("id", a.id).put("firstName", a.firstName).put("lastName", a.lastName)
            .put("icon", Catalogue.icon("user/" + a.id + "/square-100.png", 100)).put("gender", a.gender)
            .put("vanityName", a.vanityName).put("libraryVersion", a.libraryVersion).put("followingCount", 0)
            .put("subscriptionType", sub).put("effectiveSubscriptionType", sub).put("billedSubscriptionType", sub)
            .put("subscription_provider", a.subscriptionProvider).put("canGetMobileTrial", false)
            .put("trialDoneMessage", "Your free trial has ended. Subscribe to keep the music playing.");
        if (a.trialEnd > 0 && (!a.paid || a.trialEnd > System.currentTimeMillis())) o.put("trialEndDate", HTTP_DATE.format(Instant.ofEpochMilli(a.trialEnd)));
        return o;
    }

    private JSONArray selfInvite(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new JSONArray().put("Please enter a valid email address");
        if (account(email) != null) return new JSONArray().put("An account already exists for " + email);
        // 40 characters: the app's confirmation link path rejects a code of any other length.
        if (inviteCode(email) == null) invites.put((token() + token()).substring(0, 40), email);
        return new JSONArray().put(true);
    }

    private JSONObject signup(Req r) throws Exception {
        JSONObject errors = new JSONObject();
        String code = r.opt("invite_code"), email = invites.get(code);
        if (email == null) error(errors, "invite_code", "This invite code isn't valid.");
        else if (usedInvites.contains(code) || account(email) != null) error(errors, "invite_code", "This invite code has already been used.");
        if (r.opt("first_name").isEmpty()) error(errors, "first_name", "Please enter your first name.");
        if (r.opt("last_name").isEmpty()) error(errors, "last_name", "Please enter your last name.");
        String password = r.get("password1") == null ? "" : r.get("password1");
        if (password.length() < 6) error(errors, "password1", "Your password must be at least 6 characters long.");
        else if (!password.equals(r.get("password2"))) error(errors, "password2", "The passwords don't match.");
        if (!"true".equals(r.opt("seen_terms"))) error(errors, "seen_terms", "Please accept the terms of service.");
        String vanity = r.opt("vanity_name");
        for (Account u : accounts.values()) if (!vanity.isEmpty() && vanity.equalsIgnoreCase(u.vanityName)) error(errors, "vanity_name", "That username is taken.");
        int carrier = 0;
        try {
            carrier = r.opt("carrier").isEmpty() ? 0 : Integer.parseInt(r.opt("carrier"));
        } catch (NumberFormatException e) {
            error(errors, "carrier", "Unknown carrier.");
        }
        if (errors.length() > 0) return new JSONObject().put("success", false).put("errors", errors);
        Account a = addAccount(email, password, r.opt("first_name"), r.opt("last_name"));
        a.gender = r.opt("gender");
        a.birthday = r.opt("birthday");
        a.vanityName = vanity;
        a.location = r.opt("location");
        a.subscriptionProvider = carrier;
        usedInvites.add(code);
        return new JSONObject().put("success", true).put("email", email);
    }

    private static void error(JSONObject errors, String field, String message) throws JSONException {
        if (!errors.has(field)) errors.put(field, new JSONArray());
        errors.getJSONArray(field).put(message);
    }

    private JSONObject carrierSubscription(Req r, Account a) throws Exception {
        long operation = r.num("operation");
        JSONObject info;
        try {
            info = new JSONObject(r.need("subscriptionInfo"));
        } catch (JSONException e) {
            throw fail(400, "subscriptionInfo is not a JSON object");
        }
        if (operation < 1 || operation > 3) throw fail(400, "Unknown operation " + operation);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("operation", "" + operation);
        params.put("subscriptionInfo", info.toString());
        carrierCalls.add(new Account.CarrierCall("setCarrierSubscription", a.id, System.currentTimeMillis(), params));
        if (operation == 1) {
            return new JSONObject().put("success", false).put("message", "Carrier billing isn't available for this account.");
        }
        return new JSONObject().put("success", true)
            .put("message", operation == 2 ? "You have no carrier subscription to cancel." : "Your carrier details were saved.");
    }

    private void publish(Account a, JSONObject message) {
        if (pubsub != null) pubsub.publish("/user/" + a.id, message);
    }

    private void addUpdate(Account owner, JSONObject body) {
        updates.add(new Account.Update(nextUpdateID++, owner.id, System.currentTimeMillis(), body));
    }

    // ---- collection

    private static List<Long> ids(String csv) {
        List<Long> out = new ArrayList<>();
        try {
            for (String s : csv.split(",")) if (!s.trim().isEmpty()) out.add(Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            throw fail(400, "Bad ID list " + csv);
        }
        return out;
    }

    private Set<Long> libraryPlaylists(Account a) {
        Set<Long> out = new TreeSet<>(a.subscribedPlaylists);
        for (Playlist p : playlists.values()) if (p.ownerID == a.id) out.add(p.id);
        return out;
    }

    private JSONObject library(Account a) throws Exception {
        Set<Long> albums = new TreeSet<>(), artists = new TreeSet<>();
        for (long id : a.offlineSongs) {
            Album al = catalogue.albums.get(catalogue.tracks.get(id).albumID);
            albums.add(al.id);
            artists.add(al.artistID);
        }
        return new JSONObject().put("version", a.libraryVersion).put("t", new JSONArray(a.songs)).put("ot", new JSONArray(a.offlineSongs))
            .put("p", new JSONArray(libraryPlaylists(a))).put("op", new JSONArray(a.offlinePlaylists))
            .put("oa", new JSONArray(albums)).put("or", new JSONArray(artists));
    }

    private JSONObject changeLibrary(Account a, String type, List<Long> ids, boolean add) throws Exception {
        TreeSet<Long> set;
        switch (type) {
            case "t": set = a.songs; break;
            case "ot": set = a.offlineSongs; break;
            case "p": set = a.subscribedPlaylists; break;
            case "op": set = a.offlinePlaylists; break;
            default: throw fail(400, "Unknown collection type " + type);
        }
        List<Track> added = new ArrayList<>();
        boolean changed = false;
        for (long id : ids) {
            if (type.endsWith("t")) catalogue.track(id);
            else if (playlist(id).ownerID == a.id && type.equals("p")) continue;
            boolean c = add ? set.add(id) : set.remove(id);
            if (c && add && type.endsWith("t")) added.add(catalogue.tracks.get(id));
            changed |= c;
        }
        if (changed) {
            a.libraryVersion++;
            publish(a, new JSONObject().put("event", "library").put("version", a.libraryVersion));
        }
        if (!added.isEmpty()) {
            Map<Long, List<Track>> byAlbum = new LinkedHashMap<>();
            for (Track t : added) byAlbum.computeIfAbsent(t.albumID, k -> new ArrayList<>()).add(t);
            JSONArray albums = new JSONArray();
            for (Map.Entry<Long, List<Track>> e : byAlbum.entrySet()) albums.put(catalogue.album(catalogue.albums.get(e.getKey()), "a", -1, e.getValue(), true));
            addUpdate(a, new JSONObject().put("update_type", type.equals("t") ? 0 : 12).put("albums", albums));
        }
        return new JSONObject().put("success", true).put("version", a.libraryVersion);
    }

    private List<Track> inCollection(Account u, Album al) {
        List<Track> out = new ArrayList<>();
        for (long id : al.trackIDs) if (u.songs.contains(id)) out.add(catalogue.tracks.get(id));
        return out;
    }

    private JSONArray collectionAlbums(Account u, long artistID) throws Exception {
        List<Album> list = new ArrayList<>(catalogue.albums.values());
        list.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        JSONArray out = new JSONArray();
        for (Album al : list) {
            List<Track> ts = inCollection(u, al);
            if (!ts.isEmpty() && (artistID < 0 || al.artistID == artistID)) out.put(catalogue.album(al, "al", u.id, ts, true));
        }
        return out;
    }

    private JSONArray collectionArtists(Account u) throws Exception {
        List<Artist> list = new ArrayList<>(catalogue.artists.values());
        list.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        JSONArray out = new JSONArray();
        for (Artist ar : list) {
            JSONObject o = collectionArtist(u, ar, false);
            if (o.getInt("length") > 0) out.put(o);
        }
        return out;
    }

    /** The user's copy of an artist ("rl"): the albums (by the artist) and tracks in the user's collection. */
    private JSONObject collectionArtist(Account u, Artist ar, boolean details) throws Exception {
        List<Long> albums = new ArrayList<>();
        List<Track> ts = new ArrayList<>();
        for (long id : ar.albumIDs) {
            List<Track> in = inCollection(u, catalogue.albums.get(id));
            if (!in.isEmpty()) albums.add(id);
            ts.addAll(in);
        }
        return catalogue.artist(ar, "rl", u.id, albums, ts, details);
    }

    /** A source with details for a key such as t1001, a101, al101|501, r1, rl1|501, p9001 or rr1; null if unknown. */
    private JSONObject source(String key, Account viewer) throws Exception {
        Matcher k = Pattern.compile("([a-z]+)(\\d+)(?:\\|(\\d+))?").matcher(key);
        if (!k.matches()) return null;
        long id = Long.parseLong(k.group(2));
        Account u = k.group(3) != null ? accounts.get(Long.parseLong(k.group(3))) : viewer;
        try {
            switch (k.group(1)) {
                case "t": return catalogue.song(catalogue.track(id));
                case "a": return catalogue.album(catalogue.album(id), "a", -1, null, true);
                case "al": {
                    Album al = catalogue.album(id);
                    return u == null ? null : catalogue.album(al, "al", u.id, inCollection(u, al), true);
                }
                case "r": {
                    Artist ar = catalogue.artist(id);
                    return catalogue.artist(ar, "r", -1, ar.albumIDs, null, true);
                }
                case "rl": return u == null ? null : collectionArtist(u, catalogue.artist(id), true);
                case "p": {
                    JSONObject o = playlist(playlist(id), viewer, true);
                    return k.group(3) != null ? o.put("secondary_id", Long.parseLong(k.group(3))) : o;
                }
                case "rr": return radio(catalogue.artist(id), true);
                default: return null;
            }
        } catch (HttpError e) {
            return null;
        }
    }

    // ---- catalogue views computed from plays

    private Map<Long, Integer> playCounts(Account only, long since) {
        Map<Long, Integer> counts = new HashMap<>();
        for (Account a : accounts.values()) {
            if (only != null && a != only) continue;
            for (Account.Play p : a.plays) if (p.time >= since) counts.merge(p.trackID, 1, Integer::sum);
        }
        return counts;
    }

    private JSONObject radio(Artist ar, boolean mix) throws Exception {
        Map<Long, Integer> counts = playCounts(null, 0);
        List<Track> own = catalogue.tracksBy(ar.id);
        own.sort((x, y) -> counts.getOrDefault(y.id, 0) - counts.getOrDefault(x.id, 0));
        List<Track> list = own;
        if (mix) {
            List<Track> others = new ArrayList<>(catalogue.tracks.values());
            others.removeAll(own);
            Collections.shuffle(others, new Random(ar.id));
            list = new ArrayList<>();
            for (int i = 0; i < Math.max(own.size(), others.size()) && list.size() < 10; i++) {
                if (i < own.size()) list.add(own.get(i));
                if (i < others.size() && list.size() < 10) list.add(others.get(i));
            }
        }
        return new JSONObject().put("id", ar.id).put("type", "rr").put("length", list.size()).put("artistName", ar.name)
            .put("name", mix ? ar.name + " Radio" : "Top songs by " + ar.name).put("baseIcon", Catalogue.artistArt(ar.id))
            .put("tracks", catalogue.songs(list));
    }

    private JSONObject search(String query, String filter) throws Exception {
        if (query.isEmpty()) throw fail(400, "Empty query");
        JSONArray artists = new JSONArray(), albums = new JSONArray(), tracks = new JSONArray();
        for (Artist ar : catalogue.artists.values()) if (Catalogue.matches(ar.name, query)) artists.put(catalogue.artist(ar, "r", -1, ar.albumIDs, null, false));
        for (Album al : catalogue.albums.values()) if (Catalogue.matches(al.name, query)) albums.put(catalogue.album(al, "a", -1, null, false));
        for (Track t : catalogue.tracks.values()) if (Catalogue.matches(t.name, query)) tracks.put(catalogue.song(t));
        JSONArray results = new JSONArray();
        switch (filter) {
            case "all": for (JSONArray part : new JSONArray[] {artists, albums, tracks}) for (int i = 0; i < part.length(); i++) results.put(part.get(i)); break;
            case "artists": results = artists; break;
            case "albums": results = albums; break;
            case "tracks": results = tracks; break;
            default: throw fail(400, "Unknown filter " + filter);
        }
        return new JSONObject().put("total_results", artists.length() + albums.length() + tracks.length())
            .put("artist_results", artists.length()).put("album_results", albums.length()).put("track_results", tracks.length())
            .put("results", results);
    }

    private JSONArray history(Account u) throws Exception {
        JSONArray out = new JSONArray();
        String last = null;
        for (int i = u.plays.size() - 1; i >= 0 && out.length() < 50; i--) {
            Account.Play p = u.plays.get(i);
            boolean group = (p.sourceType.equals("a") || p.sourceType.equals("al") || p.sourceType.equals("p")) && p.sourceID > 0;
            String key = group ? p.sourceType + p.sourceID : "t" + p.trackID;
            if (key.equals(last)) continue;
            last = key;
            JSONObject source = group ? source(key, u) : null;
            Track t = catalogue.tracks.get(p.trackID);
            if (source != null) out.put(new JSONObject().put("source", source));
            else if (t != null) out.put(new JSONObject().put("source", catalogue.song(t)).put("tracks", new JSONArray().put(new JSONObject().put("track", catalogue.song(t)))));
        }
        return out;
    }

    private JSONArray heavyRotation(Req r, Account a) throws Exception {
        Account u = account(r, "id", a);
        String type = r.get("type") == null ? "albums" : r.get("type"), timeframe = r.opt("timeframe");
        long since = timeframe.equals("week") ? 7 * DAY : timeframe.equals("month") ? 30 * DAY : timeframe.equals("year") ? 365 * DAY : 0;
        since = since == 0 ? 0 : System.currentTimeMillis() - since;
        Map<Long, Integer> counts = playCounts("self".equals(r.opt("scope")) || r.opt("scope").isEmpty() ? u : null, since);
        if (counts.isEmpty() && "true".equals(r.get("attempt_everyone"))) counts = playCounts(null, since);
        Map<Long, Integer> albums = new HashMap<>(), artists = new HashMap<>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            Track t = catalogue.tracks.get(e.getKey());
            if (t == null) continue;
            albums.merge(t.albumID, e.getValue(), Integer::sum);
            artists.merge(catalogue.albums.get(t.albumID).artistID, e.getValue(), Integer::sum);
        }
        Map<Long, Integer> ranked = type.equals("albums") ? albums : type.equals("artists") ? artists : null;
        if (ranked == null) throw fail(400, "Unknown type " + type);
        List<Long> ids = new ArrayList<>(ranked.keySet());
        ids.sort((x, y) -> ranked.get(y).equals(ranked.get(x)) ? Long.compare(x, y) : ranked.get(y) - ranked.get(x));
        JSONArray out = new JSONArray();
        for (long id : ids.subList(0, Math.min(20, ids.size()))) {
            if (type.equals("albums")) out.put(catalogue.album(catalogue.albums.get(id), "a", -1, null, false).put("hits", ranked.get(id)));
            else out.put(catalogue.artist(catalogue.artists.get(id), "r", -1, catalogue.artists.get(id).albumIDs, null, false).put("hits", ranked.get(id)));
        }
        return out;
    }

    private JSONObject activity(Account u, String scope, String lastID) throws Exception {
        if (!scope.equals("self") && !scope.equals("friends") && !scope.equals("everyone")) throw fail(400, "Unknown scope " + scope);
        long before;
        try {
            before = lastID.isEmpty() ? Long.MAX_VALUE : Long.parseLong(lastID);
        } catch (NumberFormatException e) {
            throw fail(400, "Bad last_id " + lastID);
        }
        JSONArray out = new JSONArray();
        String last = "";
        for (int i = updates.size() - 1; i >= 0 && out.length() < 10; i--) {
            Account.Update up = updates.get(i);
            if (up.id >= before || (scope.equals("self") && up.ownerID != u.id) || (scope.equals("friends") && up.ownerID == u.id)) continue;
            out.put(new JSONObject(up.body.toString()).put("update_id", up.id).put("owner", user(accounts.get(up.ownerID)))
                .put("date", HTTP_DATE.format(Instant.ofEpochMilli(up.time))));
            last = "" + up.id;
        }
        return new JSONObject().put("updates", out).put("last_id", last).put("user", user(u));
    }

    // ---- playlists

    private Playlist newPlaylist(Account owner, String name, String description) {
        Playlist p = new Playlist(nextPlaylistID++, owner.id, name, description);
        p.modified = System.currentTimeMillis();
        playlists.put(p.id, p);
        return p;
    }

    private Playlist playlist(long id) {
        Playlist p = playlists.get(id);
        if (p == null) throw fail(404, "No playlist " + id);
        return p;
    }

    private Playlist ownPlaylist(Account a, long id) {
        Playlist p = playlist(id);
        if (p.ownerID != a.id) throw fail(403, "Playlist " + id + " belongs to someone else");
        return p;
    }

    private void addToPlaylist(Account a, Playlist p, Track t) throws Exception {
        p.tracks.add(t.id);
        p.modified = System.currentTimeMillis();
        addUpdate(a, new JSONObject().put("update_type", 1).put("playlist", playlist(p, null, false)));
    }

    private JSONObject playlist(Playlist p, Account viewer, boolean details) throws Exception {
        Account owner = accounts.get(p.ownerID);
        List<Track> ts = new ArrayList<>();
        for (long id : p.tracks) ts.add(catalogue.tracks.get(id));
        JSONObject o = new JSONObject().put("id", p.id).put("type", "p").put("name", p.name).put("length", ts.size())
            .put("description", p.description).put("owner", owner.name()).put("ownerID", owner.id)
            .put("canEdit", viewer != null && viewer.id == p.ownerID).put("lastUpdated", p.modified / 1000)
            .put("baseIcon", ts.isEmpty() ? "playlist/" + p.id + "/square-200.png" : Catalogue.albumArt(ts.get(0).albumID));
        if (details) o.put("tracks", catalogue.songs(ts));
        return o;
    }

    private JSONObject playlistChanges(Account a, long since) throws Exception {
        long latest = 0;
        JSONArray ids = new JSONArray();
        for (Playlist p : playlists.values()) {
            if (p.ownerID != a.id && !a.subscribedPlaylists.contains(p.id)) continue;
            latest = Math.max(latest, p.modified);
            if (p.modified > since) ids.put(p.id);
        }
        for (long[] d : deletions) {
            if (d[1] != a.id) continue;
            latest = Math.max(latest, d[2]);
            if (d[2] > since) ids.put(d[0]);
        }
        JSONObject o = new JSONObject().put("timestamp", latest);
        return ids.length() > 0 ? o.put("ids", ids) : o;
    }
}

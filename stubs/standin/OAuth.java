/*
 * Part of the stand-in API server (standin.ApiServer), a local replacement for the music service's
 * outside server: the OAuth 1.0a provider and API endpoint third-party apps reach through the app
 * (oauth/request_token, oauth/authorize_token, oauth/access_token, and 1/ with method=getPlaybackToken).
 * Every request must carry a valid HMAC-SHA1 signature made with a consumer secret registered in
 * catalogue.json and, after the first step, the secret of the token it names.
 */
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class OAuth {
    static class Token {
        final String token, secret, consumer;
        final boolean access;
        long userID;
        String verifier;
        Token(String token, String secret, String consumer, boolean access) {
            this.token = token; this.secret = secret; this.consumer = consumer; this.access = access;
        }
    }

    private final ApiServer server;
    final Map<String, String> consumers = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] playbackKey = new byte[20];

    OAuth(ApiServer server) {
        this.server = server;
        random.nextBytes(playbackKey);
    }

    private String newToken() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    String playbackToken(String consumer, long userID) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(playbackKey, consumer + "|" + userID));
    }

    ApiServer.Resp handle(ApiServer.Req r) throws Exception {
        if (!"POST".equals(r.method)) throw ApiServer.fail(405, "POST only");
        Map<String, String> fromHeader = new HashMap<>();
        String header = r.headers.getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String part : header.substring(6).split(",")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String v = part.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                fromHeader.put(part.substring(0, eq).trim(), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        Map<String, String> oauth = new HashMap<>(fromHeader);
        for (String[] p : r.params) if (p[0].startsWith("oauth_")) oauth.putIfAbsent(p[0], p[1]);
        String consumer = oauth.get("oauth_consumer_key");
        String secret = consumers.get(consumer);
        if (secret == null) throw ApiServer.fail(401, "Unknown consumer");
        Token token = oauth.containsKey("oauth_token") ? tokens.get(oauth.get("oauth_token")) : null;
        if (oauth.containsKey("oauth_token") && (token == null || !token.consumer.equals(consumer)))
            throw ApiServer.fail(401, "Unknown token");
        verify(r, fromHeader, oauth, secret, token == null ? "" : token.secret);
        switch (r.path) {
            case "/oauth/request_token": {
                if (!oauth.containsKey("oauth_callback")) throw ApiServer.fail(400, "oauth_callback missing");
                Token t = new Token(newToken(), newToken(), consumer, false);
                tokens.put(t.token, t);
                return form("oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authorize_token": {
                Token t = tokens.get(r.need("request_token"));
                if (t == null || t.access || !t.consumer.equals(consumer)) throw ApiServer.fail(401, "Unknown request token");
                Account a = server.checkPassword(r.get("email"), r.get("password"));
                if (a == null) {
                    return ApiServer.json(401, new JSONObject().put("status", "error").put("message", "Wrong email or password"));
                }
                t.userID = a.id;
                t.verifier = newToken();
                return ApiServer.json(200, new JSONObject().put("status", "ok").put("oauth_token", t.token).put("oauth_verifier", t.verifier));
            }
            case "/oauth/access_token": {
                if (token == null || token.access || token.verifier == null || !token.verifier.equals(oauth.get("oauth_verifier")))
                    throw ApiServer.fail(401, "Request token not authorized");
                tokens.remove(token.token);
                Token t = new Token(newToken(), newToken(), consumer, true);
                t.userID = token.userID;
                tokens.put(t.token, t);
                return form("oauth_token=" + t.token + "&oauth_token_secret=" + t.secret);
            }
            case "/1":
            case "/1/": {
                if (token == null || !token.access) throw ApiServer.fail(401, "Access token required");
                String method = r.need("method");
                if (!method.equals("getPlaybackToken")) {
                    return ApiServer.json(400, new JSONObject().put("status", "error").put("message", "Unknown method " + method));
                }
                return ApiServer.json(200, new JSONObject().put("status", "ok").put("result", playbackToken(consumer, token.userID)));
            }
            default:
                throw ApiServer.fail(404, "No such path: " + r.path);
        }
    }

    private static ApiServer.Resp form(String body) {
        return new ApiServer.Resp(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The signature base string of OAuth 1.0a section 3.4.1 over the header, query and form parameters;
     * all holds the header's parameters and, where it lacks them, the oauth_ ones of the query and form.
     */
    private void verify(ApiServer.Req r, Map<String, String> header, Map<String, String> all, String consumerSecret, String tokenSecret) throws Exception {
        if (!"HMAC-SHA1".equals(all.get("oauth_signature_method"))) throw ApiServer.fail(401, "HMAC-SHA1 signatures only");
        long ts;
        try {
            ts = Long.parseLong(all.get("oauth_timestamp"));
        } catch (RuntimeException e) {
            throw ApiServer.fail(401, "Bad timestamp");
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 600) throw ApiServer.fail(401, "Stale timestamp");
        if (all.get("oauth_nonce") == null || !nonces.add(all.get("oauth_consumer_key") + " " + ts + " " + all.get("oauth_nonce")))
            throw ApiServer.fail(401, "Nonce used");
        TreeMap<String, TreeSet<String>> params = new TreeMap<>();
        for (Map.Entry<String, String> e : header.entrySet()) {
            params.computeIfAbsent(enc(e.getKey()), k -> new TreeSet<>()).add(enc(e.getValue()));
        }
        for (String[] p : r.params) params.computeIfAbsent(enc(p[0]), k -> new TreeSet<>()).add(enc(p[1]));
        params.remove("oauth_signature");
        params.remove("realm");
        StringBuilder norm = new StringBuilder();
        for (Map.Entry<String, TreeSet<String>> e : params.entrySet()) {
            for (String v : e.getValue()) norm.append(norm.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(v);
        }
        String scheme = r.https ? "https" : "http";
        String host = r.host.toLowerCase();
        if (host.endsWith(r.https ? ":443" : ":80")) host = host.substring(0, host.lastIndexOf(':'));
        String base = r.method + "&" + enc(scheme + "://" + host + r.rawPath) + "&" + enc(norm.toString());
        byte[] expected = hmac((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), base);
        String given = all.get("oauth_signature");
        byte[] got;
        try {
            got = Base64.getDecoder().decode(given == null ? "" : given);
        } catch (IllegalArgumentException e) {
            throw ApiServer.fail(401, "Bad signature");
        }
        if (!MessageDigest.isEqual(expected, got)) throw ApiServer.fail(401, "Signature does not match");
    }
}
